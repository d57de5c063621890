/*
 * Schedules file-sync tasks on one looper thread: callers post add, stop and completion messages,
 * and handleMessage processes them under this handler's monitor against three collections, which
 * are per-key task lists used for merging, a waiting queue with user-triggered tasks at its head,
 * and a running list capped at five. Each add posts a delayed start request, and a start pops the
 * waiting head, checks the account and network, then submits the task's runner to a lazily created
 * thread pool. Tasks report back through taskCompleted: a self-complete frees a running slot and
 * may expand into subtasks, while a full end drops the task from its key list.
 */
package com.android.midrive.service.impl.file;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.android.midrive.provider.data.IFileDef;
import com.android.midrive.provider.file.DBTask;
import com.android.midrive.provider.file.FileReq;
import com.android.midrive.util.NetworkHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class SyncTaskHandler extends Handler {

    private static final String LOG_TAG = "SyncTaskHandler";

    public static final int MSG_STOP_ALL = 0;
    public static final int MSG_ADD_TASK = 1;
    public static final int MSG_TASK_START = 2;
    private static final int MSG_TASK_SELF_COMPLETE = 3;
    private static final int MSG_TASK_END = 4;

    private final Context mContext;
    /**
     * Start order: index 0 is the next task to run, and tasks leave this list as soon as a start
     * request takes them.
     */
    private final ArrayList<AbsFileSyncTask> mWaittingTasks;
    /**
     * Tasks whose runner was submitted; MSG_TASK_START refuses to grow it past five, and only
     * MSG_TASK_SELF_COMPLETE or a stop removes entries.
     */
    private final ArrayList<AbsFileSyncTask> mRunningTasks;
    /**
     * Keyed by getTaskKey; holds every added, unmerged task until MSG_TASK_END, so isInSyncing
     * stays true while a task is waiting, running or expanding.
     */
    private final HashMap<String, ArrayList<AbsFileSyncTask>> mTasks;

    /**
     * Created on the first runTask and discarded on stop, so a later start builds a fresh pool.
     */
    private ExecutorService mExecutor = null;
    /**
     * Compared with each task's account at start; TextUtils.equals treats two nulls as equal.
     */
    private String mAccount;

    public SyncTaskHandler(Looper looper, Context context) {
        super(looper);
        mContext = context;
        mWaittingTasks = new ArrayList<AbsFileSyncTask>();
        mRunningTasks = new ArrayList<AbsFileSyncTask>();
        mTasks = new HashMap<String, ArrayList<AbsFileSyncTask>>();
    }

    public synchronized void changeAccount(String account) {
        mAccount = account;
    }

    public void addTask(final AbsFileSyncTask task) {
        obtainMessage(MSG_ADD_TASK, task).sendToTarget();
    }

    public void stopAll() {
        // Posted at the front so the cleanup runs before anything already queued; it enqueues the
        // stop and then deletes every pending add, start, completion and end message, so none of
        // them run before or after the stop.
        postAtFrontOfQueue(new Runnable() {

            @Override
            public void run() {
                sendEmptyMessage(MSG_STOP_ALL);
                removeMessages(MSG_ADD_TASK);
                removeMessages(MSG_TASK_START);
                removeMessages(MSG_TASK_END);
                removeMessages(MSG_TASK_SELF_COMPLETE);
            }
        });
    }

    public void taskCompleted(AbsFileSyncTask item, boolean all) {
        Log.v(LOG_TAG, "Complete task:" + item + all);
        sendMessage(obtainMessage(all ? MSG_TASK_END : MSG_TASK_SELF_COMPLETE, item));
    }

    public synchronized boolean isInSyncing() {
        // Pending messages count as syncing, so a task handed to addTask but not yet processed
        // already makes this true.
        return !mTasks.isEmpty() || hasMessages(MSG_ADD_TASK) || hasMessages(MSG_TASK_START)
                || hasMessages(MSG_TASK_SELF_COMPLETE) || hasMessages(MSG_TASK_END)
                || hasMessages(MSG_STOP_ALL);
    }

    @Override
    public void handleMessage(Message msg) {
        // The whole dispatch holds the same monitor as changeAccount and isInSyncing, so callers
        // on other threads never see the collections mid-update.
        synchronized (this) {
            switch (msg.what) {
                case MSG_STOP_ALL: {
                    // Stop all running tasks.
                    for (AbsFileSyncTask task : mRunningTasks) {
                        task.stop();
                    }
                    if (mExecutor != null) {
                        // shutdownNow interrupts the pool threads; the wait is bounded at five
                        // seconds and a timeout is only logged.
                        mExecutor.shutdownNow();
                        try {
                            long start = System.currentTimeMillis();
                            boolean allStoped = mExecutor.awaitTermination(5, TimeUnit.SECONDS);
                            Log.d(LOG_TAG, String.format("Waited for stop sync duration:%d, status:%s",
                                    (System.currentTimeMillis() - start), String.valueOf(allStoped)));
                        } catch (InterruptedException e) {
                            Log.w(LOG_TAG, "Interrupted when wait stop sync", e);
                        }
                        mExecutor = null;
                    }
                    mRunningTasks.clear();
                    mWaittingTasks.clear();
                    mTasks.clear();
                    break;
                }
                case MSG_ADD_TASK: {
                    if (msg.obj != null && msg.obj instanceof AbsFileSyncTask) {
                        AbsFileSyncTask task = (AbsFileSyncTask)msg.obj;
                        _addTask(task);
                    }
                    break;
                }
                case MSG_TASK_START: {
                    // A dropped request is not re-queued here; MSG_TASK_SELF_COMPLETE posts a
                    // replacement when a slot frees from a full pool.
                    if (mRunningTasks.size() >= 5) {
                        // 已有5个队列在执行
                        break;
                    }
                    AbsFileSyncTask task = nextTask();
                    // An empty queue means this request found nothing to start, so the task that
                    // carried it is ended instead.
                    if (task == null) {
                        if (msg.obj != null && msg.obj instanceof AbsFileSyncTask) {
                            AbsFileSyncTask item = (AbsFileSyncTask)msg.obj;
                            item.end();// 这个任务已经无效了
                        }
                        break;
                    }
                    synchronized (this) {
                        // The task has already left the waiting queue and is not added to the
                        // running list, so a failed start discards it from scheduling.
                        if (!TextUtils.equals(mAccount, task.mAccount)) {
                            task.startFailed(new Exception("Current account is changed."));
                            break;
                        }
                    }
                    if (!networkReady()) {
                        task.startFailed(new Exception("Can't sync FileInfo on current network."));
                        break;
                    }
                    // Counted as running before submission, so a start request that arrives before
                    // the runner begins still sees the slot as taken.
                    mRunningTasks.add(task);
                    runTask(task);
                    break;
                }
                case MSG_TASK_SELF_COMPLETE: {
                    if (msg.obj != null && msg.obj instanceof AbsFileSyncTask) {
                        AbsFileSyncTask task = (AbsFileSyncTask)msg.obj;
                        // remove from current running list.
                        ArrayList<AbsFileSyncTask> list = mRunningTasks;
                        int removeId = -1;
                        for (int i = 0, count = list.size(); i < count; i++) {
                            // Matching is by identity, so an equal but different task object is
                            // not removed.
                            if (list.get(i) == task) {
                                removeId = i;
                                break;
                            }
                        }
                        if (removeId >= 0) {
                            list.remove(removeId);
                        }
                        FileReq req = task.mReq;
                        DBTask item = task.mDBTask;
                        // Only file-operation requests and file-diff database tasks may end or
                        // split here; other tasks stay in mTasks until MSG_TASK_END.
                        boolean fileOperTask = req != null ? req.fileOper : false;
                        boolean cursorTask = item != null && item.getType() == IFileDef.TYPE_FILEDIFF;
                        if (fileOperTask || cursorTask) {
                            // 自己处理，或者子任务结束之后才能end
                            Collection<AbsFileSyncTask> sublist = task.expand();
                            if (!task.canEndByMergedTask() && (sublist == null || sublist.isEmpty())) {
                                task.end();
                                // 如果前个任务结束了，就需要请求执行下一个任务.
                                sendMessageDelayed(obtainMessage(MSG_TASK_START, task), 500L);
                                break;
                            }
                            if (sublist != null) {
                                // 任务拆分了，添加子任务.
                                for (AbsFileSyncTask t : sublist) {
                                    // Subtasks go through the normal add path, so they may merge
                                    // into existing tasks and each schedules its own start
                                    // request.
                                    _addTask(t);
                                }
                            }
                        }
                        // A slot freed from a full pool starts a waiting task whose own start
                        // request was dropped. Below that, every waiting task still has its own.
                        if (removeId >= 0 && list.size() == 4) {
                            sendEmptyMessageDelayed(MSG_TASK_START, 500L);
                        }
                    }
                    break;
                }
                case MSG_TASK_END: {
                    if (msg.obj != null && msg.obj instanceof AbsFileSyncTask) {
                        AbsFileSyncTask task = (AbsFileSyncTask)msg.obj;
                        endTask(task);
                    }
                    break;
                }
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    private void _addTask(AbsFileSyncTask task) {
        // Tasks sharing this key are the only merge candidates; the first one whose tryMerge
        // accepts the new task absorbs it.
        String key = task.getTaskKey();
        ArrayList<AbsFileSyncTask> tasks;
        boolean merged = false;
        AbsFileSyncTask parent = null;
        tasks = mTasks.get(key);
        if (tasks != null) {
            for (AbsFileSyncTask t : tasks) {
                if (t.tryMerge(task)) {
                    Log.v(LOG_TAG, "mTasks:" + mTasks.size() + ", mRunning:" + mRunningTasks.size()
                            + ", waitting:" + mWaittingTasks.size());
                    merged = true;
                    parent = t;
                    break;
                }
            }
        } else {
            tasks = new ArrayList<AbsFileSyncTask>();
            mTasks.put(key, tasks);
        }
        boolean fromUser = (task.getSyncMode() & AbsFileSyncTask.SYNC_MODE_USER) != 0;// 用户触发的任务，优先处理.
        if (!merged) {
            tasks.add(task);
            if (fromUser) {
                // User-triggered tasks jump ahead of every waiting task, including earlier user
                // tasks.
                mWaittingTasks.add(0, task);
            } else {
                mWaittingTasks.add(task);
            }
        } else {
            // remove returns true only while the parent is still waiting, so a running parent is
            // left where it is.
            if (fromUser && parent != null && mWaittingTasks.remove(parent)) {
                // 如果合并的任务没有开始, 把合并对象移动到合理位置
                mWaittingTasks.add(0, parent);
            }
        }
        // Posted for merged tasks too, so every add produces one start request that carries the
        // added task.
        sendMessageDelayed(obtainMessage(MSG_TASK_START, task), 500L);
    }

    private AbsFileSyncTask nextTask() {
        // Returns null on an empty queue, which handleMessage treats as nothing to start.
        return mWaittingTasks.isEmpty() ? null : mWaittingTasks.remove(0);
    }

    private void endTask(AbsFileSyncTask task) {
        String key = task.getTaskKey();
        ArrayList<AbsFileSyncTask> tasks = mTasks.get(key);
        int removeId = -1;
        if (tasks != null) {
            for (int i = 0, count = tasks.size(); i < count; i++) {
                if (tasks.get(i) == task) {
                    removeId = i;
                    break;
                }
            }
            if (removeId >= 0) {
                tasks.remove(removeId);
            }
            // Dropping the empty list clears the key, which lets isInSyncing become false once
            // every key is gone.
            if (tasks.isEmpty()) {
                mTasks.remove(key);
            }
        }
    }

    private void runTask(AbsFileSyncTask task) {
        if (mExecutor == null) {
            mExecutor = Executors.newCachedThreadPool();
        }
        // The future is handed back to the task together with its runner submission.
        Future<?> future = mExecutor.submit(task.getRunner());
        task.setFuture(future);
    }

    private boolean networkReady() {
        return NetworkHelper.isNetworkAvailable(mContext);
    }
}
