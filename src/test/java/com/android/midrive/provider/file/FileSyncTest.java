/*
 * Seeds the replacement server with a.txt at the root and b.txt in docs/sub, then checks the file
 * database that queries on path URIs fill. A query with AUTO asks for a refresh, and the test does
 * not expect the rows to be there when it returns. Instead it polls with NOT_DO queries, which
 * only read, until the rows or the service's isSynced flag show that the sync has ended. Other
 * cases cover deep nesting, more refreshes than run at once, a busy server, no network, and folder
 * rows updated through folder/#.
 */
package com.android.midrive.provider.file;

import static com.android.midrive.provider.file.FileReq.ActionRule.AUTO;
import static com.android.midrive.provider.file.FileReq.ActionRule.NOT_DO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.android.midrive.DriveTestCase;
import com.android.midrive.provider.MiDriveProvider;
import com.android.midrive.service.aidl.IFileInfoService;
import com.android.midrive.service.impl.FileInfoService;
import com.xiaomi.drivesdk.MiDriveMaster;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Folder listing sync: a query on a path URI, as FileFragment makes it, sends
 * IFileInfoService.REFRESH to the service, which fills the file database from the server: on
 * first use a sync of the whole tree through changes, afterwards a listing of the folder.
 */
public class FileSyncTest extends DriveTestCase {
    private MiDriveMaster mMaster;
    private FileInfoService mInfo;
    /**
     * Server id of docs, used to create files inside it later.
     */
    private String mDocsId;

    @Before
    public void setUp() throws Exception {
        signIn();
        mMaster = MiDriveMaster.getInstance(RuntimeEnvironment.getApplication());
        mDocsId = mMaster.createFolder(USER_ID, "0", "docs");
        String subId = mMaster.createFolder(USER_ID, mDocsId, "sub");
        mMaster.createFile(USER_ID, localFile("a.txt"), "0", "a.txt", null);
        mMaster.createFile(USER_ID, localFile("b.txt"), subId, "b.txt", null);
        // Cast to the implementation class so that isSynced can be read.
        mInfo = (FileInfoService) serviceManager().getService(IFileInfoService.class);
    }

    @Test
    public void firstQueryOnWifiSyncsWholeTree() throws Exception {
        setNetwork(ConnectivityManager.TYPE_WIFI);
        // On Wi-Fi the first AUTO query of the root syncs the whole tree, so /docs/sub is filled
        // without ever being queried.
        list("/", AUTO);
        waitFor("full sync", () -> list("/docs/sub", NOT_DO).contains("b.txt")
                && mInfo.isSynced(true));
        // Names come sorted, so a.txt precedes docs, and depth 1 lists only direct children.
        assertEquals("[a.txt, docs]", list("/", NOT_DO).toString());
        assertEquals("[sub]", list("/docs", NOT_DO).toString());
    }

    @Test
    public void queryRefreshesFolderFromServer() throws Exception {
        syncAll();
        // Created after the sync, so only a refresh of /docs can list it.
        mMaster.createFile(USER_ID, localFile("c.txt"), mDocsId, "c.txt", null);
        list("/docs", AUTO);
        waitFor("/docs/c.txt listed", () -> list("/docs", NOT_DO).contains("c.txt"));
        // sub is still listed beside the new file, so the refresh kept the existing children.
        assertEquals("[c.txt, sub]", list("/docs", NOT_DO).toString());
    }

    @Test
    public void firstSyncGivesPathsToFoldersNestedInOneBatch() throws Exception {
        String parent = mDocsId;
        String path = "/docs";
        // Ten levels under docs build the path /docs/l1/.../l10, and each level's path must be
        // known before deep.txt is listed at the bottom.
        for (int i = 1; i <= 10; i++) {
            parent = mMaster.createFolder(USER_ID, parent, "l" + i);
            path += "/l" + i;
        }
        mMaster.createFile(USER_ID, localFile("deep.txt"), parent, "deep.txt", null);
        syncAll();
        assertEquals("[deep.txt]", list(path, NOT_DO).toString());
    }

