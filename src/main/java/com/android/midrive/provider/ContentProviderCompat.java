/*
 * Lets a provider's call() also arrive through insert(), for resolvers that have no usable call
 * method. The static call helper looks up ContentResolver.call once by reflection and uses it when
 * it is found. If the method is missing or the call throws, the helper inserts ContentValues
 * holding the method name, the argument and a marshalled Bundle. On the provider side, insert()
 * sends URIs accepted by isCall to call() after unpacking those values, and sends all other URIs
 * to insertRow.
 */
package com.android.midrive.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * 兼容ContentProvider.call()将call当成insert
 */
public abstract class ContentProviderCompat extends ContentProvider {

    private static final String LOG_TAG = "ContentProviderCompat";
    private static final String CALL_METHOD = "call_method";
    private static final String CALL_ARG = "call_arg";
    private static final String CALL_BUNDLE = "call_bundle";
    /**
     * Set once when the class loads; it stays null if the lookup fails, and then every call uses
     * the insert route.
     */
    private static final Method METHOD_CALL;

    static {
        Method method = null;
        try {
            method = ContentResolver.class.getMethod("call",
                    Uri.class, String.class, String.class, Bundle.class);
        } catch (Exception e) {
            Log.w(LOG_TAG, "not found call method", e);
        }
        METHOD_CALL = method;
    }

    protected boolean isCall(Uri uri) {
        return false;
    }

    public abstract Uri insertRow(Uri uri, ContentValues values);

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        Uri result = null;
        // On the call route the result of call() is dropped and insert returns null, so the caller
        // receives no Bundle back this way.
        if (isCall(uri)) {
            call(values.getAsString(CALL_METHOD),
                    values.getAsString(CALL_ARG),
                    byteToBundle(values.getAsByteArray(CALL_BUNDLE)));
        } else {
            result = insertRow(uri, values);
        }
        return result;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        return null;
    }

    /**
     * Returns the provider's Bundle only when the reflective call succeeds. After the insert
     * fallback it returns null, since an insert cannot carry a Bundle back.
     */
    public static Bundle call(ContentResolver cr, Uri uri,
            String method, String arg,
            Bundle extras) {
        Bundle result = null;
        boolean done = false;

        try {
            if (METHOD_CALL != null) {
                result = (Bundle) METHOD_CALL.invoke(cr, uri, method, arg, extras);
                done = true;
            }
        } catch (Exception t) {
            Log.w(LOG_TAG, "meet exception when provider call()", t);
        }

        // done stays false when the method is missing or invoke throws, so in both cases the
        // request is sent again as an insert.
        if (!done) {
            cr.insert(uri, transformToContentValues(method, arg, extras));
        }
        return result;
    }

    private static ContentValues transformToContentValues(String method, String arg, Bundle extras) {
        ContentValues cv = new ContentValues();
        cv.put(CALL_METHOD, method);
        cv.put(CALL_ARG, arg);
        // With no extras, the bundle key is left out, so the provider side reads null and passes a
        // null Bundle to call().
        if (extras != null) {
            cv.put(CALL_BUNDLE, bundleToByte(extras));
        }

        return cv;
    }

    private static byte[] bundleToByte(Bundle bundle) {
        if (bundle == null) {
            return new byte[0];
        }

        Parcel parcel = Parcel.obtain();
        try {
            bundle.writeToParcel(parcel, 0);
            // Uses the Bundle's own parcel format; byteToBundle reads it back through
            // Bundle.CREATOR. The Parcel is recycled in finally whether or not marshalling
            // succeeds.
            return parcel.marshall();
        } finally {
            parcel.recycle();
        }
    }

    private static Bundle byteToBundle(byte[] data) {
        if (data == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(data, 0, data.length);
            // The read position is moved back to the start after unmarshall, before the Bundle is
            // read from the parcel.
            parcel.setDataPosition(0);
            return Bundle.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
}
