/*
 * Runs transfer items on a dedicated thread: the run loop takes the next item, which is either a
 * single item given at construction or the head of a TransportQueue in the subclass's initial
 * state, processes it, sleeps 500 ms and repeats until stopped or out of items, then recycles
 * itself. Per item, init copies the item's fields and commits, innerProcess runs the subclass's
 * onProcess with one retry on network errors, and the outcome goes to onSuccess, onCancel or
 * onError. Item changes are collected in a cache and drained into the database commit manager.
 * quit, cancelIfHas, isStopped and the loop's item selection share the thread's monitor.
 */
package com.android.midrive.service.impl.trans;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.android.midrive.api.ErrorHelper;
import com.android.midrive.api.MiDriveApi;
import com.android.midrive.model.MiDriveFile;
import com.android.midrive.provider.data.ITransDef;
import com.android.midrive.provider.file.MiFile;
import com.android.midrive.provider.transport.TransItem;
import com.android.midrive.service.MiDriveService;
import com.android.midrive.service.aidl.ICallback;
import com.android.midrive.service.aidl.Result;
import com.android.midrive.service.impl.FileOperService;
import com.android.midrive.service.impl.TransportService;
import com.xiaomi.drivesdk.data.MetaData;
import com.xiaomi.opensdk.file.model.MiCloudFileListener;

import java.io.File;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

abstract public class AbsThread extends Thread implements ITranServDef, ITransDef, Handler.Callback {

    private static final String LOG_TAG = "AbsThread";
    private static final int TRY_COUNT = 2;
    private static final int MSG_COMMIT = 0x0;
    /**
     * State passed to the queue's peek, so each subclass only picks items in its own starting
     * state.
     */
    private final int mInitState;
    protected final MiDriveService mService;
    private TransportQueue mQueue;
    protected final TransportService mTransportService;
    protected final FileOperService mFileOperService;
    private boolean mStopped = false;
    private Object mLocker = new Object();
    /**
     * Items with pending changes, without duplicates; drained by commitAll.
     */
    private Queue<TransItem> mCachedItems;
    private final Handler mHandler;
    private static final int SLEEP_TIME_FOR_RETRY_MILLSECOND = 3000;
    /**
     * One-shot item that takes precedence over the queue; cleared after it is processed or
     * cancelled.
     */
    private TransItem mSingleItem;
    protected final ContentResolver mResolver;
    protected String mAccount;
    protected String mFrom;
    protected String mTo;
    protected boolean isUpload;
    protected int mId;
    protected TransItem mItem;

    public AbsThread(MiDriveService service, TransportQueue queue) {
        this(service);
        mQueue = queue;
    }

    public AbsThread(MiDriveService service, TransItem item) {
        this(service);
        mSingleItem = item;
    }

    private AbsThread(MiDriveService service) {
        mService = service;
        mResolver = service.getContentResolver();
        mTransportService = service.getSubService("transport");
        mFileOperService = service.getSubService("file_oper");
        // Falls back to the constructing thread's looper when the transport service is absent.
        Looper looper = (mTransportService != null) ? mTransportService.getLooper() : Looper.myLooper();
        mHandler = new Handler(looper, this);
        // Called during construction, before subclass field initializers run, so getInitState must
        // not rely on subclass fields.
        mInitState = getInitState();
        mCachedItems = new LinkedList<TransItem>();
    }

    public void recycleSelf() {
        if (mCachedItems != null) {
            mCachedItems.clear();
        }
        mCachedItems = null;
        mQueue = null;
        mItem = null;
        mFrom = null;
        mTo = null;
        mAccount = null;
        mItem = null;
        mSingleItem = null;
    }

    @Override
    public final void run() {
        while (true) {
            synchronized (this) {
                // Once mStopped is set or no item remains, the thread marks itself stopped and
                // exits, so a quit only takes effect between items.
                if (mStopped || (mItem = next()) == null) {
                    mStopped = true;
                    recycleSelf();
                    recycleAll();
                    return;
                }
                // Clears an interrupt left by cancelling the previous item so it cannot cancel the
                // newly picked one.
                interrupted();
            }
            innerRun();
            try {
                sleep(500);
            } catch (InterruptedException e) {
                Log.e(LOG_TAG, "sleep Interrupted", e);
            }
        }
    }

    private void init() {
        if (mItem != null) {
            mId = mItem.getId();
            // Interned so the account and paths can be compared by identity.
            mAccount = mItem.getString("account").intern();
            mFrom = mItem.getString("_from").intern();
            mTo = mItem.getString("_to").intern();
            isUpload = mItem.isUpload();
            // Commits right away so changes already pending on the item are written before
            // processing starts.
            commitChange();
        }
    }

    protected final void innerRun() {
        try {
            init();
            innerProcess();
            onSuccess();
        } catch (InterruptedException e) {
            onCancel();
        } catch (Exception t) {
            Log.w(LOG_TAG, "execute task meet error!", t);
            onError(t);
        } finally {
            synchronized (mLocker) {
                mLocker.notifyAll();
            }
            // A single item runs once: clearing it makes the next call to next fall through to the
            // queue, or return null when there is no queue, which ends the thread.
            if (mSingleItem == mItem) {
                mSingleItem = null;
            } else {
                if (mQueue != null) {
                    mQueue.removeUsed();
                }
            }
        }
    }

