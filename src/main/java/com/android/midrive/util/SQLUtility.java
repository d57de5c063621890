package com.android.midrive.util;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

/**
 * Builds SQL selections and runs the schema statements shared by the providers. Clauses combined
 * by and/or are each wrapped in parentheses, so an OR clause keeps its meaning inside an AND.
 */
public class SQLUtility {

    /**
     * Joins two clauses with AND. An empty clause is left out; two empty clauses give null.
     */
    public static String and(String a, String b) {
        return join(" AND ", a, b);
    }

    /**
     * Joins two clauses with OR. An empty clause is left out; two empty clauses give null.
     */
    public static String or(String a, String b) {
        return join(" OR ", a, b);
    }

    private static String join(String operator, String a, String b) {
        if (TextUtils.isEmpty(a)) {
            return TextUtils.isEmpty(b) ? null : b;
        }
        if (TextUtils.isEmpty(b)) {
            return a;
        }
        return "(" + a + ")" + operator + "(" + b + ")";
    }

    /**
     * "column=?", one placeholder.
     */
    public static String getSelection(String column) {
        return column + "=?";
    }

    /**
     * "c1=? AND c2=? ...", one placeholder per column in the order given.
     */
    public static String getSelectionAnd(String... columns) {
        StringBuilder sb = new StringBuilder();
        for (String column : columns) {
            if (sb.length() > 0) {
                sb.append(" AND ");
            }
            sb.append(getSelection(column));
        }
        return sb.toString();
    }

    /**
     * Fills the template with String.format, e.g. ("%s>?", "size") gives "size>?". Arguments
     * beyond the template's are ignored.
     */
    public static String getSelectionWithTemplate(String template, Object... args) {
        return String.format(template, args);
    }

    /**
     * A comma list for "IN ( ... )": numbers as they are, any other value as an escaped SQL string
     * literal, nulls left out. For example (4, "a'b", null) gives "4, 'a''b'".
     */
    public static String genInValue(Object... values) {
        StringBuilder sb = new StringBuilder();
        if (values != null) {
            for (Object value : values) {
                if (value == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                if (value instanceof Number) {
                    sb.append(value);
                } else {
                    DatabaseUtils.appendEscapedSQLString(sb, value.toString());
                }
            }
        }
        return sb.toString();
    }

    /**
     * The args of first followed by those of second, matching the placeholder order of
     * and(firstSelection, secondSelection). A null array counts as empty; two nulls give null.
     */
    public static String[] mergeSelectionArg(String[] first, String[] second) {
        if (first == null || first.length == 0) {
            return second;
        }
        if (second == null || second.length == 0) {
            return first;
        }
        String[] result = new String[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * "column='value'" with the value escaped in place; takes no selection args.
     */
    public static String equals(String column, String value) {
        return column + "=" + DatabaseUtils.sqlEscapeString(value);
    }

    /**
     * Matches values that begin with prefix, compared exactly (case and '%'/'_' included); takes
     * no selection args. For example ("remote", "/a/") gives "substr(remote,1,3)='/a/'".
     */
    public static String startWith(String column, String prefix) {
        // substr counts characters, so the length is taken in code points.
        int length = prefix.codePointCount(0, prefix.length());
        return "substr(" + column + ",1," + length + ")=" + DatabaseUtils.sqlEscapeString(prefix);
    }

    /**
     * Returns the new row id, or -1 when the row was not inserted (for CONFLICT_IGNORE, when it
     * was ignored).
     */
    public static long insertWithOnConflict(SQLiteDatabase db, String table,
            String nullColumnHack, ContentValues values, int conflictAlgorithm) {
        return db.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
    }

    public static void createTable(SQLiteDatabase db, String table, String columnDefs) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (" + columnDefs + ")");
    }

    public static void createIndex(SQLiteDatabase db, String table, String indexName,
            String columns) {
        db.execSQL("CREATE INDEX IF NOT EXISTS " + indexName + " ON " + table + " (" + columns
                + ")");
    }

    /**
     * IF NOT EXISTS keeps this safe to run again on a database that still has the view, as a
     * rebuild that drops only the tables does.
     */
    public static void createView(SQLiteDatabase db, String view, String selectSql) {
        db.execSQL("CREATE VIEW IF NOT EXISTS " + view + " AS " + selectSql);
    }

    public static void dropView(SQLiteDatabase db, String view) {
        db.execSQL("DROP VIEW IF EXISTS " + view);
    }
}
