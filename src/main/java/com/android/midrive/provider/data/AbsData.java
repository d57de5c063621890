/*
 * Keeps one database row in memory as two ContentValues maps: committed values, read from a cursor
 * or already written, and pending values, set through the typed setters. Getters read the pending
 * value first and fall back to the committed one. Each setter drops its pending entry when the new
 * value equals the committed one. commitChange sends only the pending values, inserting when getId
 * is not positive and updating the row at getUri otherwise, then moves them to committed.
 * Subclasses supply the base Uri and the column-name sets; AbsHelperData works on a named table
 * through a database or helper object instead.
 */
package com.android.midrive.provider.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.android.midrive.util.ExternalDatabaseHelper;
import com.android.midrive.util.MoreCloseables;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.http.util.LangUtils;

/**
 * Implementing BaseColumns brings in _ID, which getId, getUri and every commit, reload and delete
 * path use as the row key.
 */
public abstract class AbsData implements BaseColumns {
    /**
     * Handed to init whenever reload(Cursor) loads a row, so columns missing from that cursor are
     * skipped only when this is true.
     */
    private final boolean mIgnoreNotExist;
    /**
     * Column-name sets per type, held as given rather than copied. They decide which columns init
     * reads from a cursor and which names each typed setter accepts. A null set loads nothing of
     * that type and lets its setter take any non-empty name.
     */
    private final Set<String> COLUMNS_INT;
    private final Set<String> COLUMNS_LONG;
    private final Set<String> COLUMNS_STR;
    private final Set<String> COLUMNS_BOOL;
    private final Set<String> COLUMNS_FLOAT;
    private final Set<String> COLUMNS_DOUBLE;

    // values loaded by reload()/constructor or already committed
    private final ContentValues mValues;
    // changed values assigned by setXX() and not yet committed
    private final ContentValues mChangedValues;

    /**
     * Skips columns a cursor lacks and declares no float or double columns.
     */
    protected AbsData(Set<String> str, Set<String> in, Set<String> lo, Set<String> bo) {
        this(true, str, in, lo, bo);
    }

    /**
     * Both maps start empty, so getId returns -1 until an id is loaded or committed.
     */
    protected AbsData(boolean ignoreNotExists, Set<String> str, Set<String> in, Set<String> lo,
            Set<String> bo, Set<String> fl, Set<String> dou) {
        mIgnoreNotExist = ignoreNotExists;
        COLUMNS_INT = in;
        COLUMNS_LONG = lo;
        COLUMNS_STR = str;
        COLUMNS_BOOL = bo;
        COLUMNS_FLOAT = fl;
        COLUMNS_DOUBLE = dou;
        mValues = new ContentValues();
        mChangedValues = new ContentValues();
    }

    protected AbsData(boolean ignoreNotExists, Set<String> str, Set<String> in, Set<String> lo,
            Set<String> bo) {
        this(ignoreNotExists, str, in, lo, bo, null, null);
    }

    /**
     * Reads the cursor's current row at once, so the cursor must already be positioned on a row.
     */
    protected AbsData(Cursor c, boolean ignoreNotExists, Set<String> str,
            Set<String> in, Set<String> lo, Set<String> bo, Set<String> fl, Set<String> dou) {
        this(ignoreNotExists, str, in, lo, bo, fl, dou);
        init(c, ignoreNotExists);
    }

    protected AbsData(Cursor c, boolean ignoreNotExists, Set<String> str,
            Set<String> in, Set<String> lo, Set<String> bo) {
        this(c, ignoreNotExists, str, in, lo, bo, null, null);
    }

