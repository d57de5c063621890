/*
 * Counts, in the background, the rows at the loader's URI and keeps the number for
 * getRunningCount, returning the one-row count cursor as the load result.
 */
package com.android.midrive.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class TransCursorLoader extends DelayedCursorLoader {

    private int mRunningCount;
    
    public TransCursorLoader(Context context, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // Only the application context is passed up, so the loader does not keep the caller's
        // context.
        super(context.getApplicationContext(), uri, projection, selection, selectionArgs, sortOrder);
    }

    public int getRunningCount() {
        return mRunningCount;
    }
    
    @Override
    protected Cursor onLoadInBackground() {
        Cursor cursor = null;
        try {
            Uri uri = getUri();
            ContentResolver resolver = this.getContext().getContentResolver();
            // No selection, arguments or sort order are passed, so the count covers every row the
            // URI returns.
            cursor = resolver.query(uri, new String[] { "count(*)" }, null, null, null);
            if (cursor.moveToFirst()) {
                mRunningCount = cursor.getInt(0);
            }
            // Reached only when the query succeeds; on an exception the error is logged, loading
            // is not cleared, and the cursor, which may be null, is returned.
            setLoading(false);
        } catch (Exception e) {
            Log.e("DelayedCursorLoader", getContext().getPackageName(), e);
        }
        return cursor;
    }

}
