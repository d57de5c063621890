/*
 * Represents one row of the file_task table, which records a background task keyed by path, type
 * and extra, together with when it last succeeded and whether it is running. A caller builds a
 * DBTask, calls commitStart before the work and commitEnd after it. Both first load the matching
 * row once through the content provider, then write the changed columns back through AbsData.
 * isNeedRefresh compares the last success time with a per-type expiry. BUILDER defines the table,
 * and its openTable deletes rows whose success is 0.
 */
package com.android.midrive.provider.file;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.android.midrive.provider.MiDriveProvider;
import com.android.midrive.provider.data.AbsData;
import com.android.midrive.provider.data.IFileDef;
import com.android.midrive.util.DatabaseHelper;
import com.android.midrive.util.MoreCloseables;
import com.android.midrive.util.SQLUtility;

import java.util.HashSet;

public class DBTask extends AbsData implements IFileDef {

    /**
     * Milliseconds, compared in isNeedRefresh against the time elapsed since update_time.
     */
    private final static long CURSOR_EXPIRE_TIME = 300000L;

    private final static long EXPIRE_TIME = 864000000L;

    /**
     * Valid types are 0 to 3, the task types TYPE_FOLDER_FILTER to TYPE_FILEOPER.
     */
    private final static int TYPE_MIN = 0;

    private final static int TYPE_MAX = 3;

    /**
     * Column name sets passed to AbsData, grouped by the value type stored in each column.
     */
    private final static HashSet<String> COLUMNS_INT;

    private final static HashSet<String> COLUMNS_STR;

    private final static HashSet<String> COLUMNS_LONG;

    private final static HashSet<String> COLUMNS_BOOL;

    /**
     * Selection over path, type and extra, filled in that order by the arguments in syncWithDB.
     */
    private static String WHERE;

    /**
     * Set after the first lookup even when no row matched, so syncIfNot does not query again.
     */
    private boolean queried;

    private static Uri sContentUri;

    static {
        COLUMNS_INT = new HashSet<String>();
        COLUMNS_INT.add("_id");
        COLUMNS_STR = new HashSet<String>();
        COLUMNS_STR.add("path");
        COLUMNS_INT.add("type");
        COLUMNS_STR.add("extra");
        COLUMNS_LONG = new HashSet<String>();
        COLUMNS_LONG.add("update_time");
        COLUMNS_LONG.add("task_time");
        COLUMNS_BOOL = new HashSet<String>();
        COLUMNS_BOOL.add("success");
        WHERE = SQLUtility.getSelectionAnd("path", "type", "extra");
        sContentUri = null;
    }

    public static Uri getContentUri() {
        if (sContentUri == null) {
            sContentUri = Uri.withAppendedPath(MiDriveProvider.getContentUri(), "task");
        }
        return sContentUri;
    }

    public DBTask(String file, int type, String extra) {
        super(false, COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
        setString("path", file);
        setInt("type", type);
        setString("extra", extra);
        queried = false;
    }

    @Override
    protected Uri getBaseUri() {
        return getContentUri();
    }

    public void syncWithDB(Context context) {
        String path = getString("path");
        int type = getInt("type");
        String extra = getString("extra");
        // Validation happens before any query, and on failure queried stays false.
        if ((path == null) || (type < TYPE_MIN) || (type > TYPE_MAX)) {
            throw new IllegalArgumentException();
        }


        ContentResolver cr = context.getContentResolver();
        Cursor c = null;
        try {
            // A null extra is sent as an empty string because selection arguments are strings.
            // Only the first matching row is reloaded.
            c = cr.query(getContentUri(), null, WHERE, new String[] {
                    path, String.valueOf(type), (extra == null) ? "" : extra
            }, null);
            if ((c != null) && c.moveToFirst()) {
                reload(c, false);
            }
        } finally {
            MoreCloseables.closeQuietly(null, c);
        }
        queried = true;
    }

    private void syncIfNot(Context context) {
        if (!queried) {
            syncWithDB(context);
        }
    }

    public synchronized void commitStart(Context context) {
        syncIfNot(context);
        // A nonzero task_time marks the task as running, which commitEnd checks through isStarted.
        setLong("task_time", System.currentTimeMillis());
        commitChange(context.getContentResolver());
    }

    public synchronized void commitEnd(Context context, boolean success) {
        syncIfNot(context);
        // Outcome fields change only when this object has a row id and a running task_time.
        // Otherwise the commit still runs with whatever fields are already set.
        if (isStarted()) {
            setLong("task_time", 0);
            setBoolean("success", success);
            // update_time advances only on success, so a failed run leaves the previous expiry
            // clock unchanged.
            if (success) {
                setLong("update_time", System.currentTimeMillis());
            }
        }
        commitChange(context.getContentResolver());
    }

    private boolean isStarted() {
        return (getId() > 0) && (getLong("task_time") != 0);
    }

    public synchronized boolean isNeedRefresh() {
        long expireTime;
        // file diff tasks expire after five minutes, all others after ten days
        if (getInt("type") == TYPE_FILEDIFF) {
            expireTime = CURSOR_EXPIRE_TIME;
        } else {
            expireTime = EXPIRE_TIME;
        }
        // A negative id always needs refresh. For example, update_time 0 (never succeeded) gives
        // an elapsed time far above either expiry.
        return (getId() < 0)
                || ((System.currentTimeMillis() - getLong("update_time")) > expireTime);
    }

    public int getType() {
        return getInt("type");
    }

    public final static DatabaseHelper.DBBuilder BUILDER = new DatabaseHelper.AbsDBBuilder("file_task") {

        @Override
        public void createTable(Context context, SQLiteDatabase db) {

            StringBuilder sql = new StringBuilder();
            sql.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
            sql.append("path").append(" TEXT NOT NULL, ");
            // Column names match those in the COLUMNS_* sets; success is stored as an integer.
            sql.append("type").append(" INTEGER NOT NULL DEFAULT 1, ");
            sql.append("extra").append(" TEXT, ");
            sql.append("update_time").append(" LONG NOT NULL DEFAULT 0, ");
            sql.append("task_time").append(" LONG NOT NULL DEFAULT 0, ");
            sql.append("success").append(" INTEGER NOT NULL DEFAULT 0");
            SQLUtility.createTable(db, "file_task", sql.toString());
        }

        @Override
        public boolean updateTable(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Returns true only when the old version is 1 or below, and the database is not
            // touched here.
            return oldVersion <= 1;
        }

        @Override
        public boolean downgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
            return oldVersion <= 1;
        }

        @Override
        public void openTable(SQLiteDatabase db) {
            // drop tasks that never finished successfully
            db.execSQL("DELETE FROM file_task WHERE success=0");
        }

    };

}
