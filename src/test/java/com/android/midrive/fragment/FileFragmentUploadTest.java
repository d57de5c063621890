/*
 * Covers the file list's upload of picked local files, its transfer bar and its account menu
 * items. setUp signs in, switches to Wi-Fi, creates an empty docs/ on the server, starts the
 * activity and waits for the single root row. The upload test follows one file from the multi-pick
 * through the options menu's confirm item and the transfer bar to the server. menuItem rebuilds
 * the options menu on each call, so the polled checks see its current state.
 */
package com.android.midrive.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.android.midrive.BroadcastTypeShadow;
import com.android.midrive.DescendantNotifyShadow;
import com.android.midrive.DriveTestCase;
import com.android.midrive.IConstants;
import com.android.midrive.R;
import com.android.midrive.UiProcessShadow;
import com.android.midrive.activity.MiDriveActivity;
import com.android.midrive.operation.TransportHelper;
import com.xiaomi.drivesdk.MiDriveMaster;
import com.xiaomi.drivesdk.data.MetaData;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * The file list's upload of picked local files and its account menu items, for a signed-in
 * account whose server holds docs/.
 */
@Config(shadows = {UiProcessShadow.class, BroadcastTypeShadow.class,
        DescendantNotifyShadow.class})
public class FileFragmentUploadTest extends DriveTestCase {
    private MiDriveMaster mMaster;
    private MiDriveActivity mActivity;
    // Id that createFolder returned for docs, the folder the upload targets.
    private String mDocsId;

    @Before
    public void setUp() throws Exception {
        signIn();
        // Uploads wait for Wi-Fi by default.
        setNetwork(ConnectivityManager.TYPE_WIFI);
        mMaster = MiDriveMaster.getInstance(mContext);
        mDocsId = mMaster.createFolder(USER_ID, "0", "docs");
        mActivity = Robolectric.buildActivity(MiDriveActivity.class).setup().get();
        ListView list = (ListView) mActivity.findViewById(android.R.id.list);
        // The root holds only docs, so one row means the first listing has arrived.
        waitFor("docs listed", () -> list.getChildCount() == 1);
    }

    @Test
    public void uploadPickedFileIntoCurrentFolder() throws Exception {
        File local = new File(mTemp.newFolder(), "up.txt");
        Files.write(local.toPath(), "uploaded".getBytes("UTF-8"));
        ListView list = (ListView) mActivity.findViewById(android.R.id.list);
        // Tapping the first row, docs, opens it; docs is empty, so zero rows means its listing has
        // arrived.
        list.performItemClick(list.getChildAt(0), 0, 0);
        waitFor("docs opened", () -> list.getChildCount() == 0);

        // The upload button starts a multiple pick, and its result brings back the chosen file
        // URIs in EXTRA_STREAM.
        mActivity.findViewById(R.id.btn_upload).performClick();
        Intent pick = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals("miui.intent.action.PICK_MULTIPLE", pick.getAction());
        ArrayList<Uri> picked = new ArrayList<Uri>();
        picked.add(Uri.fromFile(local));
        shadowOf(mActivity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra(Intent.EXTRA_STREAM, picked));

        // After the pick, the confirm item is titled as an upload, and clicking it queues the
        // upload into the open folder.
        MenuItem confirm = menuItem(R.id.paste_confirm);
        assertTrue(confirm.isVisible());
        assertEquals(mActivity.getString(R.string.operation_upload), confirm.getTitle());
        shadowOf(mActivity).clickMenuItem(R.id.paste_confirm);
        // The bar counts the transfer from its queuing until it is done.
        TextView bar = (TextView) mActivity.findViewById(R.id.upload_message);
        // The quantity string for one transfer, which is the text the bar must show while it
        // counts this upload.
        String counted = mActivity.getResources()
                .getQuantityString(R.plurals.ui_bar_txt_transport_progress, 1, 1);
        waitFor("transfer bar counts 1", () -> bar.getVisibility() == View.VISIBLE
                && counted.contentEquals(bar.getText()));
        waitFor("up.txt on the server", () -> uploaded(mDocsId, "up.txt"));
        // The bar is hidden again once the transfer is done.
        waitFor("transfer bar hidden", () -> bar.getVisibility() == View.GONE);
    }

    @Test
    public void tapOnTransferBarAsItsCountArrivesShowsTransferTab() throws Exception {
        // Without a network the queued upload waits, so the bar keeps counting it.
        setNetwork(-1);
        // Queues a transfer straight through TransportHelper on the test's resolver, without going
        // through the file list.
        new TransportHelper(mResolver).transport(ACCOUNT_NAME,
                localFile("a.bin").getPath(), "/a.bin", true, -1, -1, null);
        TextView bar = (TextView) mActivity.findViewById(R.id.upload_message);
        waitFor("transfer bar shown", () -> bar.getVisibility() == View.VISIBLE);
        FileFragment files = (FileFragment) mActivity.getFragmentManager()
                .findFragmentById(R.id.container);
        // The fragment's loader that supplies the transfer count, so that a result can be handed
        // to the fragment directly.
        Loader<Cursor> count = files.getLoaderManager()
                .getLoader(IConstants.LOADER_ID_TRANSPORT_FILE_COUNT);

        // The tap's switch and a count result are both queued before the main looper runs.
        bar.performClick();
        // The count result is a cursor with no rows. Even so, the tap queued before it must still
        // switch the container to the transfer tab once the looper runs.
        files.onLoadFinished(count, new MatrixCursor(new String[] {"count(*)"}));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mActivity.getFragmentManager().findFragmentById(R.id.container)
                instanceof TransTabFragment);
    }

    @Test
    public void menuShowsServersQuotaAndVip() throws Exception {
        // The membership name is whatever the server reports for the account.
        String vip = mActivity.getString(R.string.vip_info,
                mMaster.getVipInfo(USER_ID).vipName);
        // The server's 5 GB, all free (docs/ is empty).
        String quota = mActivity.getString(R.string.quota_info, "5.0 GB", "5.0 GB");
        // The menu items are filled asynchronously, so the test polls until both titles match.
        waitFor("quota and VIP in the menu", () -> shows(R.id.vip_info, vip)
                && shows(R.id.quota_info, quota));
    }

    /** Whether the options menu shows the item with that title. */
    private boolean shows(int id, String title) {
        MenuItem item = menuItem(id);
        // contentEquals is used because the title is a CharSequence, which need not be a String.
        return item.isVisible() && title.contentEquals(item.getTitle());
    }

    /** The options menu's item as the activity builds and prepares the menu now. */
    private MenuItem menuItem(int id) {
        // Idles and rebuilds the menu on each call, so that every poll sees the state as it is
        // now.
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = new RoboMenu(mActivity);
        mActivity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        mActivity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu.findItem(id);
    }

    /** Whether the folder on the server holds a file of that name with its full content. */
    private boolean uploaded(String folderId, String name) throws Exception {
        for (MetaData m : mMaster.getChildren(USER_ID, folderId)) {
            if (name.equals(m.name)) {
                // The size must equal the 8 bytes of "uploaded", so a file that is only partly
                // uploaded does not count.
                return m.size == "uploaded".length();
            }
        }
        return false;
    }
}
