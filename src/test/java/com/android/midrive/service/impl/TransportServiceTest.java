/*
 * Queues uploads and downloads through TransportHelper and checks that TransportService moves each
 * row through the states named by the constants below. A row ends in DONE with the bytes on the
 * server or on disk, or in PAUSED, FAILED or deleted. setUp turns on Wi-Fi, lists MiDriveService
 * as running and moves the clock past the first second before any task is queued. Network changes,
 * setState calls and a busy server steer the tasks, and waitForState polls the provider row until
 * the expected state appears. Server content is checked with separate SDK calls, so the check does
 * not rely on the transfer's own code.
 */
package com.android.midrive.service.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.android.midrive.DriveTestCase;
import com.android.midrive.operation.TransportHelper;
import com.android.midrive.provider.file.FileReq;
import com.android.midrive.provider.transport.TransItem;
import com.android.midrive.service.MiDriveService;
import com.xiaomi.drivesdk.MiDriveMaster;
import com.xiaomi.drivesdk.data.MetaData;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Random;

/**
 * Transfers queued through the trans provider the way the app's TransportHelper does, carried out
 * by TransportService's prepare and execute threads against the replacement server.
 *
 * <p>Each queue queries the provider at most once a second of Robolectric's clock, which pump()
 * moves on by 100 ms.
 */
public class TransportServiceTest extends DriveTestCase {
    /**
     * NO_NETWORK is passed to setNetwork for a state with no connection; the others are the row
     * states the tests set through setState and read through TransItem.getState.
     */
    private static final int NO_NETWORK = -1;
    private static final int WAITING = 0;
    private static final int PAUSED = 2;
    private static final int FAILED = 3;
    private static final int DONE = 4;
    private static final int DELETED = 5;

    private TransportHelper mHelper;
    private MiDriveMaster mMaster;

    @Before
    public void setUp() throws Exception {
        signIn();
        setNetwork(ConnectivityManager.TYPE_WIFI);
        // Done before serviceManager(), so MiDriveService is already listed as running when the
        // services start.
        markServiceRunning();
        serviceManager();
        // Past the queues' first second, as a service that has been running a while.
        idle(1000);
        mHelper = new TransportHelper(mResolver);
        mMaster = MiDriveMaster.getInstance(mContext);
    }

    @Test
    public void uploadPutsLocalFileOnServer() throws Exception {
        // 300 KB of seeded random data; once the row is DONE, its size is checked against both the
        // row's total size and its current size.
        byte[] data = randomBytes(300 * 1024);

        Uri row = upload("up.bin", data);
        TransItem item = waitForState(row, DONE);

        assertEquals(data.length, item.getTotalSize());
        assertEquals(data.length, item.getCurSize());
        assertArrayEquals(data, serverContent("up.bin"));
    }

