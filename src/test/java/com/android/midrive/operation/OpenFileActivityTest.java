/*
 * Drives opening a cloud file from FileFragment. The fragment starts OpenFileActivity for a
 * result, and the test builds that activity from the captured intent and waits for it to finish.
 * It then hands the result back to the main activity, which opens the returned path. Setup uploads
 * report.txt to the replacement server and waits until the file database lists it. The cases cover
 * a fresh download, an unchanged or edited local copy known to the local index service, an
 * unfinished download elsewhere, cancelling, and no network.
 */
package com.android.midrive.operation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.TextView;

import com.android.midrive.DriveTestCase;
import com.android.midrive.R;
import com.android.midrive.activity.MiDriveActivity;
import com.android.midrive.fragment.FileFragment;
import com.android.midrive.model.FileInfo;
import com.android.midrive.provider.file.FileReq;
import com.android.midrive.provider.transport.TransProvider;
import com.android.midrive.service.aidl.ILocalIndexService;
import com.xiaomi.drivesdk.MiDriveMaster;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * Opening a cloud file from the file list: FileFragment starts OpenFileActivity for the file and
 * opens the local path it hands back.
 */
public class OpenFileActivityTest extends DriveTestCase {
    private static final String REMOTE = "/report.txt";
    /**
     * The server copy's bytes. The tests below treat a local copy with these bytes as unchanged.
     */
    private static final byte[] CONTENT = "report body".getBytes();

    private MiDriveActivity mMain;

