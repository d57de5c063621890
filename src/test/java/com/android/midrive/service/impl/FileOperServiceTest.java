/*
 * Drives IFileOperService's mkdirs, rename, copy, move and delete, and checks each outcome in
 * three places. These are the folder tree read back through MiDriveMaster, the app's file database
 * read through row(), and the Result handed to the callback. setUp creates /docs/a.txt and /box on
 * the server, then waits until a sync has put /docs/a.txt into the database, so every test starts
 * with both sides in step. run() supplies the callback and makes the call from its own thread.
 * idOf and row turn a name or a path into an id, so server ids and database ids can be compared
 * directly.
 */
package com.android.midrive.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;

import com.android.midrive.DriveTestCase;
import com.android.midrive.api.MiException;
import com.android.midrive.provider.file.FileReq;
import com.android.midrive.service.aidl.ICallback;
import com.android.midrive.service.aidl.IFileOperService;
import com.android.midrive.service.aidl.Result;
import com.xiaomi.drivesdk.MiDriveMaster;
import com.xiaomi.drivesdk.data.MetaData;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

/**
 * File operations through the IFileOperService binder, as OperationHelper calls them: each must
 * reach the server, the app's file database and the caller's ICallback.
 */
public class FileOperServiceTest extends DriveTestCase {
    private MiDriveMaster mMaster;
    private IFileOperService mOper;
    /**
     * Server ids created in setUp; assertions compare them with ids found afterwards, so a rename
     * or move is seen to keep the same id.
     */
    private String mDocsId;
    private String mBoxId;
    private String mFileId;

    /** Records the Result that FileOperService hands to done(). */
    private static class Recorder extends ICallback.Stub {
        /**
         * Written by whichever thread calls done() and read by await's polling on the test thread,
         * so the write must be visible across threads.
         */
        volatile Result mResult;

        @Override
        public void done(Result result) {
            mResult = result;
        }
    }

    @Before
    public void setUp() throws Exception {
        signIn();
        mMaster = MiDriveMaster.getInstance(RuntimeEnvironment.getApplication());
        mDocsId = mMaster.createFolder(USER_ID, "0", "docs");
        mBoxId = mMaster.createFolder(USER_ID, "0", "box");
        mFileId = mMaster.createFile(USER_ID, localFile("a.txt"), mDocsId, "a.txt", null);
        mOper = serviceManager().getService(IFileOperService.class);
        // The folder listing the app shows starts the sync that fills the file database.
        mResolver.query(FileReq.generateUri("/docs", 1, 1, FileReq.FileType.ALL, -1, null,
                FileReq.ActionRule.AUTO, true, false), null, null, null, null).close();
        // Without this wait, row() lookups and path-based operations could run before the database
        // holds /docs.
        waitFor("/docs/a.txt in the database", () -> row("/docs/a.txt") != null);
    }

    @Test
    public void mkdirsCreatesFolderOnServerAndInDatabase() throws Exception {
        // Both missing levels must be created in one call: new under docs, and deep under new.
        Result result = run(cb -> mOper.mkdirs(ACCOUNT_NAME, "/docs/new/deep", cb));
        assertNull(result.getError());
        String newId = idOf(mMaster.getChildren(USER_ID, mDocsId), "new");
        assertNotNull(newId);
        assertNotNull(idOf(mMaster.getChildren(USER_ID, newId), "deep"));
        // The database row for /docs/new must carry the same id the server gave the new folder.
        assertEquals(newId, row("/docs/new"));
        assertNotNull(row("/docs/new/deep"));
    }

    @Test
    public void renameFolderRenamesOnServerAndMovesRows() throws Exception {
        Result result = run(cb -> mOper.rename(ACCOUNT_NAME, "/docs", "/papers", cb));
        assertNull(result.getError());
        assertEquals(ACCOUNT_NAME, result.getAccount());
        // The folder keeps its id through the rename and only its name changes; its child's row
        // moves under /papers with the same id.
        assertEquals("papers", mMaster.getFolderMetaData(USER_ID, mDocsId).name);
        assertEquals(mDocsId, row("/papers"));
        assertEquals(mFileId, row("/papers/a.txt"));
        assertNull(row("/docs"));
    }