    /**
     * Copies the current row into committed values by type. Sets are read in the order string,
     * long, int, boolean, float, double, so a name listed in two sets keeps the later type. With
     * ignoreNotExists false, a missing column is not skipped.
     */
    private void init(Cursor c, boolean ignoreNotExists) {
        final Set<String> STR = COLUMNS_STR;
        final Set<String> IN = COLUMNS_INT;
        final Set<String> LO = COLUMNS_LONG;
        final Set<String> BO = COLUMNS_BOOL;
        final Set<String> FL = COLUMNS_FLOAT;
        final Set<String> DOU = COLUMNS_DOUBLE;
        int i;

        if (STR != null) {
            for (final String col : STR) {
                i = c.getColumnIndex(col);
                // getColumnIndex gives -1 for a column the cursor does not have; the column is
                // skipped only when ignoreNotExists is true.
                if (i < 0 && ignoreNotExists) {
                    continue;
                }
                mValues.put(col, c.getString(i));
            }
        }
        if (LO != null) {
            for (final String col : LO) {
                i = c.getColumnIndex(col);
                if (i < 0 && ignoreNotExists) {
                    continue;
                }
                mValues.put(col, c.getLong(i));
            }
        }
        if (IN != null) {
            for (final String col : IN) {
                i = c.getColumnIndex(col);
                if (i < 0 && ignoreNotExists) {
                    continue;
                }
                mValues.put(col, c.getInt(i));
            }
        }
        if (BO != null) {
            for (final String col : BO) {
                i = c.getColumnIndex(col);
                if (i < 0 && ignoreNotExists) {
                    continue;
                }
                // booleans are stored as 0/1 integers
                mValues.put(col, c.getInt(i) != 0 ? 1 : 0);
            }
        }
        if (FL != null) {
            for (final String col : FL) {
                i = c.getColumnIndex(col);
                if (i < 0 && ignoreNotExists) {
                    continue;
                }
                mValues.put(col, c.getFloat(i));
            }
        }
        if (DOU != null) {
            for (final String col : DOU) {
                i = c.getColumnIndex(col);
                if (i < 0 && ignoreNotExists) {
                    continue;
                }
                mValues.put(col, c.getDouble(i));
            }
        }
    }

    /**
     * Returns the pending value if there is one, else the committed one, cast to whatever type the
     * caller assigns it to. A wrong target type fails with ClassCastException at the caller's
     * assignment, not here.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String col) {
        return mChangedValues.containsKey(col) ? (T) mChangedValues.get(col) : (T) mValues
                .get(col);
    }

    protected void setString(String col, String value) {
        // A null or empty name always throws; a name absent from a non-null string set throws too.
        if (TextUtils.isEmpty(col) || COLUMNS_STR != null && !COLUMNS_STR.contains(col)) {
            throw new IllegalArgumentException(col + " is not a String column.");
        }
        // Example: with committed name "a", setString(name, "b") stores a pending change, and a
        // later setString(name, "a") removes it again.
        if (LangUtils.equals(mValues.getAsString(col), value)) {
            mChangedValues.remove(col);
        } else {
            mChangedValues.put(col, value);
        }
    }

    public String getString(String col) {
        return mChangedValues.containsKey(col) ? mChangedValues.getAsString(col) : mValues
                .getAsString(col);
    }

    protected void setLong(String col, long value) {
        if (TextUtils.isEmpty(col) || COLUMNS_LONG != null && !COLUMNS_LONG.contains(col)) {
            throw new IllegalArgumentException(col + " is not a long column.");
        }
        if (LangUtils.equals(mValues.getAsLong(col), value)) {
            mChangedValues.remove(col);
        } else {
            mChangedValues.put(col, value);
        }
    }

    public long getLong(String col) {
        final Long value = mChangedValues.containsKey(col) ? mChangedValues.getAsLong(col) : mValues
                .getAsLong(col);
        // A column with no value in either map reads as -1; get returns null in that case.
        return value == null ? -1 : value;
    }

    protected void setInt(String col, int value) {
        if (TextUtils.isEmpty(col) || COLUMNS_INT != null && !COLUMNS_INT.contains(col)) {
            throw new IllegalArgumentException(col + " is not a int column.");
        }
        _setInt(col, value);
    }

    /**
     * Shared by setInt and setBoolean after their own name checks. It compares against the
     * committed Integer, so setting the stored value again clears the pending entry.
     */
    private final void _setInt(String col, int value) {
        if (LangUtils.equals(mValues.getAsInteger(col), value)) {
            mChangedValues.remove(col);
        } else {
            mChangedValues.put(col, value);
        }
    }

    public int getInt(String col) {
        final Integer value = mChangedValues.containsKey(col) ? mChangedValues.getAsInteger(col)
                : mValues.getAsInteger(col);
        return value == null ? -1 : value;
    }

    protected void setFloat(String col, float value) {
        if (TextUtils.isEmpty(col) || COLUMNS_FLOAT != null && !COLUMNS_FLOAT.contains(col)) {
            throw new IllegalArgumentException(col + " is not a float column.");
        }
        if (LangUtils.equals(mValues.getAsFloat(col), value)) {
            mChangedValues.remove(col);
        } else {
            mChangedValues.put(col, value);
        }
    }