    @Test
    public void downloadWritesCloudFileToDisk() throws Exception {
        byte[] data = randomBytes(200 * 1024);
        // The cloud file is created directly through the SDK, so the app's database does not list
        // it until browseRoot has listed the root.
        mMaster.createFile(USER_ID, localFile("src.bin", data), "0", "down.bin", null);
        browseRoot("down.bin");
        File target = new File(mTemp.newFolder(), "down.bin");

        Uri row = mHelper.transport(ACCOUNT_NAME, "/down.bin", target.getPath(), false, -1, -1,
                null);
        TransItem item = waitForState(row, DONE);

        assertEquals(data.length, item.getTotalSize());
        assertEquals(data.length, item.getCurSize());
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void pausedUploadWaitsUntilResumed() throws Exception {
        // Paused while it waits for a network, before any thread has it.
        setNetwork(NO_NETWORK);
        byte[] data = randomBytes(100 * 1024);
        Uri row = upload("paused.bin", data);
        mHelper.setState(row, PAUSED, null, null);
        waitForState(row, PAUSED);
        assertNull(serverFile("paused.bin"));

        setNetwork(ConnectivityManager.TYPE_WIFI);
        // Resuming means setting the row back to WAITING once the network has returned; the task
        // then runs to DONE.
        mHelper.setState(row, WAITING, null, null);
        waitForState(row, DONE);
        assertArrayEquals(data, serverContent("paused.bin"));
    }

    @Test
    public void failedUploadSucceedsWhenRetried() throws Exception {
        byte[] data = randomBytes(100 * 1024);
        // With the server made busy, the first attempt ends in FAILED; after clearBusy, the row
        // only runs again once it is set back to WAITING.
        mServer.setBusy(1);
        Uri row = upload("retry.bin", data);
        waitForState(row, FAILED);

        mServer.clearBusy();
        mHelper.setState(row, WAITING, null, null);
        waitForState(row, DONE);
        assertArrayEquals(data, serverContent("retry.bin"));
    }

    @Test
    public void deletedTaskLeavesTheProvider() throws Exception {
        setNetwork(NO_NETWORK);
        Uri row = upload("deleted.bin", randomBytes(1024));
        mHelper.setState(row, DELETED, null, null);
        // A DELETED row is removed from the provider rather than kept in that state.
        waitFor("row " + row + " deleted", () -> query(row) == null);

        changeNetwork(ConnectivityManager.TYPE_WIFI);
        // The network comes back and more than a second of clock passes, enough for a queue to
        // query again, yet the server must still have no file.
        idle(1200);
        assertNull(serverFile("deleted.bin"));
    }

    @Test
    public void wifiOnlyTaskWaitsOnMobileAndGoesOnWifi() throws Exception {
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        byte[] data = randomBytes(100 * 1024);
        Uri row = upload("wifi.bin", data);

        // Two pumps, or 200 ms of clock, on mobile; the row must still be WAITING and nothing may
        // have been uploaded.
        idle(200);
        assertEquals(WAITING, query(row).getState());
        assertNull(serverFile("wifi.bin"));

        changeNetwork(ConnectivityManager.TYPE_WIFI);
        waitForState(row, DONE);
        assertArrayEquals(data, serverContent("wifi.bin"));
    }

    @Test
    public void uploadOfMissingLocalFileFails() throws Exception {
        // No file is ever written at this path.
        File missing = new File(mTemp.getRoot(), "missing.bin");

        Uri row = mHelper.transport(ACCOUNT_NAME, missing.getPath(), "/missing.bin", true, -1,
                -1, null);

        waitForState(row, FAILED);
        assertNull(serverFile("missing.bin"));
    }

    /** Queues an upload of a new local file to the root, as OperationHelper.doAddUploadTask does. */
    private Uri upload(String name, byte[] data) throws Exception {
        return mHelper.transport(ACCOUNT_NAME, localFile(name, data).getPath(), "/" + name, true,
                -1, -1, null);
    }

    /** Switches the network and broadcasts the change, which NetChangeReceiver hands on. */
    private void changeNetwork(int type) throws Exception {
        setNetwork(type);
        mContext.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // pump() moves the clock on by 100 ms after the broadcast is sent.
        pump();
    }

    /** Lists MiDriveService among the running services, as a bound service is on a device. */
    private void markServiceRunning() {
        ActivityManager am = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(mContext, MiDriveService.class);
        shadowOf(am).setServices(Collections.singletonList(info));
    }

    /** Opens the root folder as the file list does, until the listing holds name. */
    private void browseRoot(String name) throws Exception {
        Uri uri = FileReq.generateUri("/", 1, 1, FileReq.FileType.ALL, -1, null,
                FileReq.ActionRule.FORCE, true, false);
        mResolver.query(uri, null, null, null, null).close();
        Uri file = FileReq.generateAllUri("/" + name, 0, 0, FileReq.FileType.ALL, -1, null,
                FileReq.ActionRule.NOT_DO, false, false);
        waitFor(name + " listed", () -> {
            try (Cursor c = mResolver.query(file, null, null, null, null)) {
                return c.getCount() > 0;
            }
        });
    }

    /** Pumps for the given time of Robolectric's clock, giving the service's threads a moment. */
    private void idle(long millis) throws Exception {
        // One pump per 100 ms of clock: idle(1000) pumps ten times, with a real 10 ms sleep after
        // each so the service threads get to run.
        for (long t = 0; t < millis; t += 100) {
            pump();
            Thread.sleep(10);
        }
    }

    private static byte[] randomBytes(int size) {
        byte[] data = new byte[size];
        // Seeded with the size, so a given size always yields the same bytes and a failure can be
        // reproduced.
        new Random(size).nextBytes(data);
        return data;
    }

    private TransItem query(Uri row) {
        try (Cursor c = mResolver.query(row, null, null, null, null)) {
            // Null once the row is gone, which is what deletedTaskLeavesTheProvider waits for.
            return c.moveToFirst() ? new TransItem(c) : null;
        }
    }

    private TransItem waitForState(Uri row, int state) throws Exception {
        waitFor("row " + row + " in state " + state, () -> {
            TransItem item = query(row);
            return item != null && item.getState() == state;
        });
        // The row is queried again after the wait, so the returned item may already show a later
        // update.
        return query(row);
    }

    private MetaData serverFile(String name) throws Exception {
        // Searches only the children of folder "0", the parent the tests create root files under.
        for (MetaData md : mMaster.getChildren(USER_ID, "0")) {
            if (name.equals(md.name)) {
                return md;
            }
        }
        return null;
    }

    /** The content of a root file on the server, fetched with separate SDK calls. */
    private byte[] serverContent(String name) throws Exception {
        MetaData found = serverFile(name);
        assertNotNull(name + " on the server", found);
        File target = new File(mTemp.newFolder(), name);
        // Downloading into a fresh folder keeps this copy apart from any file the transfer itself
        // wrote.
        mMaster.downloadFile(USER_ID, found.id, target, null);
        return Files.readAllBytes(target.toPath());
    }
}
