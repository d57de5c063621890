/*
 * Stand-in for the process boundary between the UI and the provider: on Android the list loaders
 * query MiDriveProvider from the UI process, through Binder, so the provider sees a foreign
 * calling pid. Robolectric runs both in one process; not rebuilt beyond this.
 */
package com.android.midrive;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.CursorLoader;
import android.database.Cursor;
import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Runs a CursorLoader's background query with the UI process as the Binder caller, so the
 * provider treats it as it treats the UI on a device (e.g. FileProvider sets the notification URI
 * the loader reloads on).
 */
@Implements(CursorLoader.class)
public class UiProcessShadow {

    /**
     * The CursorLoader this shadow belongs to, set by Robolectric, so the real loadInBackground
     * can be called on it.
     */
    @RealObject
    private CursorLoader mRealLoader;

    @Implementation
    public Cursor loadInBackground() {
        // The pid is one more than the test's own, so it differs from Process.myPid(), while uid
        // and user stay the test's; the previous identity is kept in old.
        ShadowBinder.CallingIdentity old = ShadowBinder.setCallingIdentityForCurrentThread(
                ShadowBinder.CallingIdentity.newBuilder()
                        .setPid(Process.myPid() + 1)
                        .setUid(Process.myUid())
                        .setUserHandle(Process.myUserHandle())
                        .build());
        try {
            // @Direct runs CursorLoader's own loadInBackground rather than this shadow's, which
            // would call itself again.
            return reflector(LoaderReflector.class, mRealLoader).loadInBackground();
        } finally {
            // Restored in finally, so neither the loader thread's later work nor a query that
            // throws keeps the foreign pid.
            ShadowBinder.setCallingIdentityForCurrentThread(old);
        }
    }

    @ForType(CursorLoader.class)
    interface LoaderReflector {
        @Direct
        Cursor loadInBackground();
    }
}
