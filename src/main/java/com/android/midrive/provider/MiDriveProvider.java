/*
 * Routes content-provider requests to a fixed set of sub-providers: FileProvider, TransProvider
 * and LocalIndexProvider. The authority comes from the manifest, through init or attachInfo.
 * onCreate gives the "call" path match code 0. Each sub-provider then claims a block of
 * consecutive match codes starting at 1, and may register an open helper for a code, call method
 * names and match codes it batches. Each CRUD, type and file method matches the URI, looks up the
 * owning sub-provider and its helper, and delegates. applyBatch groups consecutive operations that
 * share a sub-provider and helper. shutdown releases the sub-providers and helpers.
 */
package com.android.midrive.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.android.midrive.provider.file.FileProvider;
import com.android.midrive.provider.local.LocalIndexProvider;
import com.android.midrive.provider.transport.TransProvider;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

public class MiDriveProvider extends ContentProviderCompat {
    
    private static final String LOG_TAG = "MiDriveProvider";
    
    /**
     * Holds the authority set by init or attachInfo; getAuthority throws until one of them has
     * stored it.
     */
    private static String sAuthority;
    
    /**
     * Built on first use from the authority at that moment and cached; later changes to sAuthority
     * do not rebuild it.
     */
    private static Uri sContentUri = null;
    
    /**
     * Same caching as sContentUri, with the "call" segment appended.
     */
    private static Uri sCallUri = null;
    
    private static final int BASE_MATCH = 0x00;
    /**
     * The call path takes the base code itself, so sub-provider codes start at BASE_MATCH + 1.
     */
    private static final int CALL_MATCH = BASE_MATCH + 0;
    
    private static final String URI_PATH_CALL = "call";
    
    /**
     * Built once by onCreate; a second onCreate keeps the existing matcher and its codes.
     */
    public UriMatcher mURIMatcher;
    
    /**
     * Maps every match code a sub-provider registered to that sub-provider; CALL_MATCH has no
     * entry here.
     */
    private SparseArray<AbsSubProvider<MiDriveProvider>> mMatchProviders;
    /**
     * Match codes whose batch operations a sub-provider applies as one group; other codes are
     * applied one operation at a time.
     */
    private SparseArray<AbsSubProvider<MiDriveProvider>> mBatchProviders;
    /**
     * Call method name to sub-provider; if two sub-providers declare the same name, the later one
     * in the list wins.
     */
    private HashMap<String, AbsSubProvider<MiDriveProvider>> mCallProviders;
    /**
     * Open helper per match code, filled in by the sub-providers; codes without an entry get a
     * null helper.
     */
    private SparseArray<SQLiteOpenHelper> mOpenHelpers;
    
    private AbsSubProvider<MiDriveProvider>[] mProviders;
    
    /**
     * Resolves the authority by scanning this package's declared providers for the first entry
     * whose class is clazz or a subclass of it. It does nothing once an authority is set. Classes
     * that fail to load are skipped. If the package info cannot be read or nothing matches, it
     * throws IllegalArgumentException.
     */
    public static void init(Context context, Class<? extends ContentProvider> clazz) {
        if (sAuthority == null) {
            PackageManager pm = context.getPackageManager();
            ProviderInfo[] providers = null;
            try {
                PackageInfo pi = pm.getPackageInfo(context.getPackageName(),
                        PackageManager.GET_PROVIDERS);
                providers = pi.providers;
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(LOG_TAG, "Failed get Package info.", e);
            }
            ProviderInfo target = null;
            if (providers != null) {
                String name = clazz.getName();
                Class<?> cls;
                for (int i = 0; i < providers.length; i++) {
                    if (TextUtils.equals(providers[i].name, name)) {
                        target = providers[i];
                        break;
                    }
                    
                    /* Check derived relationship between the Providers */
                    cls = null;
                    try {
                    	cls = Class.forName(providers[i].name);
                    } catch (Exception e) {
                    }
                    // isAssignableFrom is true when the declared class equals clazz or extends it.
                    if (cls != null && clazz.isAssignableFrom(cls)) {
                    	target = providers[i];
                    	break;
                    }
                }
            }
            if (target == null) {
                throw new IllegalArgumentException(
                        "Not found the definition for this Provider in AndroidManifest.xml.");
            }
            sAuthority = target.authority;
        }
    }
    