    @Test
    public void copyFolderCopiesTreeOnServerAndInDatabase() throws Exception {
        // Added behind the app's back: the pre-sync of the folder must find it.
        mMaster.createFile(USER_ID, localFile("b.txt"), mDocsId, "b.txt", null);
        Result result = run(cb -> mOper.copy(ACCOUNT_NAME, "/docs", "/box/docs", cb));
        assertNull(result.getError());
        String copyId = idOf(mMaster.getChildren(USER_ID, mBoxId), "docs");
        String fileCopyId = idOf(mMaster.getChildren(USER_ID, copyId), "a.txt");
        assertNotNull(fileCopyId);
        assertEquals(copyId, row("/box/docs"));
        assertEquals(fileCopyId, row("/box/docs/a.txt"));
        assertNotNull(row("/box/docs/b.txt"));
        assertEquals(idOf(mMaster.getChildren(USER_ID, copyId), "b.txt"), row("/box/docs/b.txt"));
        // The source row is still in place with its original id, so the copy left the source
        // untouched.
        assertEquals(mFileId, row("/docs/a.txt"));
    }

    @Test
    public void copyAndMoveOfFolderKeepTheSubtreeUnderTarget() throws Exception {
        // The source path "/x(1)" comes again inside the subfolder's path and holds regex
        // metacharacters.
        String srcId = mMaster.createFolder(USER_ID, "0", "x(1)");
        String subId = mMaster.createFolder(USER_ID, srcId, "x(1)");
        String fileId = mMaster.createFile(USER_ID, localFile("c.txt"), subId, "c.txt", null);
        mResolver.query(FileReq.generateUri("/", 1, 1, FileReq.FileType.ALL, -1, null,
                FileReq.ActionRule.AUTO, true, false), null, null, null, null).close();
        waitFor("/x(1) in the database", () -> row("/x(1)") != null);
        // Three levels are checked after the copy: the copied folder, its inner x(1), and c.txt
        // inside that.
        assertNull(run(cb -> mOper.copy(ACCOUNT_NAME, "/x(1)", "/box/x(1)", cb)).getError());
        String copyId = idOf(mMaster.getChildren(USER_ID, mBoxId), "x(1)");
        String subCopyId = idOf(mMaster.getChildren(USER_ID, copyId), "x(1)");
        assertNotNull(idOf(mMaster.getChildren(USER_ID, subCopyId), "c.txt"));

        // The move runs after the copy, so a copy already sits under /box; c.txt must keep its
        // original id, and the root must no longer list x(1).
        assertNull(run(cb -> mOper.move(ACCOUNT_NAME, "/x(1)", "/docs/x(1)", cb)).getError());
        String movedId = idOf(mMaster.getChildren(USER_ID, mDocsId), "x(1)");
        String subMovedId = idOf(mMaster.getChildren(USER_ID, movedId), "x(1)");
        assertEquals(fileId, idOf(mMaster.getChildren(USER_ID, subMovedId), "c.txt"));
        assertNull(idOf(mMaster.getChildren(USER_ID, "0"), "x(1)"));
    }

    @Test
    public void moveFolderIntoItsOwnSubfolderIsRefusedAndKeepsIt() throws Exception {
        // Added behind the app's back: the pre-sync of the folder must find it.
        mMaster.createFolder(USER_ID, mDocsId, "sub");
        Result result = run(cb -> mOper.move(ACCOUNT_NAME, "/docs", "/docs/sub/docs", cb));
        // The cast assumes the refusal arrives as a MiException; any other error type fails the
        // test with a ClassCastException.
        assertEquals(10001, ((MiException) result.getError()).getErrorCode());
        // a.txt is still under the same docs id, which shows nothing was moved before the refusal.
        assertEquals(mFileId, idOf(mMaster.getChildren(USER_ID, mDocsId), "a.txt"));
    }

