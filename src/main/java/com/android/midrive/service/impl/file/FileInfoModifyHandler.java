/*
 * Runs posted work on this handler's looper thread and lets a caller block until a given Runnable
 * has run there. syncRun counts the Runnable in a weak-keyed map, posts it and waits on mLocker.
 * On the looper thread, dispatchMessage takes one count off, runs the message, keeps any exception
 * from a counted Runnable, then clears mSyncRunning and notifies the waiter. MSG_SYNC_TASK
 * messages carry a task and its data and are routed to the task's onHandleData. isWorking reports
 * whether a message is being dispatched, counted Runnables are outstanding, or task messages are
 * queued.
 */
package com.android.midrive.service.impl.file;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.WeakHashMap;

public class FileInfoModifyHandler extends Handler {
    private static final String LOG_TAG = "FileInfoModifyHandler";
    private static final int MSG_SYNC_TASK = 1;

    /**
     * Guarded by this object's monitor; true only while dispatchMessage is handling a message.
     */
    private boolean mRunning = false;
    /**
     * Set by syncRun before posting and cleared once the counted Runnable finishes; the waiting
     * loop in syncRun exits when it turns false.
     */
    private volatile boolean mSyncRunning = false;
    private final Object mLocker = new Object();
    /**
     * Exception thrown by the most recent counted Runnable; syncRun resets it before each post and
     * reads it after waiting.
     */
    private Exception mCallbackErr = null;
    /**
     * Number of syncRun posts still pending for each Runnable; WeakHashMap holds the keys weakly.
     */
    private final WeakHashMap<Runnable, Integer> mRunnableMap = new WeakHashMap<Runnable, Integer>();

    public FileInfoModifyHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void dispatchMessage(Message msg) {
        boolean syncRun = false;
        synchronized (this) {
            mRunning = true;
        }
        // Taking the count off before running tells whether this message came from syncRun;
        // messages without a callback, such as MSG_SYNC_TASK, give null and so false.
        syncRun = removeSyncRun(msg == null ? null : msg.getCallback());
        try {
            super.dispatchMessage(msg);
        } catch (Exception e) {
            // A syncRun callback's exception is kept so that syncRun can rethrow it on the calling
            // thread; any other is logged. The looper goes on running.
            if (syncRun) {
                mCallbackErr = e;
            } else {
                Log.e(LOG_TAG, "Meet exception when dispatch message.", e);
            }
        } finally {
            // Clearing the flag under mLocker and notifying wakes the thread waiting in syncRun
            // right away instead of at its next 100 ms timeout.
            if (syncRun) {
                synchronized (mLocker) {
                    mSyncRunning = false;
                    mLocker.notify();
                }
            }
            synchronized (this) {
                mRunning = false;
            }
        }
    }

    private synchronized void addSyncRun(Runnable r) {
        if (r != null) {
            Integer i = mRunnableMap.get(r);
            // An absent entry becomes 1 and a stored 2 becomes 3; Math.max keeps a negative stored
            // count from lowering the result below 1.
            i = i == null ? 1 : Math.max(0, i) + 1;
            mRunnableMap.put(r, i);
        }
    }

    private synchronized boolean removeSyncRun(Runnable r) {
        boolean exist = false;
        if (r != null) {
            // With a stored count of 2, the entry is removed, 1 is put back and true is returned;
            // a count of 1 leaves no entry; an absent Runnable returns false.
            Integer i = mRunnableMap.remove(r);
            exist = i != null;
            i = i == null ? 0 : Math.max(0, i - 1);
            if (i > 0) {
                mRunnableMap.put(r, i);
            }
        }
        return exist;
    }

    /**
     * Posts r, at the front of the queue when toFront is set, and waits for it to run. Returns
     * false if posting failed or the wait was interrupted. Rethrows the exception the Runnable
     * raised.
     */
    public boolean syncRun(Runnable r, boolean toFront) throws Exception {
        boolean suc = false;
        if (r != null) {
            addSyncRun(r);
            synchronized (mLocker) {
                mSyncRunning = true;
                mCallbackErr = null;
                // Posting while holding mLocker means the looper thread cannot take mLocker to
                // clear the flag until this thread has released it in wait, so the notify cannot
                // be lost; wait(100) also rechecks the flag every 100 ms.
                suc = toFront ? postAtFrontOfQueue(r) : post(r);
                if (suc) {
                    while (mSyncRunning) {
                        try {
                            mLocker.wait(100);
                        } catch (InterruptedException e) {
                            // An interrupt ends the wait with false while the Runnable may still
                            // be queued and run later.
                            suc = false;
                            break;
                        }
                    }
                } else {
                    // Undoes the count added above so a Runnable that was never queued does not
                    // keep isWorking true.
                    removeSyncRun(r);
                }
                if (mCallbackErr != null) {
                    throw mCallbackErr;
                }
            }
        }
        return suc;
    }

    public boolean isWorking() {
        boolean busy = false;
        synchronized (this) {
            // For example, with no dispatch running and an empty map, the handler is still busy if
            // a MSG_SYNC_TASK message is waiting in the queue.
            busy = mRunning || !mRunnableMap.isEmpty();
            busy = busy || hasMessages(MSG_SYNC_TASK);
            return busy;
        }
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_SYNC_TASK: {
                // msg.obj is the TaskCall that syncTaskCall attached.
                TaskCall call = (TaskCall) msg.obj;
                call.task.onHandleData(call.data);
                break;
            }
            default:
                super.handleMessage(msg);
        }
    }

    /**
     * Queues the call without waiting; task.onHandleData(data) later runs on this handler's looper
     * thread.
     */
    public void syncTaskCall(AbsFileSyncTask task, Object data) {
        Message msg = obtainMessage(MSG_SYNC_TASK);
        msg.obj = new TaskCall(task, data);
        sendMessage(msg);
    }

    private class TaskCall {
        private final AbsFileSyncTask task;
        private final Object data;

        public TaskCall(AbsFileSyncTask task, Object data) {
            this.task = task;
            this.data = data;
        }
    }
}