    public float getFloat(String col) {
        final Float value = mChangedValues.containsKey(col) ? mChangedValues.getAsFloat(col)
                : mValues.getAsFloat(col);
        return value == null ? -1 : value;
    }

    protected void setDouble(String col, double value) {
        if (TextUtils.isEmpty(col) || COLUMNS_DOUBLE != null && !COLUMNS_DOUBLE.contains(col)) {
            throw new IllegalArgumentException(col + " is not a double column.");
        }
        if (LangUtils.equals(mValues.getAsDouble(col), value)) {
            mChangedValues.remove(col);
        } else {
            mChangedValues.put(col, value);
        }
    }

    public double getDouble(String col) {
        final Double value = mChangedValues.containsKey(col) ? mChangedValues.getAsDouble(col)
                : mValues.getAsDouble(col);
        return value == null ? -1 : value;
    }

    protected void setBoolean(String col, Boolean value) {
        if (TextUtils.isEmpty(col) || COLUMNS_BOOL != null && !COLUMNS_BOOL.contains(col)) {
            throw new IllegalArgumentException(col + " is not a bool column.");
        }
        // true becomes 1 and false becomes 0, matching how init stores booleans. A null Boolean
        // throws NullPointerException when it is unboxed.
        _setInt(col, value ? 1 : 0);
    }

    public boolean getBoolean(String col) {
        // Any nonzero int counts as true, and a column with no value reads as -1 through getInt,
        // which also gives true.
        return getInt(col) != 0;
    }

    /**
     * -1 means no id is held, which getUri and the commit paths treat as a row not yet stored.
     */
    public int getId() {
        return getInt(_ID);
    }

    public boolean needCommitChange() {
        return mChangedValues.size() > 0;
    }

    public boolean isChanged(String col) {
        return mChangedValues.containsKey(col);
    }

    /**
     * Only pending values are sent, and nothing happens when none are pending.
     */
    public void commitChange(ContentResolver resolver) {
        if (!needCommitChange()) {
            return;
        }
        Uri u = getUri();
        if (u == null) {
            u = resolver.insert(getBaseUri(), mChangedValues);
            if (u != null) {
                // setInt puts the new id among the pending values, so the putAll below also moves
                // it into the committed values. This requires setInt to accept _ID, meaning the
                // int set is null or contains it.
                setInt(_ID, (int) ContentUris.parseId(u));
            } else {
                // Nothing was stored, so the edits stay pending for the next commit.
                return;
            }
        } else {
            // The count of updated rows is not read; the pending values become committed after
            // this call either way.
            resolver.update(u, mChangedValues, null, null);
        }
        mValues.putAll(mChangedValues);
        mChangedValues.clear();
    }

    public void reload(ContentResolver resolver, boolean clearChanged) {
        final Uri u = getUri();
        // Without an id there is no row to read, so at most the pending values are dropped.
        if (u == null) {
            if (clearChanged) {
                mChangedValues.clear();
            }
            return;
        }
        Cursor cursor = null;
        try {
            cursor = resolver.query(u, null, null, null, null);
            if (cursor == null) {
                // The query failed, which does not show the row is gone, so nothing changes.
                return;
            }
            // Only the first row of the result is read.
            if (cursor.moveToFirst()) {
                reload(cursor, clearChanged);
            } else {
                // The row is gone, so its id is dropped from the committed values. getId then
                // gives -1 unless _ID is pending, getUri returns null and the next commitChange
                // inserts.
                mValues.remove(_ID);
                if (clearChanged) {
                    mChangedValues.clear();
                }
            }
        } finally {
            // Runs in finally, so the cursor is closed even when reading the row throws.
            MoreCloseables.closeQuietly(LOG_TAG, cursor);
        }
    }