    @Test
    public void refreshesOfMoreFoldersThanRunAtOnceAllEnd() throws Exception {
        String[] ids = new String[7];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = mMaster.createFolder(USER_ID, "0", "f" + i);
        }
        syncAll();
        // Each of the seven folders gets its AUTO query straight after its new file, so the
        // refreshes pile up, and every one of them must still finish.
        for (int i = 0; i < ids.length; i++) {
            mMaster.createFile(USER_ID, localFile("n.txt"), ids[i], "n.txt", null);
            list("/f" + i, AUTO);
        }
        waitFor("every folder refreshed", () -> {
            for (int i = 0; i < ids.length; i++) {
                if (!list("/f" + i, NOT_DO).contains("n.txt")) {
                    return false;
                }
            }
            return true;
        });
    }

    @Test
    public void serverBusyEndsSyncUnsuccessfulWithoutRows() throws Exception {
        // The server stays busy, so the first sync through changes ends without success.
        mServer.setBusy(60);
        list("/", AUTO);
        // The wait is on the ended changes task row, not on file rows, since no file rows will
        // come.
        waitFor("changes sync ended", () -> changesSyncSuccess() != null);
        assertFalse(changesSyncSuccess());
        assertTrue(list("/", NOT_DO).isEmpty());
        assertFalse(mInfo.isSynced(false));
    }

    @Test
    public void refreshWithoutNetworkKeepsRowsAndReportsError() throws Exception {
        syncAll();
        mMaster.createFile(USER_ID, localFile("c.txt"), mDocsId, "c.txt", null);
        // The refresh of /docs runs with no network and must still broadcast that it ended.
        setNetwork(-1);
        list("/docs", AUTO);
        waitFor("sync end broadcast", () -> syncEnd("/docs") != null);
        // The end broadcast carries the failure as an Exception in the error extra, and the rows
        // from the earlier sync stay.
        assertTrue(syncEnd("/docs").getSerializableExtra("error") instanceof Exception);
        assertEquals("[sub]", list("/docs", NOT_DO).toString());
    }

    /**
     * A folder row given a new or the same path through folder/# stays listed where its path
     * says: a move between top-level paths puts its content at depth 2 of the root.
     */
    @Test
    public void folderRowUpdateKeepsFolderListed() throws Exception {
        syncAll();
        ContentValues values = new ContentValues();
        values.put("parent", "/docs");
        // Writing the same parent path back leaves /docs listing sub.
        mResolver.update(folderUri("/docs"), values, null, null);
        assertEquals("[sub]", list("/docs", NOT_DO).toString());

        values.put("parent", "/papers");
        mResolver.update(folderUri("/docs"), values, null, null);
        // With parent /papers, the folder's children are found at depth 2 below the root.
        assertEquals("[sub]", list("/", 2, NOT_DO).toString());
    }

    /** The folder/# URI of the folder row with the given path. */
    private Uri folderUri(String path) {
        try (Cursor c = mResolver.query(Uri.withAppendedPath(MiDriveProvider.getContentUri(),
                "folder"), new String[] {"fid"}, "parent=?", new String[] {path}, null)) {
            c.moveToFirst();
            // The folder table's fid column supplies the # of folder/#.
            return Uri.withAppendedPath(MiDriveProvider.getContentUri(), "folder/" + c.getInt(0));
        }
    }

    /** Queries the folder as FileFragment does, with the given refresh rule; returns the names. */
    private List<String> list(String path, FileReq.ActionRule refresh) {
        return list(path, 1, refresh);
    }

    /** The names at the given depth below the folder. */
    private List<String> list(String path, int depth, FileReq.ActionRule refresh) {
        List<String> names = new ArrayList<String>();
        // Minimum and maximum depth are both set to depth, and rows are sorted by name.
        try (Cursor c = mResolver.query(FileReq.generateUri(path, depth, depth,
                FileReq.FileType.ALL, -1, null, refresh, true, false), null, null, null, "name")) {
            while (c.moveToNext()) {
                names.add(c.getString(c.getColumnIndexOrThrow("name")));
            }
        }
        return names;
    }

    /** The first listing query starts the sync of the whole tree; waits for its end. */
    private void syncAll() throws Exception {
        list("/", AUTO);
        // Waits for the deepest file and the synced flag, so callers start from the full tree.
        waitFor("sync", () -> list("/docs/sub", NOT_DO).contains("b.txt")
                && mInfo.isSynced(false));
    }

    /** The success flag of the ended sync through changes (file_task type 2), or null. */
    private Boolean changesSyncSuccess() {
        try (Cursor c = mResolver.query(DBTask.getContentUri(), new String[] {"success"},
                "type=2 AND task_time=0", null, null)) {
            // Null until a matching task row exists, which lets callers poll for the end of the
            // sync.
            return c.moveToFirst() ? c.getInt(0) != 0 : null;
        }
    }

    /** The DB_SYNC broadcast with state 1 (end) for the folder, or null. */
    private Intent syncEnd(String path) {
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Only broadcasts whose data URI parses to this folder's path count, so the ends of
            // other folders' refreshes are skipped.
            if ("DB_SYNC".equals(intent.getAction()) && intent.getIntExtra("state", -1) == 1
                    && path.equals(FileReq.parserPath(intent.getData()))) {
                return intent;
            }
        }
        return null;
    }
}
