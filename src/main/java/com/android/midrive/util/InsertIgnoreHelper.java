package com.android.midrive.util;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/**
 * Writes rows into one table of an open database, usually inside the caller's transaction. Holds
 * no compiled statements, so it needs no close.
 */
public class InsertIgnoreHelper {

    private final SQLiteDatabase mDb;
    private final String mTable;

    public InsertIgnoreHelper(SQLiteDatabase db, String table) {
        mDb = db;
        mTable = table;
    }

    /**
     * INSERT OR REPLACE. Returns the row id, or -1 when the row could not be written.
     */
    public long replace(ContentValues values) {
        return mDb.replace(mTable, null, values);
    }
}