    public void reload(Cursor c, boolean clearChanged) {
        // When the id is 0 or less, any row is accepted, so a new object takes on the cursor row's
        // values, including its _id if _ID is in a column set. When the id is positive, a cursor
        // without an _id column makes getColumnIndexOrThrow throw IllegalArgumentException.
        int id = getId();
        // no cursor, or the cursor row belongs to another id: do not load c
        if (c == null || id > 0 && id != c.getInt(c.getColumnIndexOrThrow(_ID))) {
            if (clearChanged) {
                mChangedValues.clear();
            }
            return;
        }
        // Loaded values overwrite committed ones column by column; committed columns absent from
        // the cursor keep their old values.
        init(c, mIgnoreNotExist);
        if (clearChanged) {
            mChangedValues.clear();
        } else {
            // Pending entries that now equal the reloaded committed values are redundant. They are
            // gathered first and removed afterwards, so the map is not changed while its entries
            // are being iterated.
            final HashSet<String> ignored = new HashSet<String>();
            for (final Map.Entry<String, Object> en : mChangedValues.valueSet()) {
                final String col = en.getKey();
                final Object changed = en.getValue();
                final Object committed = mValues.get(col);

                // Boxed objects are compared with equals, so the same number in different box
                // types, such as Integer 1 and Long 1, counts as different.
                if (LangUtils.equals(changed, committed)) {
                    ignored.add(col);
                }
            }
            for (String col : ignored) {
                mChangedValues.remove(col);
            }
        }
    }

    /**
     * Content Uri of the table. getUri appends the id to it, and commitChange inserts into it.
     */
    protected abstract Uri getBaseUri();

    /**
     * need overried in Content Provider Model data class
     * 
     * @return return null if not exist.
     */
    public Uri getUri() {
        final int id = getId();
        // Example: id 7 gives the base Uri with /7 appended; an id of 0 or -1 gives null.
        return id <= 0 ? null : ContentUris.withAppendedId(getBaseUri(), id);
    }

    /**
     * Does nothing without an id. After the delete, the in-memory values, including the id, are
     * left unchanged.
     */
    public void delete(ContentResolver cr) {
        final Uri u = getUri();
        if (u != null) {
            cr.delete(u, null, null);
        }
    }

    /**
     * Get values with committed(loaded from DB by reload() or commitChange()) values and uncommited
     * changed(set to values), changed values override the committed.
     * 
     * @param includeId if true, then include _id
     * @param markToCommitedState if true, then move all changed values to committed values(all
     *            changed values is cleared)
     * @return uncommited changed values with committed values, changed values override commited
     *         values.
     */
    public ContentValues getAllValues(boolean includeId, boolean markToCommitedState) {
        // Copies the committed values, then overlays the pending ones, so a pending value wins for
        // the same key.
        final ContentValues cv = new ContentValues(mValues);
        cv.putAll(mChangedValues);
        // Marks the values committed in memory only; nothing is written to the database.
        if (markToCommitedState) {
            mValues.putAll(mChangedValues);
            mChangedValues.clear();
        }
        if (!includeId) {
            // Only the returned copy loses _id; the held values keep it.
            cv.remove(_ID);
        }
        return cv;
    }

    /**
     * Get uncommitted(changed by setXX()) values.
     * 
     * @param markToCommitedState whether to move all changed values to committed values, if true,
     *            then all changed values is cleared.
     * @return uncommitted(changed) values.
     */
    public ContentValues getUncommitedValues(boolean markToCommitedState) {
        // The returned map is a new ContentValues filled from the pending values, so clearing them
        // below does not empty it.
        final ContentValues cv = new ContentValues(mChangedValues);
        if (markToCommitedState) {
            mValues.putAll(mChangedValues);
            mChangedValues.clear();
        }
        return cv;
    }

    /**
     * Row object for a table reached directly through SQLiteDatabase or ExternalDatabaseHelper
     * instead of a content resolver. Each resolver-based method, including getUri and getBaseUri,
     * is overridden to throw UnsupportedOperationException, and getTableName names the target
     * table instead.
     */
    public static abstract class AbsHelperData extends AbsData {

        public AbsHelperData(Set<String> str, Set<String> in, Set<String> lo, Set<String> bo) {
            super(str, in, lo, bo);
        }

        public AbsHelperData(boolean ignoreNotExists, Set<String> str, Set<String> in,
                Set<String> lo, Set<String> bo) {
            super(ignoreNotExists, str, in, lo, bo);
        }

        public AbsHelperData(Cursor c, boolean ignoreNotExists, Set<String> str,
                Set<String> in, Set<String> lo, Set<String> bo) {
            super(c, ignoreNotExists, str, in, lo, bo);
        }

        @Override
        protected Uri getBaseUri() {
            throw new UnsupportedOperationException("AbsHelperData not put in Provider, "
                    + "not support getBaseUri().");
        }

