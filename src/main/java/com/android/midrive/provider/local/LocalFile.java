/*
 * Describes rows of the localInfo table, kept in its own database file. Each row holds an item's
 * local path, its remote path, a sha1 text, a modification time, a size and a type that is 0 for a
 * file and 1 for a folder. BUILDER creates the table. The getters and setters read and write those
 * named columns through the AbsData.AbsHelperData base, and getTableName tells that base which
 * table to use.
 */
package com.android.midrive.provider.local;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.android.midrive.provider.data.AbsData;
import com.android.midrive.util.DatabaseHelper;
import com.android.midrive.util.SQLUtility;

import java.util.HashSet;
import java.util.Set;

public class LocalFile extends AbsData.AbsHelperData {
    public static final String DATABASE = ".localInfo.db";
    public static final int DATABASE_VERSION = 1;

    public static final String TABLE_NAME = "localInfo";

    public static final String PATH = "path";
    public static final String REMOTE = "remote";
    public static final String SHA1 = "sha1";

    public static final String MODTIME = "modtime";
    public static final String SIZE = "size";
    public static final String TYPE = "type";

    public static final int TYPE_FILE = 0;

    public static final int TYPE_FOLDER = 1;

    /**
     * Column-type sets for the base class: _id and type are integers, path, remote and sha1 are
     * strings, and modtime and size are longs. No boolean set is passed.
     */
    private static final Set<String> COLUMN_INT;
    private static final Set<String> COLUMN_STR;
    private static final Set<String> COLUMN_LONG;

    static {
        COLUMN_INT = new HashSet<String>();
        COLUMN_INT.add("_id");
        COLUMN_INT.add(TYPE);

        COLUMN_STR = new HashSet<String>();
        COLUMN_STR.add(PATH);
        COLUMN_STR.add(REMOTE);
        COLUMN_STR.add(SHA1);

        COLUMN_LONG = new HashSet<String>();
        COLUMN_LONG.add(MODTIME);
        COLUMN_LONG.add(SIZE);
    }

    public static final DatabaseHelper.AbsDBBuilder BUILDER = new DatabaseHelper.AbsDBBuilder(TABLE_NAME) {

        @Override
        public void createTable(Context c, SQLiteDatabase db) {
            StringBuilder sb = new StringBuilder();
            sb.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
            sb.append(PATH).append(" TEXT NOT NULL, ");
            // remote is NOT NULL UNIQUE with the default conflict rule, so a second row with the
            // same remote fails instead of replacing the first.
            sb.append(REMOTE).append(" TEXT NOT NULL UNIQUE, ");
            sb.append(SHA1).append(" TEXT, ");
            sb.append(MODTIME).append(" LONG, ");
            sb.append(SIZE).append(" LONG, ");
            // Rows written without a type default to 0, the TYPE_FILE value.
            sb.append(TYPE).append(" INTEGER NOT NULL DEFAULT 0");
            SQLUtility.createTable(db, TABLE_NAME, sb.toString());
        }

    };

    /**
     * Starts an empty row to fill through the setters; the cursor constructor below loads the
     * cursor's current row instead.
     */
    public LocalFile() {
        super(true, COLUMN_STR, COLUMN_INT, COLUMN_LONG, null);
    }

    public LocalFile(Cursor c) {
        super(c, true, COLUMN_STR, COLUMN_INT, COLUMN_LONG, null);
    }

    public void setType(int type) {
        this.setInt(TYPE, type);
    }

    public String getPath() {
        return this.getString(PATH);
    }

    public void setPath(String path) {
        this.setString(PATH, path);
    }

    public String getRemote() {
        return this.getString(REMOTE);
    }

    public void setRemote(String remote) {
        this.setString(REMOTE, remote);
    }

    public String getSha1() {
        return this.getString(SHA1);
    }

    public void setSha1(String sha1) {
        this.setString(SHA1, sha1);
    }

    public long getModTime() {
        return this.getLong(MODTIME);
    }

    public void setModTime(long time) {
        this.setLong(MODTIME, time);
    }

    public long getSize() {
        return this.getLong(SIZE);
    }

    public void setSize(long size) {
        this.setLong(SIZE, size);
    }

    /**
     * Tells the helper base which table this row belongs to.
     */
    @Override
    protected String getTableName() {
        return LocalFile.TABLE_NAME;
    }

}
