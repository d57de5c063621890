/*
 * Pulls the account's change list from the drive API starting at a cursor, paging until the server
 * reports no more, then hands the collected metadata to the service. onHandleData later applies
 * that data to local storage only if its watermark is still the stored one, and saves the next
 * cursor. Tasks merge only with cursor tasks for the same account and cursor, and their DBTask is
 * built for the root path "/" with that cursor.
 */
package com.android.midrive.service.impl.file;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.android.midrive.api.MiDriveApi;
import com.android.midrive.model.FileSyncInfo;
import com.android.midrive.model.MiDriveFile;
import com.android.midrive.provider.file.DBTask;
import com.android.midrive.service.impl.FileInfoService;
import com.xiaomi.drivesdk.data.MetaData;
import com.xiaomi.drivesdk.data.SyncResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.http.util.LangUtils;

public class CursorSyncTask extends AbsFileSyncTask {
    private static final String LOG_TAG = "CursorSyncTask";
    /**
     * Page size asked for in each getChanges call.
     */
    private static final int MAX_LIMIT = 500;
    /**
     * Starts as the given cursor and is advanced to each page's sync token during run.
     */
    private String mCursor;
    /**
     * Cursor returned with the handled data; saved through the service when not empty.
     */
    private String mNextCursor;

    public CursorSyncTask(FileInfoService syncService, String account,
            String cursor, Uri uri, OnTaskCompleteListener listener, int flag) {
        super(syncService, account, uri, listener, generateDBTask(cursor), flag);
        mCursor = cursor;
    }

    /**
     * onPrepare returning null means it has already moved the state on, so there is nothing left
     * to fetch.
     */
    @Override
    public void run() {
        // Change worker name
        final Thread thread = Thread.currentThread();
        thread.setName("FileCursor sync worker - running");
        super.run();
        final MiDriveApi api = onPrepare();
        if (api != null) {
            boolean handle = false;
            final long uid = api.getUserId();

            try {

                long waterMark = Long.MIN_VALUE;

                List<MetaData> changedFileList = new ArrayList<>();

                // Each page replaces mCursor with its sync token and appends its metadata. A page
                // whose watermark is lower than the previous one stops paging but keeps the data
                // gathered so far.
                while (true) {
                    SyncResult list = api.getChanges(uid, mCursor, MAX_LIMIT);
                    if (list == null) {
                        Log.w(LOG_TAG, "SyncResult can't be null");
                        // The finally block still runs, so the task still leaves its running
                        // phase.
                        return;
                    } else if (list.waterMark < waterMark) {
                        // Water mark can't lower than current
                        Log.w(LOG_TAG, "Watermark can't be lower");
                        break;
                    }
                    waterMark = list.waterMark;
                    mCursor = list.syncToken;
                    boolean hasMore = list.hasMore;

                    int changedSize = list.metaDataList == null ? 0 : list.metaDataList.size();
                    if (changedSize > 0) {
                        changedFileList.addAll(list.metaDataList);
                    }
                    try {
                        // Pauses 500 ms after every page, the last one included; an interrupt,
                        // such as stop cancelling the future, ends paging with the data gathered
                        // so far.
                        Thread.sleep(500);
                        if (hasMore) {
                            continue;
                        }
                    } catch (InterruptedException e) {
                        Log.e(LOG_TAG, "getChanges interrupted", e);
                    }
                    break;
                }

                // A canceled task drops the fetched data, and finally ends its running phase.
                if (!isCanceled()) {
                    // Not canceled, hand data over.
                    FileSyncInfo response = new FileSyncInfo(
                            waterMark, mCursor, changedFileList);
                    // Update water mark first
                    mSyncService.updateWaterMark(response.waterMark);
                    mSyncService.syncTaskGotData(this, response);
                    // From here onHandleData is responsible for changing the state and clearing
                    // the future.
                    handle = true;
                }
            } catch (Exception e) {
                // Error
                mError = e;
                Log.w(LOG_TAG, "Meet exception when sync file info by cursor", e);
            } finally {
                // Covers errors, a null result and cancellation; clearing the future makes a later
                // stop a no-op.
                if (!handle) {
                    changeState(STATE_WAIT_SUBTASK, this);
                    setFuture(null);
                }
                thread.setName("FileCursor sync worker - waiting");
            }
        }
    }

    @Override
    public void onHandleData(Object o) {
        try {
            boolean success = false;
            FileSyncInfo resp = (FileSyncInfo) o;
            // True only when no newer watermark was stored since the fetch. Otherwise nothing is
            // applied and the task ends unsuccessful.
            boolean isLatest = mSyncService.getWaterMark() == resp.waterMark;

            // Applies the data only while nothing newer was stored since the fetch and the task is
            // still live; otherwise mSuccess stays false and the DBTask end is committed as a
            // failure.
            if (!isCanceled() && isLatest) {
                List<MiDriveFile> files = resp.getSyncInfo();
                mHelper.handleCursorModel(files);
                success = true;
                // An empty cursor is not saved, so the stored cursor stays as it was.
                if (!TextUtils.isEmpty(resp.cursor)) {
                    mNextCursor = resp.cursor;
                    if (!TextUtils.isEmpty(mNextCursor)) {
                        mSyncService.updateCursor(mNextCursor);
                    }
                }
            }
            mSuccess = success;

        } catch (Exception e) {
            mError = e;
            Log.w(LOG_TAG, "Meet exception when sync file info by cursor", e);
        } finally {
            // Runs whatever happened, so the DBTask end and the partial broadcast always follow
            // handled data.
            changeState(STATE_WAIT_SUBTASK, this);
            setFuture(null);
        }
    }

    @Override
    public String getTaskKey() {
        // E.g. account "a" and cursor "c1" give "a@c1"; the key follows mCursor, which run
        // advances.
        return mAccount + "@" + mCursor;
    }

    private static DBTask generateDBTask(String cursor) {
        // The "/" path and the cursor identify the DBTask whose progress this task commits.
        return new DBTask("/", 2, cursor);
    }

    @Override
    protected Collection<AbsFileSyncTask> onExpand() {
        // Cursor sync has no subtasks.
        return null;
    }

    @Override
    protected boolean canMerge(AbsFileSyncTask task) {
        boolean merged;
        // Only another CursorSyncTask for the same account with an equal cursor string can merge.
        if (super.canMerge(task) && task != null && task instanceof CursorSyncTask) {
            CursorSyncTask cTask = (CursorSyncTask) task;
            merged = TextUtils.equals(mCursor, cTask.mCursor);
        } else {
            merged = false;
        }
        return merged;
    }

    @Override
    protected boolean isSame(AbsFileSyncTask task) {
        // Any mergeable cursor task counts as the same, so a merged cursor task is marked to
        // complete together with the task that absorbed it.
        return canMerge(task);
    }

    @Override
    protected String getSyncPath() {
        // Cursor sync no need path
        return null;
    }

    @Override
    public int hashCode() {
        // Combines account and cursor; equals keeps Object identity, so only the same object
        // counts as equal.
        int hash = LangUtils.HASH_SEED;
        hash = LangUtils.hashCode(hash, mAccount);
        hash = LangUtils.hashCode(hash, mCursor);
        return hash;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    @Override
    public String toString() {
        // Used in the merge and run log lines.
        return "CursorSyncTask{" +
                "syncMode=" + mSyncMode +
                " cursor=" + mCursor +
                "}";
    }
}
