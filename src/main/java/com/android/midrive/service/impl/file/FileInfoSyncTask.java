/*
 * Syncs file information for one account and path. run() runs on a worker thread and fetches from
 * MiDriveApi either a folder-filter path list (task type 0) or a metadata tree (types 1 and 3),
 * then passes the result, or an AuthenticationException, to mSyncService.syncTaskGotData.
 * onHandleData takes the same kinds of data, stores them through mHelper and collects sub folders
 * into mSubFolders. Whichever of the two methods finishes the work moves the task to
 * STATE_WAIT_SUBTASK and clears its future. onExpand then builds one child task per collected sub
 * folder, with depths shifted relative to that folder; canMerge and isSame decide which tasks for
 * a path may be combined.
 */
package com.android.midrive.service.impl.file;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.android.midrive.api.MiDriveApi;
import com.android.midrive.model.MiDriveFile;
import com.android.midrive.provider.MiDriveProvider;
import com.android.midrive.provider.file.DBTask;
import com.android.midrive.provider.file.FileReq;
import com.android.midrive.provider.file.MiFile;
import com.android.midrive.service.impl.FileInfoService;
import com.android.midrive.util.MoreCloseables;
import com.xiaomi.opensdk.exception.AuthenticationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.apache.http.util.LangUtils;

public class FileInfoSyncTask extends AbsFileSyncTask {
    private static final String LOG_TAG = "FileInfoSyncTask";

    /**
     * Holds the merged filter extensions only for type 0 tasks and is null otherwise; when it is
     * non-empty, onExpand gives each child task depths 0..0.
     */
    private final String mExts;
    /**
     * Sub-folder paths filled by onHandleData, by onSkipRunning from the local provider, or from a
     * merging task; onExpand makes one child task for each.
     */
    private final HashSet<String> mSubFolders = new HashSet<String>();

    public FileInfoSyncTask(FileInfoService syncService, String account, Uri uri,
            OnTaskCompleteListener l, int syncMode) {
        // generateDBTask is static because it runs inside the super-constructor call; it parses
        // its own FileReq from uri.
        super(syncService, account, uri, l, generateDBTask(new FileReq(uri)), syncMode);
        // task type 0 is the folder filter task
        mExts = mDBTask.getInt("type") == 0 ? mReq
                .getMergedFilterExt() : null;
    }

    @Override
    public int hashCode() {
        // Depths are not hashed, so tasks that differ only in depth range get the same hash.
        int result = LangUtils.HASH_SEED;
        result = LangUtils.hashCode(result, mAccount);
        result = LangUtils.hashCode(result, mReq.path);
        result = LangUtils.hashCode(result, mReq.type);
        result = LangUtils.hashCode(result, mReq.filterType);
        result = LangUtils.hashCode(result, mReq.filterExt);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    @Override
    public String getTaskKey() {
        // The key leaves out depths and filters, so every task on the same account and path shares
        // one key.
        return mAccount + "@" + mReq.path;
    }

    @Override
    protected void onSkipRunning() {
        // Outside filter tasks, lists the folders directly under the path from the local database,
        // so expansion can still proceed from locally known folders.
        if (mDBTask.getInt("type") != 0) {
            // collect the locally known sub folders of this path
            Uri uri = FileReq.generateUri(mReq.path, 1, 1,
                    FileReq.FileType.FOLDER, FileReq.PART_SELF,
                    FileReq.ActionRule.NOT_DO);
            Cursor c = mContext.getContentResolver().query(uri, null, null, null,
                    "name COLLATE LOCALIZED ASC");
            if (c != null) {
                try {
                    // Throws if the cursor has no path column; the finally block still closes the
                    // cursor.
                    int index = c.getColumnIndexOrThrow("path");
                    for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                        String path = c.getString(index);
                        mSubFolders.add(path);
                    }
                } finally {
                    MoreCloseables.closeQuietly(LOG_TAG, c);
                }
            }
        }
    }

    @Override
    public void run() {
        Thread thread = Thread.currentThread();
        thread.setName("FileInfo sync worker - running");

        // A null api from onPrepare returns before the try block, so the finally block below that
        // changes state does not run in that case.
        super.run();

        MiDriveApi api = onPrepare();
        if (api == null) {
            return;
        }
        long userId = api.getUserId();
        boolean sendToDataThread = false;
        try {
            int type = mDBTask.getInt("type");
            // Cleared so that folders from an earlier run or skip are not expanded again.
            mSubFolders.clear();
            // task types: 0 folder filter, 1 metadata, 3 file operation sync
            switch (type) {
                case 0:
                    Log.d(LOG_TAG, "SyncTask FOLDER_FILTER {" + mReq.path + "}");

                    List<String> paths = api.getFolderFilter(userId, mReq.path);
                    // If the task was canceled during the network call, the data is dropped and
                    // the finally block ends the task here.
                    if (!isCanceled()) {
                        mSyncService.syncTaskGotData(this, paths);
                        sendToDataThread = true;
                    }
                    break;
                case 1:
                case 3:
                     Log.d(LOG_TAG, "SyncTask METADATA {" + mReq.path + "}");
                     MiDriveFile root = api.metadata(userId, mReq.path);
                     if (!isCanceled()) {
                         mSyncService.syncTaskGotData(this, root);
                         sendToDataThread = true;
                     }
                     break;
                default:
                    break;
            }
        } catch (Exception e) {
            // An AuthenticationException is passed on as data so onHandleData can delete the local
            // entries for the path; any other error is kept in mError and the task ends here.
            if (e instanceof AuthenticationException) {
                mSyncService.syncTaskGotData(this, e);
                sendToDataThread = true;
            } else {
                mError = e;
                Log.w(LOG_TAG, "Meet exception when sync file info ", e);
            }
        } finally {
            // Only one of run and onHandleData makes the final state change: run does it only when
            // nothing was passed on.
            if (!sendToDataThread) {
                changeState(STATE_WAIT_SUBTASK, this);
                setFuture(null);
            }
            thread.setName("FileInfo sync worker - waiting");
        }
    }

