/*
 * Serves one SQLite table through two URI forms: a directory path CONTENT_NAME and an item path
 * CONTENT_NAME/<number>. Database name, version, table, builder, path and id column come from
 * constructor arguments or from public static fields of a BaseColumns class read by reflection.
 * registerMatch claims two consecutive match codes, and registerSQLiteOpenHelper registers one
 * DatabaseHelper under both. Item URIs add an id condition to the caller's selection. With write
 * checking on, writes from another process throw UnsupportedOperationException.
 */
package com.android.midrive.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Binder;
import android.provider.BaseColumns;
import android.util.Log;
import android.util.SparseArray;

import com.android.midrive.util.DatabaseHelper;
import com.android.midrive.util.SQLUtility;

import java.util.ArrayList;

public class SimpleSubProvider<T extends ContentProvider> extends AbsSubProvider<T> {

    private static final String LOG_TAG = "SimpleSubProvider";

    protected final String DATABASE;

    protected final int DATABASE_VERSION;

    protected final String TABLE_NAME;

    protected final DatabaseHelper.DBBuilder BUILDER;

    protected final String CONTENT_NAME;

    protected final String _ID;

    /**
     * Created on the first registerSQLiteOpenHelper call and closed and cleared by shutdown.
     */
    protected DatabaseHelper mOpenHelper;

    /**
     * Both codes are unset until registerMatch runs, so it must come before
     * registerSQLiteOpenHelper, which keys the helper by them.
     */
    protected int MATCH_DIR;

    protected int MATCH_ITEM;
    
    /**
     * When true, every write path calls isCallingFromSelf and rejects callers from other
     * processes.
     */
    private final boolean WRITE_CHECKING;
    
    // The PID of this process for check.
    private final int mPid;

    /**
     * Reads the six values as static fields through getField, which also finds public fields
     * inherited from interfaces such as BaseColumns._ID. Any missing field, wrong type or access
     * failure becomes one IllegalArgumentException.
     */
    public SimpleSubProvider(T provider, String authority,
            Class<? extends BaseColumns> baseColumns, boolean writeChecking) {
        super(provider, authority);
        try {
            DATABASE = (String) baseColumns.getField("DATABASE").get(null);
            DATABASE_VERSION = baseColumns.getField("DATABASE_VERSION").getInt(null);
            TABLE_NAME = (String) baseColumns.getField("TABLE_NAME").get(null);
            BUILDER = (DatabaseHelper.DBBuilder) baseColumns.getField("BUILDER").get(null);
            CONTENT_NAME = (String) baseColumns.getField("CONTENT_NAME").get(null);
            _ID = (String) baseColumns.getField("_ID").get(null);
            WRITE_CHECKING = writeChecking;
            mPid = android.os.Process.myPid();
        } catch (Exception e) {
            throw new IllegalArgumentException("Target class should define DATABASE, "
                    + "DATABASE_VERSION, TABLE_NAME, BUILDER, CONTENT_NAME & _ID");
        }
    }

    /**
     * Takes the same six values directly, with no reflection.
     */
    public SimpleSubProvider(T provider, String authority, String contentName, String database,
            int version, String tableName, DatabaseHelper.DBBuilder builder, String _ID,
            boolean writeChecking) {
        super(provider, authority);
        DATABASE = database;
        DATABASE_VERSION = version;
        TABLE_NAME = tableName;
        BUILDER = builder;
        CONTENT_NAME = contentName;
        this._ID = _ID;
        WRITE_CHECKING = writeChecking;
        mPid = android.os.Process.myPid();
    }

    @Override
    protected int registerMatch(UriMatcher matcher, int offsetStart) {
        int retval = 0;
        MATCH_DIR = offsetStart + retval++;
        MATCH_ITEM = offsetStart + retval++;
        matcher.addURI(mAuthority, CONTENT_NAME, MATCH_DIR);
        matcher.addURI(mAuthority, CONTENT_NAME + "/#", MATCH_ITEM);
        return retval;
    }
    
    @Override
    protected void registerSQLiteOpenHelper(SparseArray<SQLiteOpenHelper> helpers) {
        // Reuses the helper across calls, so repeated registration does not open a second one.
        if (mOpenHelper == null) {
            mOpenHelper = new DatabaseHelper(mContext, DATABASE, DATABASE_VERSION, BUILDER);
        }
        helpers.put(MATCH_DIR, mOpenHelper);
        helpers.put(MATCH_ITEM, mOpenHelper);
    }

    @Override
    protected void shutdown() {
        if (mOpenHelper != null) {
            mOpenHelper.close();
            mOpenHelper = null;
        }
    }

    @Override
    public String getType(Uri uri, int match) {
        String ret;
        // Any code other than MATCH_DIR gets the item type; only the base type differs and
        // CONTENT_NAME is appended after a dot.
        if (match == MATCH_DIR) {
            ret = DIR_BASE_TYPE + "." + CONTENT_NAME;
        } else {
            ret = ITEM_BASE_TYPE + "." + CONTENT_NAME;
        }
        return ret;
    }
    
    @Override
    protected SQLiteDatabase getDatabase(SQLiteOpenHelper helper, boolean readOnly) {
        // Read-only access is always allowed; only writable requests are checked against the
        // calling process.
        if (!readOnly && WRITE_CHECKING && !isCallingFromSelf()) {
            throw new UnsupportedOperationException(
                    "Not support opration with write from other process.");
        }
        return super.getDatabase(helper, readOnly);
    }
    
