/*
 * Checks DownloadActivity when it is started with the intent that getOperationIntent builds. It
 * must queue one download row per remote path into the destination folder and return how many
 * tasks it counted. With no network the rows stay in the provider, so the test can read them back.
 * A second run over the same paths adds nothing, and rescheduling a paused immediate download
 * keeps its priority at 0.
 */
package com.android.midrive.operation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.android.midrive.DriveTestCase;
import com.android.midrive.provider.transport.TransItem;
import com.android.midrive.provider.transport.TransProvider;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/** An outside caller queuing downloads through DownloadActivity's explicit intent. */
public class DownloadActivityTest extends DriveTestCase {
    /**
     * The remote paths, in the same order as their rows when those are sorted by _from.
     */
    private ArrayList<String> mPaths =
            new ArrayList<String>(Arrays.asList("/a.txt", "/docs/b.txt"));
    private File mDest;

    @Before
    public void setUp() throws Exception {
        signIn();
        // No network, so the queued rows stay waiting while the test looks at them.
        setNetwork(-1);
        serviceManager();
        mDest = mTemp.newFolder("dest");
    }

    @Test
    public void queuesNewDownloadsAndReschedulesKnownOnes() throws Exception {
        // The first run adds both rows. The second finds both already queued and reports 0, and
        // only two rows exist afterwards.
        assertEquals(2, run());
        assertEquals(0, run());

        try (Cursor c = mContext.getContentResolver().query(TransProvider.getContentUri(), null,
                null, null, "_from")) {
            assertEquals(2, c.getCount());
            for (String path : mPaths) {
                c.moveToNext();
                TransItem item = new TransItem(c);
                assertEquals(1, item.getType());
                assertEquals(path, item.getRemote());
                // The local path is the destination folder plus the remote file's name, so
                // /docs/b.txt lands as dest/b.txt, not in a docs subfolder.
                assertEquals(new File(mDest, new File(path).getName()).getPath(), item.getLocal());
            }
        }
    }

    @Test
    public void rescheduleKeepsAnImmediateTaskImmediate() throws Exception {
        // A paused immediate (priority 0) download of one of the paths.
        TransportHelper helper = new TransportHelper(mResolver);
        // The row is created directly with priority 0 before any run, so run() meets a.txt as a
        // path it already knows.
        Uri row = helper.transport(ACCOUNT_NAME, "/a.txt", new File(mDest, "a.txt").getPath(),
                false, -1, 0, null);
        helper.setState(row, 2, null, null);
        waitFor("download paused", () -> {
            try (Cursor c = mResolver.query(row, null, "state=2", null, null)) {
                return c.getCount() == 1;
            }
        });
        // One task is counted, from the paused row being rescheduled, and its priority must still
        // be 0.
        assertEquals(1, run());
        try (Cursor c = mResolver.query(row, null, null, null, null)) {
            c.moveToFirst();
            assertEquals(0, new TransItem(c).getInt("priority"));
        }
    }

    /** Starts the activity as an outside caller does and returns extra_task_count. */
    private int run() throws Exception {
        Intent intent = DownloadActivity.getOperationIntent(mContext, mPaths, mDest.getPath(),
                10, null);
        DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class, intent)
                .setup().get();
        // The activity finishes by itself once it has queued the rows, and its result is read only
        // after that.
        waitFor("download activity finished", () -> activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // -1 marks a result intent that lacks the count extra.
        return shadowOf(activity).getResultIntent().getIntExtra("extra_task_count", -1);
    }
}