    @Before
    public void setUp() throws Exception {
        signIn();
        setNetwork(ConnectivityManager.TYPE_WIFI);
        serviceManager();
        // Uploaded into the folder with id "0", the root, as report.txt, which matches REMOTE.
        MiDriveMaster.getInstance(mContext).createFile(USER_ID, localFile("report.txt", CONTENT),
                "0", "report.txt", null);
        // The list's query starts the sync that puts the server's root into the file database.
        mResolver.query(FileReq.generateUri("/", 1, 1, FileReq.FileType.ALL, -1, null,
                FileReq.ActionRule.AUTO, true, false), null, null, null, null).close();
        // NOT_DO reads the database without starting another refresh, so polling with this URI
        // only watches the sync fill it in.
        Uri file = FileReq.generateAllUri(REMOTE, 0, 0, FileReq.FileType.ALL, -1, null,
                FileReq.ActionRule.NOT_DO, false, false);
        waitFor(REMOTE + " in the database", () -> {
            try (Cursor c = mResolver.query(file, null, null, null, null)) {
                return c.getCount() > 0;
            }
        });
        // The main activity is built only after the file is in the database, so the fragment it
        // places in R.id.container is the file list.
        mMain = Robolectric.buildActivity(MiDriveActivity.class).setup().get();
        // As on a device, starting an intent that no installed app resolves throws.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    @Test
    public void openDownloadsFileAndViewsIt() throws Exception {
        // An installed text viewer.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // The filter matches file: URIs of type text/plain, so this viewer is the only activity
        // that resolves the view intent.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("file");
        filter.addDataType("text/plain");
        ComponentName viewer = new ComponentName("org.viewer", "org.viewer.View");
        shadowOf(mContext.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(mContext.getPackageManager()).addIntentFilterForActivity(viewer, filter);

        OpenFileActivity open = openFromList();
        // The activity finishes once the download is done and its result is set, and the progress
        // dialog it showed is still the latest dialog.
        waitFor("open finished", open::isFinishing);
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("report.txt", shadowOf(progress).getTitle().toString());
        // On Wi-Fi the progress message is downloading_in_wifi.
        assertEquals(mContext.getString(R.string.downloading_in_wifi),
                ((TextView) progress.findViewById(R.id.message)).getText().toString());
        // The main activity starts the viewer only after the result has been handed back.
        handBack(open);

        Intent view = shadowOf(mMain).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The viewed file holds the server's bytes, so the path handed back is the downloaded
        // file.
        assertArrayEquals(CONTENT, Files.readAllBytes(new File(view.getData().getPath()).toPath()));
    }

    @Test
    public void unchangedLocalCopyOpensWithoutDownloadAndNoViewerToasts() throws Exception {
        // A local copy of the file, indexed as a finished download indexes it.
        File copy = localFile("copy.txt", CONTENT);
        // Indexing maps the local path to REMOTE, so opening the file finds this copy.
        index().addToIndex(copy.getPath(), REMOTE);

        OpenFileActivity open = openFromList();
        waitFor("open finished", open::isFinishing);
        // The result points at the indexed copy, not at a newly downloaded file.
        assertEquals(copy.getPath(),
                shadowOf(open).getResultIntent().getStringExtra("extra_dest_path"));
        handBack(open);

        // No viewer is registered in this test and checkActivities is on, so starting the view
        // fails and the main activity shows this toast instead.
        assertEquals(mContext.getString(R.string.no_app_found_to_open_file),
                ShadowToast.getTextOfLatestToast());
        // No transfer row at all shows that nothing was queued for download.
        assertEquals(0, transRows(null));
    }

    @Test
    public void changedLocalCopyOffersUpload() throws Exception {
        File copy = localFile("copy.txt", "edited here".getBytes());
        index().addToIndex(copy.getPath(), REMOTE);

        OpenFileActivity open = openFromList();
        // A copy whose content differs from the server's makes the activity ask the user first.
        waitFor("conflict dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mContext.getString(R.string.open_changed_file_title),
                shadowOf(dialog).getTitle().toString());
        // In this dialog, the neutral button is the one that uploads the copy.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor("open finished", open::isFinishing);

        // Exactly one row must go from the copy's path to REMOTE.
        assertEquals(1, transRows("type=0 AND _from='" + copy.getPath() + "' AND _to='" + REMOTE
                + "'"));
    }

    @Test
    public void openRunsAnUnfinishedDownloadOfTheFile() throws Exception {
        File elsewhere = pausedDownload("report.txt");
        OpenFileActivity open = openFromList();
        waitFor("open finished", open::isFinishing);
        // The result is the paused task's local path in the other folder, and the provider still
        // has a single row, so no second download was queued.
        assertEquals(elsewhere.getPath(),
                shadowOf(open).getResultIntent().getStringExtra("extra_dest_path"));
        assertEquals(1, transRows(null));
    }

    @Test
    public void cancelDropsTheUnfinishedDownloadOfTheFile() throws Exception {
        pausedDownload("report.txt");
        openFromList();
        waitFor("progress dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE)
                .performClick();
        // Cancelling the progress dialog removes the existing task, so the provider ends up with
        // no rows.
        waitFor("task dropped", () -> transRows(null) == 0);
    }

    /** A download of the file queued earlier into another folder and paused there. */
    private File pausedDownload(String name) throws Exception {
        // The network is off while queuing, so the task cannot start before it is paused. It is
        // back on for the open, which would otherwise end at the no-network toast.
        setNetwork(-1);
        TransportHelper helper = new TransportHelper(mResolver);
        File local = new File(mTemp.newFolder("elsewhere"), name);
        helper.setState(helper.transport(ACCOUNT_NAME, REMOTE, local.getPath(), false, -1, -1,
                null), 2, null, null);
        waitFor("download paused", () -> transRows("state=2") == 1);
        setNetwork(ConnectivityManager.TYPE_WIFI);
        return local;
    }

    @Test
    public void openWithoutNetworkToastsAndFinishes() throws Exception {
        setNetwork(-1);
        OpenFileActivity open = openFromList();
        // With no network the activity has already finished during setup, so no wait is needed.
        assertTrue(open.isFinishing());
        assertEquals(mContext.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
    }

    /** Clicks the cloud file in the list's fragment and starts the activity it asks for. */
    private OpenFileActivity openFromList() {
        FileFragment list = (FileFragment) mMain.getFragmentManager()
                .findFragmentById(R.id.container);
        // A FileInfo with only a name and a path stands for the tapped row.
        FileInfo info = new FileInfo();
        info.fileName = "report.txt";
        info.filePath = REMOTE;
        list.doClickFile(info);
        // The shadow records the intent started for a result instead of launching an activity.
        Intent intent = shadowOf(mMain).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(OpenFileActivity.class, intent).setup().get();
    }

    /** Hands OpenFileActivity's result back to the file list, as Android does. */
    private void handBack(OpenFileActivity open) {
        ShadowActivity shadow = shadowOf(open);
        // Passing the original intent lets the shadow find the matching request, so the main
        // activity's onActivityResult receives this result.
        shadowOf(mMain).receiveResult(open.getIntent(), shadow.getResultCode(),
                shadow.getResultIntent());
    }

    private ILocalIndexService index() throws Exception {
        return serviceManager().getService(ILocalIndexService.class);
    }

    private int transRows(String selection) {
        // A null selection counts every transfer row.
        try (Cursor c = mResolver.query(TransProvider.getContentUri(), null, selection, null,
                null)) {
            return c.getCount();
        }
    }
}