    @Override
    public void onHandleData(Object data) {
        boolean success = false;
        try {
            mSubFolders.clear();
            // An AuthenticationException takes the else branch; any other data, null included, is
            // handled by task type.
            if (data == null || !(data instanceof AuthenticationException)) {
                int type = mDBTask.getInt("type");
                switch (type) {
                    case 0:
                        @SuppressWarnings("unchecked")
                        List<String> paths = (List<String>)data;
                        if (!isCanceled()) {
                            success = mHelper.handleFolderFilterResult(paths, mExts, mReq.filterType,
                                    mSubFolders);
                        }
                        break;
                    case 1:
                    case 3:
                         MiDriveFile root = (MiDriveFile)data;
                         if (!isCanceled()) {
                             success = mHelper.handleMiDriveFile(root, mSubFolders);
                         }
                         break;
                    default:
                        break;
                }
            } else {
                // Asks the provider to delete the local data for this path; the task then counts
                // as successful.
                MiDriveProvider.call(mContext.getContentResolver(), MiDriveProvider.getCallUri(),
                        "delete", mReq.path, null);
                success = true;
            }
            // Left false when an exception is thrown, which stops onExpand from creating child
            // tasks.
            mSuccess = success;
        } catch (Exception e) {
            mError = e;
            Log.w(LOG_TAG, "Meet exception when sync file info ", e);
        } finally {
            changeState(STATE_WAIT_SUBTASK, this);
            setFuture(null);
        }
    }

    @Override
    protected void onPrepareExpand(AbsFileSyncTask mergedBy) {
        super.onPrepareExpand(mergedBy);
        // The merging task's sub folders are added only when canEndByMergedTask returns false, so
        // this task also expands them.
        if (mergedBy != null && !canEndByMergedTask() && mergedBy instanceof AbsFileSyncTask) {
            mSubFolders.addAll(((FileInfoSyncTask)mergedBy).mSubFolders);
        }
    }

    @Override
    protected Collection<AbsFileSyncTask> onExpand() {
        if (isCanceled()) {
            return null;
        }
        Collection<AbsFileSyncTask> result = new ArrayList<AbsFileSyncTask>();
        // Example: a request at depth 2 with depthFrom 1 and depthTo 3 and a sub folder at depth 3
        // give delta 1, so the child covers depths 0 to 2.
        if (mSuccess && !mSubFolders.isEmpty() && mReq.depthTo >= 1) {
            for (String folder : mSubFolders) {
                int delta = MiFile.getDepth(folder) - mReq.depth;
                int depthFrom = mReq.depthFrom - delta;
                int depthTo = mReq.depthTo - delta;
                // Filter tasks only sync each sub folder itself, whatever the parent's depth
                // range.
                if (!TextUtils.isEmpty(mExts)) {
                    depthFrom = 0;
                    depthTo = 0;
                }
                Log.d(LOG_TAG, "onExpand:" + folder + " depthFrom:" + depthFrom + " depthTo:"
                        + depthTo);
                Uri uri = FileReq.generateUri(folder, depthFrom, depthTo, mReq.type,
                        mReq.partSelection, -1, null, -1, 2, null, mReq.refresh, false,
                        mReq.fileOper, -1, null);
                // This task is the child's completion listener.
                AbsFileSyncTask task = new FileInfoSyncTask(mSyncService, mAccount, uri, this,
                        getSyncMode());
                result.add(task);
            }
        }
        return result;
    }

    @Override
    protected boolean isSame(AbsFileSyncTask task) {
        boolean isSame = false;
        if (task != null && task instanceof FileInfoSyncTask) {
            FileReq other = task.mReq;
            // Same as canMerge plus an equal depthTo, so a task with a different depth range can
            // merge but is not the same task.
            isSame = canMerge(task) && mReq.depthFrom == other.depthFrom
                    && mReq.depthTo == other.depthTo;
        }
        return isSame;
    }

    @Override
    protected boolean canMerge(AbsFileSyncTask task) {
        boolean canMerge = false;
        if (super.canMerge(task) && task != null && task instanceof FileInfoSyncTask) {
            FileReq other = task.mReq;
            // Compares path, depthFrom, type, filterType and filterExt; depthTo is not compared.
            canMerge = LangUtils.equals(mReq.path, other.path) && mReq.depthFrom == other.depthFrom
                    && LangUtils.equals(mReq.type, other.type)
                    && mReq.filterType == other.filterType
                    && LangUtils.equals(mReq.filterExt, other.filterExt);
        }
        return canMerge;
    }

    @Override
    public String toString() {
        return "FileInfoSyncTask{" + "syncMode=" + mSyncMode + " uri=" + mReq.uri + '}';
    }

    /**
     * Example: fileOper true gives type 3 whatever the filter; no fileOper with merged extensions
     * "jpg" gives type 0 keeping "jpg"; an empty merged extension string gives type 1 with exts
     * set to null.
     */
    private static DBTask generateDBTask(FileReq req) {
        String path = req.path;
        String exts = req.getMergedFilterExt();
        boolean fileOper = req.fileOper;
        boolean filter = !TextUtils.isEmpty(exts);
        int type;
        if (fileOper) {
            type = 3;
        } else {
            type = filter ? 0 : 1;
        }
        if (!filter) {
            exts = null;
        }
        return new DBTask(path, type, exts);
    }
}
