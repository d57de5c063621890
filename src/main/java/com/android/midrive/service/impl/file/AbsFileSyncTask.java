/*
 * Base for file-sync work units that run on a worker, can absorb equivalent pending tasks, can
 * expand into subtasks, and report progress through a cumulative state bitmask. changeState adds
 * state bits in order (waiting, running, waiting for subtasks, completed), fires onStateChanged
 * once per newly gained bit, and passes the same state on to every merged task. onStateChanged
 * commits the DBTask, broadcasts "DB_SYNC" intents through send and onSend, and notifies the
 * service and the listener. After expansion a task completes when its last recorded subtask
 * reports back through onComplete; subclasses supply the key, the merge equality, the data
 * handling and the expansion.
 */
package com.android.midrive.service.impl.file;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.android.midrive.api.MiDriveApi;
import com.android.midrive.provider.file.DBTask;
import com.android.midrive.provider.file.FileReq;
import com.android.midrive.service.impl.FileInfoService;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.Future;

public abstract class AbsFileSyncTask implements Runnable,
        OnTaskCompleteListener, IFileServDef {
    private static final String LOG_TAG = "AbsFileSyncTask";

    /**
     * Each public state is the OR of its own flag and all earlier flags, e.g. STATE_WAIT_SUBTASK 7
     * = 0x01|0x02|0x04, so jumping to a later state also sets and fires every skipped step.
     */
    public static final int STATE_WAITING = 1
            // Waiting for working thread
            ;

    private static final int STATE_FLAG_WAITING = 0x01;

    public static final int STATE_RUNNING = 3
            // Running currently
            ;

    private static final int STATE_FLAG_RUNNING = 0x02;

    public static final int STATE_WAIT_SUBTASK = 7
            // Waiting for sub task complete
            ;

    private static final int STATE_FLAG_WAIT_SUBTASK = 0x04;

    public static final int STATE_COMPLETED = 15
            // Complete
            ;

    private static final int STATE_FLAG_COMPLETED = 0x08;

    /**
     * Bits kept in mSendFlag once a stage's broadcast is accepted; a later stage also sets the
     * earlier bits, so an earlier stage is never broadcast after a later one.
     */
    protected static final int FLAG_SENT_START = 0x01
            // Send start first
            ;
    protected static final int FLAG_SENT_PARTIAL = 0x02
            // Send Partial change first
            ;
    protected static final int FLAG_SENT_END = 0x04
            // Send completed first
            ;

    /**
     * Cumulative bitmask of the STATE_FLAG_* bits; bits are only ever added, so the state never
     * goes backwards.
     */
    private int mState;

    protected final FileInfoService mSyncService;
    protected final Context mContext;
    protected final SyncFileHelper mHelper;
    protected final String mAccount;
    public final FileReq mReq;
    protected final OnTaskCompleteListener mListener;
    /**
     * Pending subtasks keyed by getTaskKey; a subtask whose key repeats replaces the earlier one,
     * and the task completes when this map empties in onComplete.
     */
    private final HashMap<String, AbsFileSyncTask> mSubTasks;
    public DBTask mDBTask;
    private Future<?> mFuture;
    /**
     * Tasks absorbed by tryMerge; they share this task's DBTask and receive every state change
     * this task goes through.
     */
    private LinkedList<AbsFileSyncTask> mMergedTasks;
    /**
     * Set on an absorbed task to the task that took it in; isSuccess and onPrepareExpand consult
     * it.
     */
    private AbsFileSyncTask mMergedBy;
    protected Throwable mError;

    private boolean mExpanded = false;
    protected boolean mSuccess = false;
    private boolean mEndByMerged = false;
    private boolean mCanceled = false;
    /**
     * Effective refresh rule, starting from the request's rule and raised to FORCE when a forced
     * request is merged in.
     */
    private FileReq.ActionRule mRefresh;
    protected int mSendFlag;
    private boolean mCompleteSent = false;
    /**
     * Bits of SYNC_MODE_SYNC and SYNC_MODE_PART_SYNC that were skipped because no network was
     * available; read through isStopedByNet.
     */
    private int mSyncStopedByNet = 0;

    /**
     * Sync mode bits; getSyncMode ORs them across this task and its merged tasks.
     */
    public static final int SYNC_MODE_USER = 0x01
            // Sync data by user click
            ;

    public static final int SYNC_MODE_PART_SYNC = 0x02
            // Sync part of data by set limit
            ;

    public static final int SYNC_MODE_SYNC = 0x04
            // All data will sync without limit
            ;
    protected final int mSyncMode;

    /**
     * A null uri leaves mReq null and the refresh rule AUTO; every task starts in STATE_WAITING
     * with no broadcast sent.
     */
    public AbsFileSyncTask(FileInfoService syncService,
            String account, Uri uri, OnTaskCompleteListener listener,
            DBTask dbTask, int flag) {
        mSyncService = syncService;
        mContext = mSyncService.mService;
        mHelper = new SyncFileHelper(mContext);
        mAccount = account;
        mReq = uri == null ? null : new FileReq(uri);
        mListener = listener;
        mState = STATE_WAITING;
        mSubTasks = new HashMap<String, AbsFileSyncTask>();
        mDBTask = dbTask;
        mRefresh = mReq == null ? FileReq.ActionRule.AUTO : mReq.refresh;
        mSendFlag = 0;
        mSyncMode = flag;
    }

    /**
     * Merging is refused when the incoming request is FORCE, when this request is NOT_DO and the
     * incoming one is not, when task is this task, or when canMerge fails. An accepted task that
     * is not the same as this one but matches a task already merged here is passed down to that
     * task, one level deep. Otherwise it adopts this task's DBTask, success and error and catches
     * up with its current state. In both cases the refresh rule and the sync depth are then
     * widened.
     */
    synchronized boolean tryMerge(AbsFileSyncTask task) {
        final boolean noMerge;
        boolean merged = false;

        final FileReq req = task.mReq;
        if (req != null && req.refresh == FileReq.ActionRule.FORCE) {
            noMerge = true;
        } else if (mReq != null && mReq.refresh == FileReq.ActionRule.NOT_DO
                && req != null && req.refresh != FileReq.ActionRule.NOT_DO) {
            noMerge = true;
        } else {
            noMerge = false;
        }

        if (!noMerge && task != this && canMerge(task)) {
            merged = true;
            if (mMergedTasks == null) {
                mMergedTasks = new LinkedList<AbsFileSyncTask>();
            }
            AbsFileSyncTask holder = this;
            // The search for a deeper holder only runs for tasks that are not exact duplicates of
            // this one and only when something is already merged.
            if (!isSame(task) && !mMergedTasks.isEmpty()) {
                // Try to find task can merged to our sub-tasks.
                // PS: To the second level
                for (AbsFileSyncTask sub : mMergedTasks) {
                    if (sub.isSame(task)) {
                        holder = sub;
                        break;
                    }
                }
            }
            if (holder != this) {
                // Second level merge, merged to sub task
                holder.tryMerge(task);
            } else {
                // The adopted task now reports success through this task in isSuccess.
                task.mMergedBy = this;
                // Reset sub task DBTask same as parent
                // All sub task use the same DBTask with parent.
                // Then DBTask process can be changed over parent.
                task.mDBTask = mDBTask;
                task.mSuccess = mSuccess;
                task.mError = mError;
                mMergedTasks.add(task);
                // Brings the newcomer up to this task's state, firing its callbacks for each bit
                // it gains; since this task is passed as the source, a completed bit lands only if
                // the newcomer has been marked to end with its merger.
                task.changeState(mState, this);
                Log.v(LOG_TAG, task + "is merge to " + this);
                Log.v(LOG_TAG, "This state:" + mState);
            }
        }

        if (merged) {
            if (mRefresh != FileReq.ActionRule.FORCE &&
                    task.mReq != null &&
                    task.mReq.refresh == FileReq.ActionRule.FORCE) {
                mRefresh = FileReq.ActionRule.FORCE;
            }
            // Select max depth when sync files
            if (mReq != null && task.mReq != null
                    && mReq.depthTo != task.mReq.depthTo) {
                // Keeps the deeper of the two targets, e.g. depthTo 1 merged with depthTo 3 gives
                // 3.
                mReq.depthTo = Math.max(mReq.depthTo, task.mReq.depthTo);
            }
        }

        return merged;
    }

    private boolean needRefresh() {
        // A refresh is needed when it is forced or when the DBTask reports that its data is stale.
        return mRefresh == FileReq.ActionRule.FORCE || mDBTask.isNeedRefresh();
    }

    /**
     * Returns the API to work with, or null when nothing should be fetched, and callers must stop
     * on null. Without a needed refresh the task counts as successful and jumps to
     * STATE_WAIT_SUBTASK, which fires the running and wait-subtask callbacks. When the service has
     * no API, the error is recorded and the task completes.
     */
    protected MiDriveApi onPrepare() {
        synchronized (this) {
            if (!needRefresh()) {
                onSkipRunning();
                mSuccess = true;
                changeState(STATE_WAIT_SUBTASK, this);
                return null;
            }
        }

        // Prepare API
        MiDriveApi api = mSyncService.getApi();
        if (api == null) {
            mError = new Exception("Faied get API instance for " + mAccount);
            changeState(STATE_COMPLETED, this);
        }
        return api;
    }

    /**
     * Hook run just before a skipped task is marked successful; does nothing by default.
     */
    protected void onSkipRunning() {

    }

    /**
     * ORs the bits of state into mState and fires onStateChanged once per newly gained bit, in bit
     * order, e.g. mState 1 to state 15 with task this fires running, then wait-subtask, then
     * completed. The completed bit is set here only when task is this task; when the change comes
     * from a merging parent, onStateCompleteBy decides. The early return for an equal state also
     * skips passing the change to merged tasks.
     */
    protected synchronized void changeState(int state, AbsFileSyncTask task) {
        if (mState == state) {
            return;
        }

        if ((state & STATE_FLAG_WAITING) != 0
                && (mState & STATE_FLAG_WAITING) == 0) {
            // Waiting state
            mState |= STATE_FLAG_WAITING;
            onStateChanged(STATE_FLAG_WAITING);
        }

        if ((state & STATE_FLAG_RUNNING) != 0
                && (mState & STATE_FLAG_RUNNING) == 0) {
            // Running
            mState |= STATE_FLAG_RUNNING;
            onStateChanged(STATE_FLAG_RUNNING);
        }

        if ((state & STATE_FLAG_WAIT_SUBTASK) != 0
                && (mState & STATE_FLAG_WAIT_SUBTASK) == 0) {
            // Wait for sub task complete.
            mState |= STATE_FLAG_WAIT_SUBTASK;
            onStateChanged(STATE_FLAG_WAIT_SUBTASK);
        }

        if ((state & STATE_FLAG_COMPLETED) != 0
                && (mState & STATE_FLAG_COMPLETED) == 0) {
            // Mark end
            if (task == this) {
                mState |= STATE_FLAG_COMPLETED;
                onStateChanged(STATE_FLAG_COMPLETED);
            } else {
                onStateCompleteBy(task);
            }
        }

        if (mMergedTasks != null) {
            // Change sub tasks state
            for (AbsFileSyncTask sTask : mMergedTasks) {
                // Merged tasks get the requested state with this task as the source, so their own
                // completion follows onStateCompleteBy.
                sTask.changeState(state, this);
            }
        }
    }

    protected void markEndByMergedTask() {
        // Lets a completion passed down from the absorbing task complete this task as well.
        mEndByMerged = true;
    }

    protected boolean canEndByMergedTask() {
        return mEndByMerged;
    }

    /**
     * Without markEndByMergedTask, a parent's completion leaves this task's completed bit unset,
     * so it must still complete on its own, e.g. when its subtasks finish through onComplete.
     */
    protected void onStateCompleteBy(AbsFileSyncTask task) {
        if (canEndByMergedTask()) {
            mState |= STATE_FLAG_COMPLETED;
            onStateChanged(STATE_FLAG_COMPLETED);
        }
    }

    @Override
    public synchronized void run() {
        changeState(STATE_RUNNING, this);
        mDBTask.commitStart(mContext);
        Log.v(LOG_TAG, "Run task:" + this);
    }

    /**
     * Records why the task could not start and completes it, which fires every state callback not
     * yet reached.
     */
    public synchronized void startFailed(Throwable t) {
        mError = t;
        changeState(STATE_COMPLETED, this);
    }

    /**
     * Succeeds when the absorbing task succeeds, checked up the chain, or else when this task
     * succeeded with no error recorded.
     */
    public boolean isSuccess() {
        return (mMergedBy != null && mMergedBy.isSuccess()) ||
                (mSuccess && mError == null);
    }

    /**
     * Running sends the start broadcast. Waiting for subtasks commits the DBTask end with the
     * current success, sends the partial broadcast and notifies the service and listener with all
     * false. Completed sends the end broadcast, notifies both with all true, and sets
     * mCompleteSent so stop no longer forces an error.
     */
    private synchronized void onStateChanged(int state) {
        switch (state) {
            case STATE_FLAG_RUNNING:
                send(FLAG_SENT_START);
                break;
            case STATE_FLAG_WAIT_SUBTASK:
                mDBTask.commitEnd(mContext, isSuccess());
                send(FLAG_SENT_PARTIAL);
                mSyncService.taskComplete(this, false);
                if (mListener != null) {
                    mListener.onComplete(this, false);
                }
                break;
            case STATE_FLAG_COMPLETED:
                send(FLAG_SENT_END);
                mSyncService.taskComplete(this, true);
                if (mListener != null) {
                    mListener.onComplete(this, true);
                }
                mCompleteSent = true;
                break;
            case STATE_FLAG_WAITING:
            default:
                break;
        }
    }

    /**
     * Each stage is broadcast at most once, and a stage's bit is set only when onSend accepts it,
     * so a withheld partial can be retried. Once the end broadcast (1) is sent, a later partial or
     * start request sends nothing.
     */
    protected synchronized void send(int sendFlag) {

        // Broadcast states: 0 start, 2 partial change, 1 end
        if ((sendFlag & FLAG_SENT_START) != 0 && (mSendFlag & FLAG_SENT_START) == 0) {
            if (onSend(0)) {
                mSendFlag |= FLAG_SENT_START;
            }
        }

        if ((sendFlag & FLAG_SENT_PARTIAL) != 0 && (mSendFlag & FLAG_SENT_PARTIAL) == 0) {
            if (onSend(2)) {
                mSendFlag |= (FLAG_SENT_PARTIAL | FLAG_SENT_START);
            }
        }

        if ((sendFlag & FLAG_SENT_END) != 0 && (mSendFlag & FLAG_SENT_END) == 0) {
            if (onSend(1)) {
                mSendFlag |= (FLAG_SENT_END | FLAG_SENT_PARTIAL | FLAG_SENT_START);
            }
        }

    }

    /**
     * Broadcasts only when the request asks for notification; without that, or without a request,
     * the stage simply counts as sent. A partial broadcast (2) is withheld and reported as not
     * sent while the task has neither succeeded nor failed.
     */
    protected boolean onSend(int state) {
        boolean result = true;
        if (mReq != null && mReq.notify) {
            if (mError != null || mSuccess || state != 2) {
                final Intent intent = new Intent("DB_SYNC");
                intent.setData(mReq.uri);
                intent.putExtra("state", state);

                if (mError != null) {
                    // Throwable is Serializable, so the error travels as a serializable extra.
                    intent.putExtra("error", mError);
                }

                if (mContext != null) {
                    mContext.sendBroadcast(intent);
                }
            } else {
                result = false;
            }
        }
        return result;
    }

    protected boolean canMerge(AbsFileSyncTask task) {
        // Base rule: both tasks belong to the same account, where two null accounts also count as
        // equal.
        return TextUtils.equals(mAccount, task.mAccount);
    }

    /**
     * Expands at most once, and never after an error; it returns null then and when the sync mode
     * disables expansion. The returned subtasks are recorded by key so onComplete can count them
     * down.
     */
    public Collection<AbsFileSyncTask> expand() {
        Collection<AbsFileSyncTask> array = null;
        if (mExpanded || mError != null) {
            // Already expanded or failed, can't continue
            return null;
        }
        mExpanded = true;
        if (isEnableWithSyncMode()) {
            onPrepareExpand(mMergedBy);
            array = onExpand();
            if (array != null) {
                for (AbsFileSyncTask sub : array) {
                    mSubTasks.put(sub.getTaskKey(), sub);
                }
            }
        }

        return array;
    }

    // Pre prepared calculate expand data.
    protected void onPrepareExpand(AbsFileSyncTask merged) {
        if (merged != null) {
            mSuccess = merged.mSuccess;
        }
        if (merged != null && isSame(merged)) {
            // Same as the merged task, may end with it.
            markEndByMergedTask();
        }
    }

    public void end() {
        // Completes the task directly, as if it completed itself.
        changeState(STATE_COMPLETED, this);
    }

    @Override
    public void onComplete(AbsFileSyncTask task, boolean all) {
        if (all) {
            final String key = task.getTaskKey();
            if (mError == null && task.mError != null) {
                mError = task.mError;
            }
            mSubTasks.remove(key);
            if (mSubTasks.isEmpty()) {
                // All sub complete
                changeState(STATE_COMPLETED, this);
            }
        }
    }

    protected Runnable getRunner() {
        // By default the task runs itself.
        return this;
    }

    public synchronized void setFuture(Future<?> future) {
        mFuture = future;
    }

    protected synchronized boolean isCanceled() {
        return mCanceled;
    }

    /**
     * Acts only after a future has been set: it flags the task as canceled, interrupts the worker
     * and, if completion has not been reported yet, completes with a ThreadDeath error. A task
     * that cleared its future with setFuture(null) ignores later calls.
     */
    public synchronized void stop() {
        if (mFuture != null) {
            mCanceled = true;
            mFuture.cancel(true);
            if (!mCompleteSent) {
                mError = new ThreadDeath();
                changeState(STATE_COMPLETED, this);
            }
        }
    }

    public synchronized int getSyncMode() {
        // Own mode ORed with every merged task's mode, e.g. own 0x02 with a merged 0x01 gives
        // 0x03.
        int mode = mSyncMode;
        if (mMergedTasks != null) {
            for (AbsFileSyncTask task : mMergedTasks) {
                mode |= task.mSyncMode;
            }
        }
        return mode;
    }

    protected int getSyncDepth() {
        // Depth of the request, or 0 when the task has no request.
        return mReq == null ? 0 : mReq.depth;
    }

    /**
     * Marks this task and its directly merged tasks; tasks merged one level deeper are not marked.
     */
    private synchronized void setSyncStopedFlag(int netStatus) {
        mSyncStopedByNet |= netStatus;
        if (mMergedTasks != null) {
            for (AbsFileSyncTask task : mMergedTasks) {
                task.mSyncStopedByNet |= netStatus;
            }
        }
    }

    /**
     * User mode always enables expansion. Full sync is enabled while the full sync is unfinished
     * and the network allows it; without network the skip is recorded and the part-sync check
     * still runs. Part sync is disabled once part sync is done; with network it is allowed only
     * below the part limit, e.g. limit 2 allows depths 0 and 1; without network the skip is
     * recorded. Any other case gives false.
     */
    protected boolean isEnableWithSyncMode() {
        boolean enable = false;
        int mode = getSyncMode();
        if ((mode & SYNC_MODE_USER) != 0) {
            enable = true;
        } else {
            if ((mode & SYNC_MODE_SYNC) != 0 && !mSyncService.isSynced(true)) {
                // Can sync by application option
                if (mSyncService.isNetAvailable(true)) {
                    // Enable when available
                    return true;
                } else {
                    setSyncStopedFlag(SYNC_MODE_SYNC);
                }
            }

            if ((mode & SYNC_MODE_PART_SYNC) != 0) {
                if (mSyncService.isSynced(false)) {
                    return false;
                } else if (mSyncService.isNetAvailable(false)) {
                    // Enable when available
                    int limit = mSyncService.getPartSyncDepth();
                    // Support by part limit. Skip limit depth sync tasks
                    return limit > getSyncDepth();
                } else {
                    setSyncStopedFlag(SYNC_MODE_PART_SYNC);
                }
            }
        }

        return enable;
    }

    public boolean isStopedByNet(int netFlag) {
        // True when any bit of netFlag was recorded by setSyncStopedFlag.
        return (mSyncStopedByNet & netFlag) != 0;
    }

    protected String getSyncPath() {
        // Path of the request URI, or null when the task has no request.
        String path = null;
        if (mReq != null) {
            path = mReq.uri.getPath();
        }
        return path;
    }

    /**
     * Key used to record and remove subtasks in mSubTasks.
     */
    public abstract String getTaskKey();

    public abstract void onHandleData(Object o);

    /**
     * Subtasks to wait for, or null when there are none.
     */
    protected abstract Collection<AbsFileSyncTask> onExpand();

    /**
     * Exact-duplicate test used by tryMerge and onPrepareExpand; stricter than canMerge.
     */
    protected abstract boolean isSame(AbsFileSyncTask task);
}