    @Override
    public Cursor query(SQLiteDatabase db, int match, Uri uri, String[] projection,
            String selection, final String[] selectionArgs, String sortOrder) {
        // Example: an item URI ending in 42 adds _ID + "=42" to the caller's selection through
        // SQLUtility.and.
        if (match == MATCH_ITEM) {
            long id = ContentUris.parseId(uri);
            selection = SQLUtility.and(_ID + "=" + id, selection);
        }
        SQLiteQueryBuilder query = new SQLiteQueryBuilder();
        query.setTables(TABLE_NAME);
        query.setStrict(true);

        return query.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(SQLiteDatabase db, int match, Uri uri, ContentValues values) {
        // Rows can only be inserted through the directory URI.
        if (match == MATCH_ITEM) {
            throw new IllegalArgumentException("Not support insert for URI: " + uri);
        }
        if (WRITE_CHECKING && !isCallingFromSelf()) {
            throw new UnsupportedOperationException("Not support insert from other process.");
        }
        Uri ret = null;
        // replace removes any row that conflicts on a unique key before inserting, and a result of
        // 0 or less gives a null URI.
        long rowId = db.replace(TABLE_NAME, null, values);
        if (rowId > 0) {
            ret = ContentUris.withAppendedId(uri, rowId);
        }
        return ret;
    }

    @Override
    public int update(SQLiteDatabase db, int match, Uri uri, ContentValues values,
            String selection, final String[] selectionArgs) {
        if (WRITE_CHECKING && !isCallingFromSelf()) {
            throw new UnsupportedOperationException("Not support update from other process.");
        }
        // An item URI limits the update to that id, merged with any caller selection.
        if (match == MATCH_ITEM) {
            long id = ContentUris.parseId(uri);
            selection = SQLUtility.and(_ID + "=" + id, selection);
        }
        return db.update(TABLE_NAME, values, selection, selectionArgs);
    }

    @Override
    public int delete(SQLiteDatabase db, int match, Uri uri, String selection,
            final String[] selectionArgs) {
        if (WRITE_CHECKING && !isCallingFromSelf()) {
            throw new UnsupportedOperationException("Not support delete from other process.");
        }
        // An item URI limits the delete to that id, merged with any caller selection.
        if (match == MATCH_ITEM) {
            long id = ContentUris.parseId(uri);
            selection = SQLUtility.and(_ID + "=" + id, selection);
        }
        return db.delete(TABLE_NAME, selection, selectionArgs);
    }

    @Override
    public int bulkInsert(SQLiteOpenHelper helper, int match, Uri uri, ContentValues[] values) {
        // Checks the process once before the superclass bulk insert; each row is checked again in
        // insert.
        if (WRITE_CHECKING && !isCallingFromSelf()) {
            throw new UnsupportedOperationException("Not support bulkInsert from other process.");
        }
        return super.bulkInsert(helper, match, uri, values);
    }

    @Override
    protected int bulkInsert(SQLiteDatabase db, int match, Uri uri, ContentValues[] values) {
        if (match == MATCH_ITEM) {
            throw new IllegalArgumentException("Not support insert for URI: " + uri);
        }
        int retval = 0;
        if (values != null && values.length > 0) {
            Uri returnUri;
            // A transaction is used only for more than two rows. Example: with five rows, an
            // SQLException on the third discards all five and returns 0. With two rows and a
            // failure on the second, the first stays and 1 is returned.
            final boolean useTran = values.length > 2;
            ArrayList<Uri> returnUris = new ArrayList<Uri>();
            if (useTran) {
                db.beginTransaction();
            }
            try {
                for (ContentValues value: values) {
                    returnUri = insert(db, match, uri, value);
                    if (returnUri != null) {
                        returnUris.add(returnUri);
                    }
                }
                if (useTran) {
                    db.setTransactionSuccessful();
                }
            } catch (SQLException e) {
                Log.e(LOG_TAG, "Insert DB failed.", e);
                if (useTran) {
                    // The transaction is not marked successful here, so endTransaction rolls back,
                    // and the list is cleared so nothing is counted or notified.
                    returnUris.clear();
                }
            } finally {
                if (useTran) {
                    db.endTransaction();
                }
            }
            // Change notifications are sent only after the transaction has ended, one per inserted
            // row URI.
            if (!returnUris.isEmpty()) {
                for (Uri insertUri : returnUris) {
                    mResolver.notifyChange(insertUri, null);
                }
            }
            retval = returnUris.size();
        }
        return retval;
    }
    
    @Override
    public void applyBatch(SQLiteOpenHelper openHelper,
            ArrayList<ContentProviderOperation> opers,
            ContentProviderResult[] results, int offset)
            throws OperationApplicationException {
        // The whole batch is rejected before any operation runs when a foreign process calls with
        // write checking on.
        if (WRITE_CHECKING && !isCallingFromSelf()) {
            throw new UnsupportedOperationException("Not support applyBatch from other process.");
        }
        super.applyBatch(openHelper, opers, results, offset);
    }
    
    protected boolean isCallingFromSelf() {
        // A calling pid of 0 or this process's own pid counts as a local call.
        int pid = Binder.getCallingPid();
        return pid == 0 || pid == mPid;
    }

}
