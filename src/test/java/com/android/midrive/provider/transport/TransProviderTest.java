/*
 * Checks the transfer queue's content provider directly through the resolver. Each test starts
 * from the one upload row that setUp queues, and then does one of three things: it queries that
 * row through a no-path URI with an empty state filter, it moves the row to the top after taking
 * it out of the waiting state, or it deletes it with a batch on the account URI. Every assertion
 * reads mRow back after the provider call.
 */
package com.android.midrive.provider.transport;

import static org.junit.Assert.assertEquals;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.android.midrive.DriveTestCase;
import com.android.midrive.operation.TransportHelper;
import com.android.midrive.provider.MiDriveProvider;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;

/**
 * The transfer queue's rows as the trans provider keeps them, with the service not started: the
 * queue's filters, its ordering and batches of its operations.
 */
public class TransProviderTest extends DriveTestCase {
    /**
     * URI of the single upload row setUp queues; the counts of 1 and 0 below assume it is the only
     * row for ACCOUNT_NAME.
     */
    private Uri mRow;

    @Before
    public void setUp() throws Exception {
        signIn();
        mRow = new TransportHelper(mResolver).transport(ACCOUNT_NAME,
                localFile("up.txt").getPath(), "/up.txt", true, -1, -1, null);
    }

    @Test
    public void emptyStateFilterAppliesNoFilter() {
        // The empty state array is the case under test: a count of 1 shows the queued row still
        // comes back instead of being filtered out.
        Uri uri = TransReq.generateNoPathUri(ACCOUNT_NAME, -1, 0, new int[0], null, null);
        try (Cursor c = mResolver.query(uri, null, null, null, null)) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void setTopWithNoWaitingTaskTakesFirstOrder() {
        ContentValues values = new ContentValues();
        // State 2 takes the row out of the waiting state, so callSetTop finds no waiting task to
        // order against and the row's _order is expected to become 1.
        values.put("state", 2);
        mResolver.update(mRow, values, null, null);
        TransProvider.callSetTop(mResolver, (int) ContentUris.parseId(mRow));
        try (Cursor c = mResolver.query(mRow, new String[] {"_order"}, null, null, null)) {
            c.moveToFirst();
            assertEquals(1, c.getInt(0));
        }
    }

    @Test
    public void batchOfPathOperationIsApplied() throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ops.add(ContentProviderOperation.newDelete(TransReq.generateAccountUri(ACCOUNT_NAME))
                .build());
        ContentProviderResult[] results = mResolver.applyBatch(MiDriveProvider.getAuthority(),
                ops);
        // count is the number of rows the delete removed; 1 means only setUp's row matched the
        // account URI, and the query after it confirms the row is gone.
        assertEquals(Integer.valueOf(1), results[0].count);
        try (Cursor c = mResolver.query(mRow, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }
}
