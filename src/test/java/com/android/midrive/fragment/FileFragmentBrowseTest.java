/*
 * Covers navigation through the file list. setUp signs in, builds the tree on the server, brings
 * the provider's process up, starts the activity and waits until the root shows docs and a.txt.
 * The tests then open folders, press back, click path bar entries or refresh. Each step is
 * followed by waitForList, because the list fills asynchronously from the provider. setUp assigns
 * mActivity and mList, which the open and waitForList helpers of FileListTestCase rely on.
 */
package com.android.midrive.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.midrive.BroadcastTypeShadow;
import com.android.midrive.R;
import com.android.midrive.UiProcessShadow;
import com.android.midrive.activity.MiDriveActivity;
import com.xiaomi.drivesdk.MiDriveMaster;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Browsing the file list of a signed-in account: the server holds docs/ (with sub/ empty and
 * b.txt) and a.txt.
 */
@Config(shadows = {UiProcessShadow.class, BroadcastTypeShadow.class})
public class FileFragmentBrowseTest extends FileListTestCase {
    private MiDriveMaster mMaster;

    @Before
    public void setUp() throws Exception {
        signIn();
        mMaster = MiDriveMaster.getInstance(RuntimeEnvironment.getApplication());
        // createFolder returns the new folder's id, which the next two calls use as the parent.
        String docsId = mMaster.createFolder(USER_ID, "0", "docs");
        mMaster.createFolder(USER_ID, docsId, "sub");
        mMaster.createFile(USER_ID, localFile("b.txt"), docsId, "b.txt", null);
        mMaster.createFile(USER_ID, localFile("a.txt"), "0", "a.txt", null);
        // The provider's process is up before the screen queries it, as on a device.
        RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient("com.android.midrive.provider").close();
        mActivity = Robolectric.buildActivity(MiDriveActivity.class).setup().get();
        mList = (ListView) mActivity.findViewById(android.R.id.list);
        waitForList("docs", "a.txt");
    }

    @Test
    public void openFolderThenBackGoesUp() throws Exception {
        open("docs");
        waitForList("sub", "b.txt");
        // From docs, back goes up one level to the root listing.
        mActivity.onBackPressed();
        waitForList("docs", "a.txt");
    }

    @Test
    public void pathBarShowsRootOnceAndGoesToAncestors() throws Exception {
        TextView root = (TextView) mActivity.findViewById(R.id.first_path);
        ViewGroup items = (ViewGroup) mActivity.findViewById(R.id.scroll_container);
        assertEquals("Drive", root.getText().toString());
        // At the root the path bar has only its root label and no folder entries.
        assertEquals(0, items.getChildCount());
        open("docs");
        waitForList("sub", "b.txt");
        open("sub");
        waitForList();
        // Drive > docs > sub
        assertEquals("Drive", root.getText().toString());
        // The bar holds one entry per folder below the root, in path order.
        assertEquals(2, items.getChildCount());
        assertEquals("docs", ((TextView) items.getChildAt(0)).getText().toString());
        assertEquals("sub", ((TextView) items.getChildAt(1)).getText().toString());
        // Clicking the first entry jumps straight back to docs from sub; clicking the root label
        // then returns to the root listing.
        items.getChildAt(0).performClick();
        waitForList("sub", "b.txt");
        root.performClick();
        waitForList("docs", "a.txt");
    }

    @Test
    public void refreshShowsNewServerFile() throws Exception {
        // Without this wait, the service's own read of the change feed could bring c.txt in by
        // itself, and the test would not show that the refresh did it.
        waitForChangesRead();
        mMaster.createFile(USER_ID, localFile("c.txt"), "0", "c.txt", null);
        // The refresh item is clicked directly on the activity's menu.
        shadowOf(mActivity).clickMenuItem(R.id.refresh);
        waitForList("docs", "a.txt", "c.txt");
    }

    @Test
    public void emptyFolderShowsEmptyView() throws Exception {
        open("docs");
        waitForList("sub", "b.txt");
        open("sub");
        waitForList();
        // The empty view appears only once the listing of the empty folder has arrived, which
        // waitForList has already ensured.
        View empty = mActivity.findViewById(R.id.empty_view);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(mActivity.getString(R.string.upload_file_to_midrive),
                ((TextView) empty.findViewById(R.id.empty_message)).getText().toString());
    }

    /**
     * Waits until the service has read the server's change feed after its last folder refresh,
     * so that from then on only a refresh fetches anything: the sync's own task rows in the
     * provider (type 1 a folder refresh, type 2 a read of the change feed; update_time is set
     * when one ends).
     */
    private void waitForChangesRead() throws Exception {
        Uri tasks = Uri.parse("content://com.android.midrive.provider/task");
        // Polled until it returns true: any task row with a nonzero task_time makes this attempt
        // fail, and the poll tries again.
        waitFor("change feed read", () -> {
            long refreshed = 0;
            long changesRead = 0;
            try (Cursor c = mActivity.getContentResolver().query(tasks,
                    new String[] {"type", "update_time", "task_time"}, null, null, null)) {
                while (c.moveToNext()) {
                    // A nonzero task_time on any row means the sync still has work, so the state
                    // is not settled yet.
                    if (c.getLong(2) != 0) {
                        return false;
                    }
                    if (c.getInt(0) == 1) {
                        refreshed = Math.max(refreshed, c.getLong(1));
                    } else if (c.getInt(0) == 2) {
                        changesRead = Math.max(changesRead, c.getLong(1));
                    }
                }
            }
            // For example, a refresh that ended at 100 and a feed read that ended at 120 give 120
            // > 100, which is settled. A feed read at 90 gives false and the poll waits. With no
            // task rows the result is 0 > 0, which is false.
            return changesRead > refreshed;
        });
    }
}
