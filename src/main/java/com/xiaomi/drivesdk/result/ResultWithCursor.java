/*
 * A generic page of results: the items, whether more remain and a cursor string for continuing.
 */
package com.xiaomi.drivesdk.result;

import java.util.List;

/**
 * Data structure of result with["hasMore"/"cursor"] signature.
 */
public class ResultWithCursor<T> {
    public boolean hasMore;
    public String cursor;
    public List<T> data;

    public ResultWithCursor(boolean hasMore, String cursor, List<T> data) {
        this.hasMore = hasMore;
        this.cursor = cursor;
        this.data = data;
    }
}
