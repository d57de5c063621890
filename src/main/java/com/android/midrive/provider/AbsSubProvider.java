/*
 * Base for sub-providers that a parent ContentProvider delegates to by URI type. The public query,
 * insert, update, delete, bulkInsert and applyBatch overloads receive an SQLiteOpenHelper. They
 * open a readable database for queries and a writable one for all other calls, then pass it to the
 * protected methods that take an SQLiteDatabase and that subclasses implement. Subclasses also add
 * their URIs to a shared UriMatcher and register their helpers in a SparseArray. The base class
 * holds the parent, its context, resolver and authority, and the MIME type prefixes built from
 * that authority.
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
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.SparseArray;

import java.io.FileNotFoundException;
import java.util.ArrayList;

public abstract class AbsSubProvider<T extends ContentProvider> {

    public static final String PARAM_ACCOUNT = "account";

    public static final String PARAM_UID = "uid";

    /**
     * Return the MIME type of the data at the given URI.
     *
     * @return a MIME type string, or null if there is no type.
     */
    public abstract String getType(Uri uri, int uriType);

    protected abstract Cursor query(SQLiteDatabase db, int uriType,
            Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder);

    protected abstract Uri insert(SQLiteDatabase db, int uriType, Uri uri, ContentValues values);

    protected abstract int update(SQLiteDatabase db, int uriType, Uri uri,
            ContentValues values, String selection, String[] selectionArgs);

    protected abstract int delete(SQLiteDatabase db, int uriType, Uri uri, String selection,
            String[] selectionArgs);

    /**
     * Receives the shared matcher and a start code and returns an int; the meaning of the returned
     * value is set by the caller and the subclass.
     */
    protected abstract int registerMatch(UriMatcher matcher, int start);

    protected abstract void registerSQLiteOpenHelper(SparseArray<SQLiteOpenHelper> param);

    protected String[] getCallMethods() {
        return null;
    }

    /**
     * Defaults to false for every URI type; subclasses that accept bulk inserts override it.
     */
    protected boolean isSupportBulkInsert(int uriType) {
        return false;
    }

    protected int[] getMatchForApplyBatch() {
        return null;
    }

    protected void onCreate() {

    }

    protected void shutdown() {

    }

    protected final T mParent;

    protected final Context mContext;

    protected final ContentResolver mResolver;

    protected final String mAuthority;

    /**
     * Built as "vnd.android.cursor.dir/" plus the authority and a trailing dot, so a subclass only
     * appends its own type name in getType; ITEM_BASE_TYPE follows the same pattern for single
     * rows.
     */
    protected final String DIR_BASE_TYPE;

    protected final String ITEM_BASE_TYPE;

    public AbsSubProvider(T parent, String authority) {
        mParent = parent;
        // The parent's context must already be available when this runs, because the resolver is
        // read from it straight away.
        mContext = parent.getContext();
        mResolver = mContext.getContentResolver();
        mAuthority = authority;
        DIR_BASE_TYPE = "vnd.android.cursor.dir/" + authority + ".";
        ITEM_BASE_TYPE = "vnd.android.cursor.item/" + authority + ".";
    }

    /**
     * Returns null when there is no helper, and that null is passed on to the abstract methods.
     * Write-ahead logging is switched on every time a database is fetched, for reads and writes
     * alike.
     */
    protected SQLiteDatabase getDatabase(SQLiteOpenHelper helper, boolean isRead) {
        SQLiteDatabase db = helper == null ? null
                : (isRead ? helper.getReadableDatabase()
                        : helper.getWritableDatabase());
        if (db != null) {
            db.enableWriteAheadLogging();
        }
        return db;
    }

    public AssetFileDescriptor openAssetFile(int uriType, Uri uri, String mode)
            throws FileNotFoundException {
        ParcelFileDescriptor fd = openFile(uriType, uri, mode);
        // Uses start 0 and length -1, which AssetFileDescriptor treats as an unknown length
        // reaching to the end. With the default openFile this method throws as well.
        return fd != null ? new AssetFileDescriptor(fd, 0, -1) : null;
    }

    public ParcelFileDescriptor openFile(int uriType, Uri uri, String mode)
            throws FileNotFoundException {
        throw new FileNotFoundException("No files supported by provider at "
                + uri);
    }

    public Cursor query(SQLiteOpenHelper helper, int uriType,
            Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        return query(getDatabase(helper, true), uriType, uri, projection,
                selection, selectionArgs, sortOrder);
    }

    public Uri insert(SQLiteOpenHelper helper, int uriType, Uri uri, ContentValues values) {
        return insert(getDatabase(helper, false), uriType, uri, values);
    }

    public int update(SQLiteOpenHelper helper, int uriType, Uri uri,
            ContentValues values, String selection, String[] selectionArgs) {
        return update(getDatabase(helper, false), uriType, uri, values,
                selection, selectionArgs);
    }

    public int delete(SQLiteOpenHelper helper, int uriType, Uri uri, String selection,
            String[] selectionArgs) {
        return delete(getDatabase(helper, false), uriType, uri, selection, selectionArgs);
    }

    public void applyBatch(SQLiteOpenHelper helper, ArrayList<ContentProviderOperation> operations,
            ContentProviderResult[] results, int numBackRefs) throws OperationApplicationException {
        // Goes through the writable database, although the default loop below never uses the db
        // argument.
        applyBatch(getDatabase(helper, false), operations, results, numBackRefs);
    }

    protected ContentProviderResult[] applyBatch(SQLiteDatabase db,
            ArrayList<ContentProviderOperation> operations, ContentProviderResult[] results,
            int numBackRefs) throws OperationApplicationException {
        // Apply each operation in sequence against the parent provider,
        // storing results starting at the given offset.
        int numOperations = operations.size();
        // With no results array, a fresh one the size of the batch is made and the offset is reset
        // to 0. Otherwise the caller's array must have room for numBackRefs plus the number of
        // operations.
        if (results == null) {
            results = new ContentProviderResult[numOperations];
            numBackRefs = 0;
        }
        for (int i = 0; i < numOperations; i++) {
            ContentProviderOperation operation = operations.get(i);
            // Results fill slots from the offset onward, so later operations can refer back to
            // earlier results. For example, with an offset of 2 and three operations, the results
            // go into slots 2, 3 and 4. Each operation runs against the parent provider, not this
            // sub-provider.
            results[i + numBackRefs] = operation.apply(mParent, results, i
                    + numBackRefs);
        }
        return results;
    }

    public int bulkInsert(SQLiteOpenHelper helper, int uriType, Uri uri, ContentValues[] values) {
        return bulkInsert(getDatabase(helper, false), uriType, uri, values);
    }

    protected int bulkInsert(SQLiteDatabase db, int uriType, Uri uri, ContentValues[] values) {
        // Default for sub-providers that do not support bulk inserts; the exception message names
        // the concrete class.
        throw new UnsupportedOperationException(getClass().getSimpleName() + " not support bulkInsert");
    }

    public Bundle call(String method, String arg, Bundle extras) {
        return null;
    }
}
