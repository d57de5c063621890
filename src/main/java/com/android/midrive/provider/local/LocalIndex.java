/*
 * Describes rows of the provider's local_index table, which pairs a unique local path with a
 * unique remote path and stores sha1, modification time, size and the last time the row was marked
 * checked. Rows are reached through the provider Uri from getContentUri. getByRemote loads one row
 * by exact remote path. deleteByRemote first collects the remote values matched by an exact
 * condition and a remote-plus-slash prefix condition, then deletes those rows and returns what it
 * removed.
 */
package com.android.midrive.provider.local;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.android.midrive.provider.MiDriveProvider;
import com.android.midrive.provider.data.AbsData;
import com.android.midrive.provider.data.ILocalDef;
import com.android.midrive.util.DatabaseHelper;
import com.android.midrive.util.MoreCloseables;
import com.android.midrive.util.SQLUtility;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class LocalIndex extends AbsData implements ILocalDef {
    private static final String LOG_TAG = "LocalIndex";
    public static final long SAFE_DUR = 1000; // 1 second.
    /**
     * Minimum gap, in milliseconds, between two checktime writes by setChecked.
     */
    private static final long CHECK_UPDATE_DUR = 300000; // 5 mins.
    private static Uri sContentUri = null;
    public static final DatabaseHelper.AbsDBBuilder BUILDER;
    private static final Set<String> COLUMN_INT;
    private static final Set<String> COLUMN_STR;
    private static final Set<String> COLUMN_LONG;

    static {
        COLUMN_INT = new HashSet<String>();
        COLUMN_INT.add("_id");

        COLUMN_STR = new HashSet<String>();
        COLUMN_STR.add("path");
        COLUMN_STR.add("remote");
        COLUMN_STR.add("sha1");

        COLUMN_LONG = new HashSet<String>();
        COLUMN_LONG.add("modtime");
        COLUMN_LONG.add("size");
        COLUMN_LONG.add("checktime");

        BUILDER = new DatabaseHelper.AbsDBBuilder("local_index") {

            @Override
            public void createTable(final Context c, final SQLiteDatabase db) {
                StringBuilder sb = new StringBuilder();
                sb.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
                // ON CONFLICT REPLACE on path and on remote means that inserting a row whose path
                // or remote already exists deletes the older row first. As a result, each path and
                // each remote appears at most once.
                sb.append("path").append(" TEXT NOT NULL UNIQUE ON CONFLICT REPLACE, ");
                sb.append("remote").append(" TEXT NOT NULL UNIQUE ON CONFLICT REPLACE, ");
                sb.append("sha1").append(" TEXT NOT NULL, ");
                sb.append("modtime").append(" LONG NOT NULL, ");
                sb.append("size").append(" LONG NOT NULL,");
                // checktime is NOT NULL, so every stored row has a value for setChecked to compare
                // against.
                sb.append("checktime").append(" LONG NOT NULL");
                SQLUtility.createTable(db, "local_index", sb.toString());
            }

        };
    }

    public static Uri getContentUri() {
        if (sContentUri == null) {
            sContentUri = Uri.withAppendedPath(MiDriveProvider.getContentUri(),
                    "local_index");
        }
        return sContentUri;
    }

    public LocalIndex() {
        super(true, COLUMN_STR, COLUMN_INT, COLUMN_LONG, null);
    }

    public LocalIndex(Cursor cursor) {
        super(cursor, true, COLUMN_STR, COLUMN_INT, COLUMN_LONG, null);
    }

    public String getPath() {
        return this.getString("path");
    }

    public String getRemote() {
        return this.getString("remote");
    }

    public void setPath(final String path) {
        this.setString("path", path);
    }

    public void setRemote(final String remote) {
        this.setString("remote", remote);
    }

    public String getSha1() {
        return this.getString("sha1");
    }

    public void setSha1(final String sha1) {
        this.setString("sha1", sha1);
    }

    public long getModTime() {
        return this.getLong("modtime");
    }

    public void setModTime(final long modTime) {
        this.setLong("modtime", modTime);
    }

    /**
     * Writes the current time only when it differs from the stored checktime by at least 300000 ms
     * in either direction. Example: stored 1,000,000 and now 1,200,000 gives a gap of 200,000, so
     * nothing is written; at 1,400,000 the new time is stored. Math.abs also covers a clock that
     * moved backward.
     */
    public void setChecked() {
        final long time = this.getLong("checktime");
        final long now = System.currentTimeMillis();
        if (Math.abs(now - time) >= CHECK_UPDATE_DUR) {
            this.setLong("checktime", now);
        }
    }

    public long getSize() {
        return this.getLong("size");
    }

    public void setSize(final long size) {
        this.setLong("size", size);
    }

    /**
     * Returns the first matching row, or null when the cursor is null or empty. The finally block
     * closes the cursor even after the early return.
     */
    public static LocalIndex getByRemote(final ContentResolver resolver,
            final String remote) {
        Cursor c = null;
        String where = SQLUtility.getSelection("remote");
        String[] args = {
            remote
        };
        try {
            c = resolver.query(getContentUri(), null, where, args, null);
            if (c != null && c.moveToFirst()) {
                return new LocalIndex(c);
            }
        } finally {
            MoreCloseables.closeQuietly(LOG_TAG, c);
        }
        return null;
    }

    public static String[] deleteByRemote(final ContentResolver resolver,
            final String remote) {
        String r = SQLUtility.getSelection("remote");
        // The prefix condition is built from remote with a slash appended, so for "/a" it is given
        // "/a/".
        String s = SQLUtility.startWith("remote", remote + "/");
        String where = SQLUtility.or(r, s);
        String[] args = {
            remote
        };
        ArrayList<String> removed = new ArrayList<String>();
        Cursor c = null;
        try {
            // Only the remote column is fetched, since just those values are returned.
            c = resolver.query(getContentUri(), new String[] {
                "remote"
            }, where, args, null);
            int index = c.getColumnIndexOrThrow("remote");
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                removed.add(c.getString(index));
            }
        } finally {
            MoreCloseables.closeQuietly(LOG_TAG, c);
        }
        // The delete runs only when the query found rows, and it uses the same selection and
        // arguments as the query. With no match, the result is an empty array.
        if (!removed.isEmpty()) {
            resolver.delete(getContentUri(), where, args);
        }
        return removed.toArray(new String[removed.size()]);
    }

    @Override
    protected Uri getBaseUri() {
        return getContentUri();
    }

}