    @Test
    public void moveFileReparentsOnServerAndInDatabase() throws Exception {
        Result result = run(cb -> mOper.move(ACCOUNT_NAME, "/docs/a.txt", "/box/a.txt", cb));
        assertNull(result.getError());
        assertEquals(mFileId, idOf(mMaster.getChildren(USER_ID, mBoxId), "a.txt"));
        // The empty listing shows this was a move and not a copy: docs has no children left.
        assertTrue(mMaster.getChildren(USER_ID, mDocsId).isEmpty());
        assertEquals(mFileId, row("/box/a.txt"));
        assertNull(row("/docs/a.txt"));
    }

    @Test
    public void deleteFolderRemovesItFromServerAndDatabase() throws Exception {
        Result result = run(cb -> mOper.delete(ACCOUNT_NAME, "/docs", cb));
        assertNull(result.getError());
        assertNull(idOf(mMaster.getChildren(USER_ID, "0"), "docs"));
        assertNull(row("/docs"));
        assertNull(row("/docs/a.txt"));
    }

    @Test
    public void deleteOfFileGoneFromServerReportsNotFound() throws Exception {
        // The file is removed on the server only, so the database still has its row and the delete
        // reaches the server; the test expects error code 11002 back through the callback.
        mMaster.deleteFile(USER_ID, mFileId, true);
        Result result = run(cb -> mOper.delete(ACCOUNT_NAME, "/docs/a.txt", cb));
        assertTrue(result.getError() instanceof MiException);
        assertEquals(11002, ((MiException) result.getError()).getErrorCode());
    }

    @Test
    public void operationsWithoutPathOrAccountFailInCallback() throws Exception {
        // An empty path or empty account must be reported through the callback, not thrown from
        // the call, because run() would rethrow a thrown exception and fail the test.
        assertTrue(run(cb -> mOper.delete(ACCOUNT_NAME, "", cb)).getError()
                instanceof IllegalArgumentException);
        assertTrue(run(cb -> mOper.copy("", "/docs", "/box/docs", cb)).getError()
                instanceof IllegalArgumentException);
    }

    /**
     * Lets each test pass its service call as a lambda that may throw checked exceptions such as
     * RemoteException.
     */
    private interface Operation {
        void start(ICallback cb) throws Exception;
    }

    /**
     * Starts the operation with a recording callback on a thread of its own, as a binder call from
     * the UI process arrives on a binder thread of the service, and waits for its result.
     */
    private Result run(Operation op) throws Exception {
        Recorder cb = new Recorder();
        // A one-element array, so the lambda can hand an exception out of the thread.
        Exception[] failure = new Exception[1];
        Thread binder = new Thread(() -> {
            try {
                op.start(cb);
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        binder.start();
        // join waits only for the call to return; the result may come later, which is why await
        // polls the recorder afterwards.
        binder.join();
        // An exception thrown by the call itself is rethrown on the test thread, so it fails the
        // test instead of being lost with the thread.
        if (failure[0] != null) {
            throw failure[0];
        }
        return await(cb);
    }

    private Result await(Recorder cb) throws Exception {
        waitFor("the callback", () -> cb.mResult != null);
        return cb.mResult;
    }

    /** The file_id of the database row at path, or null when there is none. */
    private String row(String path) {
        // Uses the NOT_DO rule, so looking up a row does not itself ask for a refresh, and the
        // result shows only what the service has already written.
        Uri uri = FileReq.generateAllUri(path, 0, 0, FileReq.FileType.ALL, -1, null,
                FileReq.ActionRule.NOT_DO, false, false);
        try (Cursor c = mResolver.query(uri, new String[] {"file_id"}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private static String idOf(List<MetaData> children, String name) {
        // Linear search by name; the first match wins if names repeat, and null means no child has
        // that name.
        for (MetaData m : children) {
            if (name.equals(m.name)) {
                return m.id;
            }
        }
        return null;
    }
}