    public static String getAuthority() {
        if (sAuthority == null) {
            throw new RuntimeException(
                    "The method must call after class instantiated by framework.");
        }
        return sAuthority;
    }
    
    public static Uri getContentUri() {
        if (sContentUri == null) {
            String authority = getAuthority();
            sContentUri = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + authority);
        }
        return sContentUri;
    }
    
    /**
     * Appends "call", the path that isCall recognises through CALL_MATCH.
     */
    public static Uri getCallUri() {
        if (sCallUri == null) {
            sCallUri = Uri.withAppendedPath(getContentUri(), URI_PATH_CALL);
        }
        return sCallUri;
    }
    
    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        // The framework's ProviderInfo replaces any authority found by init, and it is stored
        // before the superclass attach so getAuthority already succeeds inside onCreate.
        sAuthority = info.authority;
        super.attachInfo(context, info);
    }
    
    @Override
    public boolean onCreate() {
        Log.d(LOG_TAG, "onCreate");
        // The lookup maps are recreated on every onCreate, while the matcher below is built only
        // once.
        mMatchProviders = new SparseArray<AbsSubProvider<MiDriveProvider>>();
        mBatchProviders = new SparseArray<AbsSubProvider<MiDriveProvider>>();
        mOpenHelpers = new SparseArray<SQLiteOpenHelper>();
        mCallProviders = new HashMap<String, AbsSubProvider<MiDriveProvider>>();
        String authority = getAuthority();
        AbsSubProvider<MiDriveProvider>[] providers = getProviders(authority);
        if (mURIMatcher == null) {
            mURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
            mURIMatcher.addURI(authority, URI_PATH_CALL, CALL_MATCH);
            // Example: "call" takes 0; if the first sub-provider returns 2, it owns codes 1 and 2,
            // and the next one starts at 3.
            int offset = BASE_MATCH + 1, retval;
            for (AbsSubProvider<MiDriveProvider> provider : providers) {
                retval = provider.registerMatch(mURIMatcher, offset);
                // A sub-provider returning 0 or less gets no codes and leaves the offset
                // unchanged.
                if (retval > 0) {
                    for (int i = offset, len = offset + retval; i < len; i++) {
                        mMatchProviders.put(i, provider);
                    }
                    offset += retval;
                }
            }
        }
        // This second pass runs for every sub-provider even when the matcher already existed, so
        // helpers, call names and batch codes are registered again.
        for (AbsSubProvider<MiDriveProvider> provider : providers) {
            provider.registerSQLiteOpenHelper(mOpenHelpers);
            String[] apis = provider.getCallMethods();
            if (apis != null) {
                for (String method : apis) {
                    mCallProviders.put(method, provider);
                }
            }
            int[] matchs = provider.getMatchForApplyBatch();
            if (matchs != null) {
                for (int match : matchs) {
                    mBatchProviders.put(match, provider);
                }
            }
        }
        return true;
    }
    
    /**
     * Creates the three sub-providers only when mProviders is null and runs each one's onCreate.
     * Their order in the array fixes the order of their match codes. After shutdown the field is
     * null, so a later call creates fresh instances.
     */
    private AbsSubProvider<MiDriveProvider>[] getProviders(String authority) {
        if (mProviders == null) {
            @SuppressWarnings("unchecked")
            AbsSubProvider<MiDriveProvider>[] providers = new AbsSubProvider[] {
                    /* File Provider */
                    new FileProvider(this, authority),
                    /* Transport Provider */
                    new TransProvider(this, authority),
                    /* Local File Index Provider */
                    new LocalIndexProvider(this, authority)
            };
            mProviders = providers;
            Log.d(LOG_TAG, "initProviders");
            for (AbsSubProvider<MiDriveProvider> provider : mProviders) {
                provider.onCreate();
            }
        }
        return mProviders;
    }
    
    /**
     * Shuts down every sub-provider, closes each registered helper and drops the helper and call
     * maps; the match and batch maps are kept.
     */
    @Override
    public void shutdown() {
        if (mProviders != null) {
            for (AbsSubProvider<MiDriveProvider> provider : mProviders) {
                provider.shutdown();
            }
            mProviders = null;
        }
        if (mOpenHelpers != null) {
            SQLiteOpenHelper helper;
            int size = mOpenHelpers.size();
            for (int i = 0; i < size; i++) {
                helper = mOpenHelpers.valueAt(i);
                helper.close();
            }
            mOpenHelpers.clear();
            mOpenHelpers = null;
        }
        if (mCallProviders != null) {
            mCallProviders.clear();
            mCallProviders = null;
        }
    }
    
    /**
     * Releases the same resources on garbage collection in case shutdown was never called.
     */
    @Override
    protected void finalize() throws Throwable {
        shutdown();
        super.finalize();
    }
    
    /**
     * Returns null for codes with no registered helper, such as CALL_MATCH or NO_MATCH.
     */
    public SQLiteOpenHelper getOpenHelper(int match) {
        return mOpenHelpers.get(match);
    }
    
    @Override
    public String getType(Uri uri) {
        // An unmatched URI yields UriMatcher.NO_MATCH, and the call path yields CALL_MATCH;
        // neither has a provider, so both throw below.
        int match = mURIMatcher.match(uri);
        AbsSubProvider<MiDriveProvider> provider = mMatchProviders.get(match);
        if (provider == null) {
            throw new IllegalArgumentException("Unknown URI: " + uri + " from ("
                    + getContext().getPackageName() + ":" + LOG_TAG + ")");
        }
        return provider.getType(uri, match);
    }
    
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // The sub-provider gets the helper for the code and the code itself, so it can tell its
        // own URI forms apart.
        int match = mURIMatcher.match(uri);
        AbsSubProvider<MiDriveProvider> provider = mMatchProviders.get(match);
        if (provider == null) {
            throw new IllegalArgumentException("Unknown URI: " + uri + " from ("
                    + getContext().getPackageName() + ":" + LOG_TAG + ")");
        }
        SQLiteOpenHelper helper = getOpenHelper(match);
        return provider.query(helper, match, uri, projection, selection, selectionArgs, sortOrder);
    }
    
    @Override
    public Uri insertRow(Uri uri, ContentValues values) {
        // Same lookup as query; the sub-provider decides what insert means for the code.
        int match = mURIMatcher.match(uri);
        AbsSubProvider<MiDriveProvider> provider = mMatchProviders.get(match);
        if (provider == null) {
            throw new IllegalArgumentException("Unknown URI: " + uri + " from ("
                    + getContext().getPackageName() + ":" + LOG_TAG + ")");
        }
        SQLiteOpenHelper helper = getOpenHelper(match);
        return provider.insert(helper, match, uri, values);
    }
    
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Same lookup and delegation as query, for deletes.
        int match = mURIMatcher.match(uri);
        AbsSubProvider<MiDriveProvider> provider = mMatchProviders.get(match);
        if (provider == null) {
            throw new IllegalArgumentException("Unknown URI: " + uri + " from ("
                    + getContext().getPackageName() + ":" + LOG_TAG + ")");
        }
        SQLiteOpenHelper helper = getOpenHelper(match);
        return provider.delete(helper, match, uri, selection, selectionArgs);
    }
    
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Same lookup and delegation as query, for updates.
        int match = mURIMatcher.match(uri);
        AbsSubProvider<MiDriveProvider> provider = mMatchProviders.get(match);
        if (provider == null) {
            throw new IllegalArgumentException("Unknown URI: " + uri + " from ("
                    + getContext().getPackageName() + ":" + LOG_TAG + ")");
        }
        SQLiteOpenHelper helper = getOpenHelper(match);
        return provider.update(helper, match, uri, values, selection, selectionArgs);
    }
    
    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        int match = mURIMatcher.match(uri);
        AbsSubProvider<MiDriveProvider> provider = mMatchProviders.get(match);
        if (provider == null) {
            throw new IllegalArgumentException("Unknown URI: " + uri + " from ("
                    + getContext().getPackageName() + ":" + LOG_TAG + ")");
        }
        // No helper is passed; file access is left entirely to the sub-provider.
        return provider.openAssetFile(match, uri, mode);
    }
    
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int match = mURIMatcher.match(uri);
        AbsSubProvider<MiDriveProvider> provider = mMatchProviders.get(match);
        if (provider == null) {
            throw new IllegalArgumentException("Unknown URI: " + uri + " from ("
                    + getContext().getPackageName() + ":" + LOG_TAG + ")");
        }
        int retval;
        // When the sub-provider declines bulk insert for this code, the superclass handles the
        // rows instead.
        if (!provider.isSupportBulkInsert(match)) {
            retval = super.bulkInsert(uri, values);
        } else {
            SQLiteOpenHelper helper = getOpenHelper(match);
            retval = provider.bulkInsert(helper, match, uri, values);
        }
        return retval;
    }
    
    @Override
    public ContentProviderResult[] applyBatch(
            ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        // When no sub-provider declared batch codes, the whole list goes to the superclass.
        if (mBatchProviders.size() <= 0) {
            return super.applyBatch(operations);
        } else {
            int numOperations = operations.size();
            ContentProviderResult[] results = new ContentProviderResult[numOperations];
            ArrayList<ContentProviderOperation> runOpers
                    = new ArrayList<ContentProviderOperation>(numOperations);
            
            AbsSubProvider<MiDriveProvider> currentProvider = null;
            SQLiteOpenHelper currentOpenHelper = null;
            int offset = 0;
            // Operations are grouped in order, and a group is flushed when the provider or helper
            // changes. Example: A and B on one batched code, then C on an unbatched code, then D
            // on A's code. C flushes A and B to slots 0–1, C fills slot 2, and D is flushed at the
            // end into slot 3.
            for (int i = 0; i < numOperations; i++) {
                ContentProviderOperation oper = operations.get(i);
                Uri uri = oper.getUri();
                int match = mURIMatcher.match(uri);
                SQLiteOpenHelper openHelper;
                AbsSubProvider<MiDriveProvider> provider
                        = mBatchProviders.get(match);
                openHelper = getOpenHelper(match);
                if ((currentProvider != provider)
                        || (currentOpenHelper != openHelper)) {
                    // Skipped when the previous group was unbatched operations, whose results were
                    // already written directly.
                    if (!runOpers.isEmpty() && currentProvider != null) {
                        currentProvider.applyBatch(currentOpenHelper,
                                runOpers, results, offset);
                        // offset is the result index of the next group's first operation, so it
                        // advances by the number of flushed operations.
                        offset += runOpers.size();
                        runOpers.clear();
                    }
                    currentProvider = provider;
                    currentOpenHelper = openHelper;
                }
                if (provider == null) {
                    // No sub-provider batches this code, so the op is applied on its own here.
                    results[i] = oper.apply(this, results, i);
                    // Keeps offset in step with results, so the next batched group writes after
                    // this slot.
                    offset++;
                } else {
                    runOpers.add(oper);
                }
            }
            // Flushes the last group, which no later provider change triggered.
            if (!runOpers.isEmpty() && currentProvider != null) {
                currentProvider.applyBatch(currentOpenHelper, runOpers,
                        results, offset);
            }

            return results;
        }
    }
    
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Dispatches purely on the method name; arg and extras go to the sub-provider unchanged.
        AbsSubProvider<MiDriveProvider> provider = mCallProviders.get(method);
        if (provider == null) {
            throw new IllegalArgumentException("Unknown method: " + method);
        }

        return provider.call(method, arg, extras);
    }
    
    @Override
    protected boolean isCall(Uri uri) {
        // True only for the authority's "call" path; every sub-provider path has a code of 1 or
        // more.
        int match = mURIMatcher.match(uri);
        return match == CALL_MATCH;
    }
    
}