        @Override
        public Uri getUri() {
            throw new UnsupportedOperationException("AbsHelperData not put in Provider, "
                    + "not support getUri().");
        }

        @Override
        public void commitChange(ContentResolver resolver) {
            throw new UnsupportedOperationException("AbsHelperData not put in Provider, "
                    + "not support commitChange(ContentResolver).");
        }

        @Override
        public void reload(ContentResolver resolver, boolean clearChanged) {
            throw new UnsupportedOperationException("AbsHelperData not put in Provider, "
                    + "not support reload(ContentResolver, boolean).");
        }

        @Override
        public void delete(ContentResolver cr) {
            throw new UnsupportedOperationException("AbsHelperData not put in Provider, "
                    + "not support delete(ContentResolver).");
        }

        protected abstract String getTableName();

        /**
         * Follows the same flow as the resolver version, keyed on getId instead of a Uri. With no
         * pending values or a null helper it returns without changing anything.
         */
        public void commitChange(ExternalDatabaseHelper helper) {
            if (!needCommitChange()) {
                return;
            }
            if (helper == null) {
                return;
            }
            int id = getId();
            try {
                // insert
                if (id <= 0) {
                    // replace does the insert and its result is taken as the new row id. A result
                    // of 0 or less sets no id, yet the pending values below are still marked
                    // committed.
                    id = (int) helper.replace(getTableName(), null, super.mChangedValues);
                    if (id > 0) {
                        setInt(_ID, id);
                    }
                } else {// update
                    // The selection is built from the integer id, for example _id=12 for id 12.
                    helper.update(getTableName(), super.mChangedValues, _ID + "=" + id, null);
                }
                super.mValues.putAll(super.mChangedValues);
                super.mChangedValues.clear();
            } catch (Exception e) {
                Log.w(LOG_TAG, "Exception in commitChange() for Local DB", e);
            }
        }

        /**
         * Takes the same steps as the helper version, but calls the SQLiteDatabase directly.
         */
        public void commitChange(SQLiteDatabase db) {
            if (!needCommitChange()) {
                return;
            }
            if (db == null) {
                return;
            }
            int id = getId();
            try {
                // insert
                if (id <= 0) {
                    id = (int) db.replace(getTableName(), null, super.mChangedValues);
                    if (id > 0) {
                        setInt(_ID, id);
                    }
                } else {// update
                    db.update(getTableName(), super.mChangedValues, _ID + "=" + id, null);
                }
                super.mValues.putAll(super.mChangedValues);
                super.mChangedValues.clear();
            } catch (Exception e) {
                Log.w(LOG_TAG, "Exception in commitChange() for Local DB", e);
            }
        }

        /**
         * Queries the table by id and hands the first row to reload(Cursor). Any exception,
         * including one from the query, is logged, and both maps keep whatever state they had when
         * it was thrown.
         */
        public void reload(ExternalDatabaseHelper helper, boolean clearChanged) {
            int id = getId();
            if (id <= 0) {
                if (clearChanged) {
                    super.mChangedValues.clear();
                }
                return;
            }
            Cursor cursor = null;
            try {
                cursor = helper.query(getTableName(), null, _ID + "=" + id, null, null, null,
                        null);
                if (cursor.moveToFirst()) {
                    reload(cursor, clearChanged);
                } else {
                    // No row has this id, so the id is dropped and the next commitChange inserts.
                    super.mValues.remove(_ID);
                    if (clearChanged) {
                        super.mChangedValues.clear();
                    }
                }
            } catch (Exception e) {
                Log.w(LOG_TAG, "Exception in reload() for Local DB.", e);
            } finally {
                MoreCloseables.closeQuietly(LOG_TAG, cursor);
            }
        }

        /**
         * delete from db, not delete object.
         * 
         * @param helper
         */
        public void delete(ExternalDatabaseHelper helper) {
            // Without a positive id nothing is deleted. Exceptions are logged rather than thrown.
            int id = getId();
            if (id <= 0) {
                return;
            }
            try {
                helper.delete(getTableName(), _ID + "=" + id, null);
            } catch (Exception e) {
                Log.w(LOG_TAG, "Exception in delete() for Local DB.", e);
            }
        }
    }

    /**
     * Tag for the log calls and the quiet cursor closes in this class.
     */
    private static final String LOG_TAG = "AbsData";
}