    /**
     * Runs onProcess(), retrying once after a delay when a network error occurs.
     */
    protected final void innerProcess() throws Exception {
        int retryTime = 0;
        // Example: a network error on the first try sleeps 1 × 3000 = 3000 ms and retries; any
        // error on the second try, or a non-network error on the first, is rethrown.
        while (retryTime < TRY_COUNT) {
            retryTime++;
            try {
                onProcess();
                break;
            } catch (Exception e) {
                if (ErrorHelper.isNetworkException(e) && retryTime < TRY_COUNT) {
                    SystemClock.sleep(retryTime * SLEEP_TIME_FOR_RETRY_MILLSECOND);
                    Log.e(LOG_TAG, "Thread failed and sleeped for next retry", e);
                } else {
                    throw e;
                }
            }
        }
    }

    protected final void onError(Throwable t) {
        TransportService.Wait waitType = TransportService.getWait(mService);
        // With a wait condition the item goes back to the waiting state and the thread quits
        // without interrupting, so the loop ends after its sleep; otherwise the subclass hook
        // handles the error.
        if (waitType != null) {
            mItem.setInt("state", STATE_WAITING);
            commitChange();
            // synchronized this.
            quit(false);
        } else {
            onError(t, waitType);
        }
    }

    public final synchronized void quit(boolean now) {
        if (!mStopped) {
            mStopped = true;
            if (now) {
                // Only an immediate quit interrupts; otherwise the current item finishes and the
                // loop stops before picking another.
                interrupt();
            }
        }
    }

    public synchronized boolean isStopped() {
        return mStopped;
    }

    public final synchronized boolean cancelIfHas(Set<Integer> ids) {
        boolean cancelled = false;
        if (mItem != null) {
            int myId = mItem.getId();
            if (ids.contains(myId)) {
                // The interrupt surfaces as InterruptedException in processing, which innerRun
                // routes to onCancel.
                this.interrupt();
                cancelled = true;
            } else if (mSingleItem != null && ids.contains(mSingleItem.getId())) {
                // A pending single item that is not yet running is dropped, so the thread ends
                // after the current item.
                mSingleItem = null;
            }
        }
        return cancelled;
    }

    public final TransItem next() {
        if (mSingleItem != null) {
            return mSingleItem;
        } else {
            // Returns null when neither a single item nor a queue is set.
            return (mQueue != null) ? mQueue.peek(mInitState) : null;
        }
    }

    protected abstract void onProcess() throws Exception;

    protected void onError(Throwable t, TransportService.Wait wait) {
    }

    protected void onSuccess() {
    }

    protected void onReset() {
    }

    protected void onCancel() {
    }

    protected abstract int getInitState();

    public abstract void recycleAll();

    protected final MiDriveApi getApi() {
        return new MiDriveApi(mService);
    }

    protected final MiDriveFile metadata(MiDriveApi api, String path) throws Exception {
        // Every remote call first converts the path with makeRequestPath; a null metadata result
        // gives null.
        path = MiFile.makeRequestPath(mResolver, path);
        MetaData info = api.getMetaDataByPath(api.getUserId(), path);
        return (info == null) ? null : new MiDriveFile(info);
    }

    protected final String[] childNames(MiDriveApi api, String path) {
        path = MiFile.makeRequestPath(mResolver, path);
        return api.getChildName(path, false);
    }

    protected final void mkdirs(MiDriveApi api, String tarPath) throws Exception {
        tarPath = MiFile.makeRequestPath(mResolver, tarPath);
        String account = api.getAccountName();
        mFileOperService.mkdirs(account, tarPath, new ICallback.Stub() {

            @Override
            public void done(Result result) throws RemoteException {
                boolean success = result.getError() == null;
                if (!success) {
                    // An error in the mkdirs result is reported by throwing from the callback.
                    throw new RemoteException("mkdirs failed");
                }
            }
        });
    }

    protected final void download(MiDriveApi api, String tarPath, File localFile, MiCloudFileListener l)
            throws Exception {
        tarPath = MiFile.makeRequestPath(mResolver, tarPath);
        api.download(api.getUserId(), tarPath, localFile, l);
    }

    protected final void upload(MiDriveApi api, File localFile, String tarPath, MiCloudFileListener l)
            throws Exception {
        tarPath = MiFile.makeRequestPath(mResolver, tarPath);
        api.upload(api.getUserId(), localFile, tarPath, l);
    }

    private void sendStateChanged(TransItem info) {
        int state = info.getInt("state");
        if (state == STATE_COMPLETED || state == STATE_FAILED) {
            TransportService.sendUpdateEvent(mTransportService, mService, info.getString("account"), state,
                    info.getString("extras"), info.getPathUri(), info.getInt("error"), info.getId());
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Pending commit messages are removed first, so one drain covers all of them.
        mHandler.removeMessages(MSG_COMMIT);
        commitAll();
        return true;
    }

    protected void commitChange() {
        TransItem info;
        // Reads mItem once into a local so the item cached and the item committed are the same
        // object.
        if ((info = mItem) != null) {
            put2Cache(info);
            commitAll();
        }
    }

    private synchronized void put2Cache(TransItem info) {
        if (!mCachedItems.contains(info)) {
            mCachedItems.add(info);
        }
    }

    private void commitAll() {
        synchronized (this) {
            TransItem item;
            // Drains until empty under the monitor; items with no uncommitted values are skipped
            // and only the rest go to the commit manager, each with a copy of its values.
            while ((item = mCachedItems.poll()) != null) {
                ContentValues values, uncommitedValues;
                uncommitedValues = item.getUncommitedValues(true);
                if (uncommitedValues.size() == 0) {
                    // Nothing left to commit for this item.
                    continue;
                }
                values = new ContentValues(uncommitedValues);
                TransportService.getDbCommitManager().handleCommitState(
                        TransportService.DatabaseCommitManager.STATE_NEED_COMMIT_WITH_TRANSITEM_OBJECT,
                        item, values);
            }
        }
    }
}
