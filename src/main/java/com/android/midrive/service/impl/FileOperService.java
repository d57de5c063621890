/*
 * Runs remote file operations (copy, move, rename, delete, mkdirs, metadata) one at a time on a
 * handler bound to the service's API looper, and reports each outcome to the caller's ICallback.
 * Each public request packs the account and paths into a Message, takes the next operation id in
 * addAction, and waits in mActionMap until a MSG_ID_NEXT step dequeues it in id order through
 * nextAction. Copy, move and delete first send an OPER_SYNC event when the source is a folder, and
 * do not post a queue step for it. For those, the queue moves on when an OPER_READY event arrives
 * or another operation finishes. After each operation the handler posts the next step, so the
 * queue drains by itself, and cancelAction can reach an operation whether it is still queued,
 * already dequeued or running.
 */
package com.android.midrive.service.impl;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.android.midrive.api.MiDriveApi;
import com.android.midrive.api.MiException;
import com.android.midrive.model.MiDriveFile;
import com.android.midrive.provider.data.IFileDef;
import com.android.midrive.provider.file.FileProvider;
import com.android.midrive.provider.file.FileReq;
import com.android.midrive.provider.file.MiFile;
import com.android.midrive.service.IMiDriveService;
import com.android.midrive.service.MiDriveService;
import com.android.midrive.service.aidl.ICallback;
import com.android.midrive.service.aidl.IFileOperService;
import com.android.midrive.service.aidl.Result;
import com.android.midrive.service.impl.file.IFileServDef;

import java.io.File;
import java.util.HashMap;

/**
 * The class to perform miscellaneous file operations through Mi Drive API in an
 * asynchronous way.
 * 
 */
public class FileOperService extends IFileOperService.Stub implements IMiDriveService,
        IFileServDef {

    private static final String LOG_TAG = "FileOperService";

    /**
     * This is the queue step that dequeues the next operation. The other ids name the operation
     * kinds and stay as the message's what while it waits and while it runs.
     */
    private static final int MSG_ID_NEXT = 0;

    private static final int MSG_ID_COPY = 1;

    private static final int MSG_ID_MOVE = 2;

    private static final int MSG_ID_DELETE = 3;

    private static final int MSG_ID_MKDIRS = 4;

    private static final int MSG_ID_METADATA = 5;

    private static final int MSG_ID_RENAME = 6;

    /**
     * The owner service supplies the API looper and the event channel used for the OPER_SYNC and
     * result events.
     */
    private final MiDriveService mService;

    /**
     * Created lazily by getHandler on the API looper; every operation message is obtained from it.
     */
    private Handler mHandler;

    /**
     * Holds the operations waiting to run, keyed by operation id. An entry leaves when nextAction
     * dequeues it or when cancelAction drops it.
     */
    private final SparseArray<Message> mActionMap;

    /**
     * The last id handed out by addAction. Ids grow by one, starting from 0 once onCreate has set
     * the counters to -1.
     */
    private int mLatestId;

    /**
     * The last id taken off the queue by nextAction; it lags behind mLatestId while operations
     * wait.
     */
    private int mCurrentId;

    /**
     * The id of the operation currently inside doAction, or -1. cancelAction interrupts the looper
     * thread only for this id.
     */
    private int mRunningId;

    /**
     * An id that was canceled after being dequeued but before doAction marked it as running.
     * doAction fails that operation with InterruptedException.
     */
    private int mCanceledId;

    private MiDriveApi mApi;

    /**
     * Hook that doAction runs when an operation ends with InterruptedException.
     */
    private interface InterruptedHandler {
        public void onInterrupted();
    }

    /**
     * Alternative message payload that carries both the result callback and an interrupt hook;
     * doAction accepts it as well as a bare ICallback.
     */
    private class CallbackHolder {
        private ICallback mCallback;
        private InterruptedHandler mInterruptedHandler;
    }

    /**
     * The constructor
     * 
     * @param service
     */
    public FileOperService(MiDriveService service) {
        mService = service;
        mActionMap = new SparseArray<Message>();
        mApi = new MiDriveApi(service);
    }

    @Override
    public void onCreate() {
        // Starting every counter at -1 makes the first id handed out 0 and lets isEmpty hold until
        // a request arrives.
        mCurrentId = -1;
        mCanceledId = -1;
        mLatestId = -1;
        mRunningId = -1;
        // OPER_READY events restart the queue through onReceiveEvent.
        mService.registerEventListener("IFileInfoService.OPER_READY", this);
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onDestroy() {
        mService.unregisterEventListener("IFileInfoService.OPER_READY", this);
    }

    @Override
    public IBinder getBinder() {
        return this;
    }

    /**
     * Synchronized so that concurrent binder calls create only one handler.
     */
    private synchronized Handler getHandler() {
        if (mHandler == null) {
            mHandler = new ActionHandler(mService.getApiLooper());
        }
        return mHandler;
    }

    public MiDriveApi getApi() {
        return mApi;
    }

    @Override
    public void onReceiveEvent(IMiDriveService sender, Intent intent) {
        Log.v(LOG_TAG, "onReceiveEvent() " + intent);
        String action = intent.getAction();
        if (sender != null && !TextUtils.isEmpty(action)) {
            if ("IFileInfoService.OPER_READY".equals(action)) {
                // Posts a queue step, which runs the next dequeued operation in id order.
                _doNextAction();
            }
        }
    }

    @Override
    public void onReceiveAction(Intent intent) {

    }

    @Override
    public void onEventSent(Intent intent) {

    }

    /**
     * Assigns the id under the lock, then starts either the pre-step or the queue. The id goes
     * back to the caller for use with cancelAction. Example: with mLatestId at 4, this request
     * gets 5 and runs after every id up to 4 has been dequeued.
     */
    private int addAction(Message msg) {
        int id;
        synchronized (this) {
            id = ++mLatestId;
            mActionMap.put(id, msg);
        }

        // Copy, move and delete may need a folder synced first, so they go through _doPreAction
        // instead of an immediate queue step.
        switch (msg.what) {
            case MSG_ID_COPY:
            case MSG_ID_MOVE:
            case MSG_ID_DELETE:
                _doPreAction(msg);
                break;
            default:
                _doNextAction();
                break;
        }

        return id;
    }

    /**
     * For a folder source, sends OPER_SYNC carrying the account, the source path and a FileReq uri
     * built from that path, and posts no queue step. A null message or bundle does nothing at all.
     */
    private synchronized void _doPreAction(Message msg) {
        if (msg != null && msg.getData() != null) {
            Bundle b = msg.getData();
            String account = b.getString("account");
            String from = b.getString("from");
            if (TextUtils.isEmpty(account) || TextUtils.isEmpty(from)) {
                // doAction fails it and reports the error through the callback.
                _doNextAction();
                return;
            }
            // A null result from getMiFileByPath takes the direct branch below.
            MiFile fromFile = getApi().getMiFileByPath(from);
            if (fromFile != null && fromFile.isFolder()) {
                Intent intent = new Intent("IFileInfoService.OPER_SYNC");
                intent.putExtra("account", account);
                intent.putExtra("from", from);

                Uri uri = FileReq.generateUri(from,
                        1,
                        IFileDef.MAX_DEPTH,
                        FileReq.FileType.ALL, -1, null,
                        true);
                intent.setData(uri);
                mService.syncSendEvent(this, intent);
            } else {
                // Perform directly when the source is not a directory.
                _doNextAction();
            }
        }
    }

    /**
     * Removing pending steps before sending collapses them into one queue step; each step runs at
     * most one operation.
     */
    private void _doNextAction() {
        Handler handler = getHandler();
        handler.removeMessages(MSG_ID_NEXT);
        handler.sendEmptyMessage(MSG_ID_NEXT);
    }

    /**
     * Advances mCurrentId past ids whose messages were canceled out of the map, and returns the
     * first message still present, or null once mCurrentId reaches mLatestId. Example: with ids 3
     * and 4 queued and 3 canceled, mCurrentId goes 2→3 (null)→4 and message 4 is returned.
     */
    private synchronized Message nextAction() {
        Message msg = null;
        while (msg == null && mCurrentId < mLatestId) {
            mCurrentId++;
            msg = mActionMap.get(mCurrentId);
            mActionMap.remove(mCurrentId);
        }

        return msg;
    }

    /**
     * Cancel the operation which is specified by id
     * 
     * @param opId
     *            the operation id
     * @return true when succeeded, otherwise false
     */
    public synchronized boolean cancelAction(int opId) {
        // Still queued means the message is dropped and recycled, and the method returns true.
        // Running means the API looper thread is interrupted. Dequeued but not yet started means
        // mCanceledId is set. The last two cases return false.
        Message msg = mActionMap.get(opId);
        boolean remove = msg != null;
        if (remove) {
            mActionMap.remove(opId);
            msg.recycle();
        } else if (opId == mRunningId) {
            try {
                // This interrupts the whole looper thread; doAction clears the flag after each
                // operation.
                getHandler().getLooper().getThread().interrupt();
            } catch (Exception t) {
                Log.e(LOG_TAG, "cancelAction error", t);
            }
        } else if (opId == mCurrentId) {
            mCanceledId = opId;
        }
        return remove;
    }

    /**
     * True when every issued id has been dequeued and nothing is waiting; a running operation does
     * not count.
     */
    private synchronized boolean isEmpty() {
        return mCurrentId == mLatestId && mActionMap.size() <= 0;
    }

    @Override
    public long needKeepService() {
        // Returns 0 when idle and -1 while operations are waiting.
        return isEmpty() ? 0 : -1;
    }

    @Override
    public int delete(String account, String path, ICallback callback)
            throws RemoteException {
        // obtainMessage ties the message to the handler and stores the callback as obj; doAction
        // reads the bundle keys back.
        Message msg = getHandler().obtainMessage(MSG_ID_DELETE, callback);
        Bundle b = msg.getData();
        b.putString("account", account);
        b.putString("from", path);
        return addAction(msg);
    }

    @Override
    public int copy(String account, String from, String to, ICallback callback)
            throws RemoteException {
        Message msg = getHandler().obtainMessage(MSG_ID_COPY, callback);
        Bundle b = msg.getData();
        b.putString("account", account);
        b.putString("from", from);
        b.putString("to", to);
        return addAction(msg);
    }

    @Override
    public int move(String account, String from, String to, ICallback callback)
            throws RemoteException {
        Message msg = getHandler().obtainMessage(MSG_ID_MOVE, callback);
        Bundle b = msg.getData();
        b.putString("account", account);
        b.putString("from", from);
        b.putString("to", to);
        return addAction(msg);
    }

    @Override
    public int rename(String account, String from, String to, ICallback callback)
            throws RemoteException {
        Message msg = getHandler().obtainMessage(MSG_ID_RENAME, callback);
        Bundle b = msg.getData();
        b.putString("account", account);
        b.putString("from", from);
        b.putString("to", to);
        return addAction(msg);
    }

    @Override
    public int metadata(String account, String from, String to,
            ICallback callback) throws RemoteException {
        // The to path is stored here, but _doMetadata uses only the source path.
        Message msg = getHandler().obtainMessage(MSG_ID_METADATA, callback);
        Bundle b = msg.getData();
        b.putString("account", account);
        b.putString("from", from);
        b.putString("to", to);
        return addAction(msg);
    }

    @Override
    public int mkdirs(String account, String path, ICallback callback)
            throws RemoteException {
        Message msg = getHandler().obtainMessage(MSG_ID_MKDIRS, callback);
        Bundle b = msg.getData();
        b.putString("account", account);
        // The directory path is stored under "from", the key that doAction reads as the path.
        b.putString("from", path);
        return addAction(msg);
    }

    /**
     * Runs one dequeued operation on the handler thread. Validation, cancellation and API failures
     * go into the Result instead of propagating, and that Result always reaches the callback when
     * one exists. Only a message without data throws.
     */
    private Result doAction(Message msg, boolean queue) {
        Bundle params = msg == null ? null : msg.peekData();
        if (params == null) {
            throw new IllegalArgumentException("Invalid params.");
        }
        String account = params.getString("account");
        String path = params.getString("from");
        String to = params.getString("to");
        Result result = new Result(account);

        ICallback callback = null;
        InterruptedHandler handler = null;
        if (msg.obj instanceof CallbackHolder) {
            CallbackHolder holder = (CallbackHolder) msg.obj;
            callback = holder.mCallback;
            handler = holder.mInterruptedHandler;
        } else if (msg.obj instanceof ICallback) {
            callback = (ICallback) msg.obj;
        }
        MiDriveApi api = getApi();
        try {
            if (TextUtils.isEmpty(account)) {
                throw new IllegalArgumentException(
                        "account should not be empty.");
            }

            if (api == null) {
                throw new Exception("Miss valid API, please login again!");
            }

            // Record the running operation.
            synchronized (this) {
                // Catches a cancel that arrived after nextAction dequeued this operation.
                // mCanceledId is -1 until a cancel happens, so it cannot match a dequeued id
                // before then.
                if (mCanceledId == mCurrentId) {
                    throw new InterruptedException();
                }
                mRunningId = mCurrentId;
            }

            // Each branch checks its required paths first, so an empty path fails before any API
            // call is made.
            switch (msg.what) {
                case MSG_ID_COPY:
                    assertParams(path, to);
                    _doCopy(api, account, path, to, result);
                    break;
                case MSG_ID_MOVE:
                    assertParams(path, to);
                    _doMove(api, account, path, to, result);
                    break;
                case MSG_ID_RENAME:
                    assertParams(path, to);
                    _doRename(api, account, path, to, result);
                    break;
                case MSG_ID_DELETE:
                    assertParams(path);
                    _doDelete(api, account, path, result);
                    break;
                case MSG_ID_MKDIRS:
                    assertParams(path);
                    _doMakedir(api, account, path, result);
                    break;
                case MSG_ID_METADATA:
                    assertParams(path);
                    _doMetadata(api, account, path, result);
                    break;
                default:
                    break;
            }

            // Reset the running id after finishing an operation.
            synchronized (this) {
                // Reached only when the operation returns normally. A cancel that came too late to
                // stop it leaves no interrupt behind for the next operation.
                mRunningId = -1;
                Thread.interrupted();
            }

        } catch (Exception t) {
            Log.e(LOG_TAG, "Meet exception when handle action.", t);
            synchronized (this) {
                mRunningId = -1;
                // Clears any interrupt left by cancelAction so the next operation starts without
                // one pending.
                Thread.interrupted();
            }
            result.setError(t);
            // An InterruptedException runs the holder's hook when one was supplied.
            if (t instanceof InterruptedException && handler != null) {
                handler.onInterrupted();
            }
        }

        if (callback != null) {
            try {
                callback.done(result);
            } catch (RemoteException e) {
                Log.e(LOG_TAG, "Unscheduled exception.", e);
            }
        }

        return result;
    }

    /**
     * Throws for any empty or null argument; a call with no arguments passes.
     */
    private static void assertParams(String... params) {
        if (params != null && params.length > 0) {
            for (String param : params) {
                if (TextUtils.isEmpty(param)) {
                    throw new IllegalArgumentException("Invalid params.");
                }
            }
        }
    }

    /**
     * Normalizes the target with getStablePath and calls the API with the account parsed as a long
     * user id. A non-numeric account throws and ends as an error Result. It then sends a COPY
     * event carrying both paths and the id map returned by the API.
     */
    private void _doCopy(MiDriveApi api, String account, String from,
            String to, Result res) throws MiException {
        to = MiFile.getStablePath(to);
        long userId = Long.parseLong(account);
        HashMap<String, FileProvider.IDMap> idMap = api.copy(userId, from, to);
        Intent intent = new Intent("IFileInfoService.COPY");
        intent.putExtra("account", account);
        intent.putExtra("IFileInfoService.PATH", from);
        intent.putExtra("IFileInfoService.NEW_PATH", to);
        intent.putExtra("idMap", idMap);
        mService.syncSendEvent(this, intent);
    }

    /**
     * Follows the same steps as _doCopy but has no id map. LocalIndexService uses the MOVE event
     * to move its saved local copy.
     */
    private void _doMove(MiDriveApi api, String account, String from,
            String to, Result res) throws MiException, InterruptedException {
        to = MiFile.getStablePath(to);
        long userId = Long.parseLong(account);
        api.move(userId, from, to);
        Intent intent = new Intent("IFileInfoService.MOVE");
        intent.putExtra("account", account);
        intent.putExtra("IFileInfoService.PATH", from);
        intent.putExtra("IFileInfoService.NEW_PATH", to);
        mService.syncSendEvent(this, intent);
    }

    /**
     * Follows the same steps as _doMove but announces RENAME.
     */
    private void _doRename(MiDriveApi api, String account, String from,
            String to, Result res) throws MiException, InterruptedException {
        to = MiFile.getStablePath(to);
        long userId = Long.parseLong(account);
        api.rename(userId, from, to);
        Intent intent = new Intent("IFileInfoService.RENAME");
        intent.putExtra("account", account);
        intent.putExtra("IFileInfoService.PATH", from);
        intent.putExtra("IFileInfoService.NEW_PATH", to);
        mService.syncSendEvent(this, intent);
    }

    /**
     * This is the only operation that sends no event; the fetched MiDriveFile reaches the caller
     * inside the Result bundle.
     */
    private void _doMetadata(MiDriveApi api, String account, String from,
            Result res) throws MiException, InterruptedException {
        long userId = Long.parseLong(account);
        MiDriveFile info = api.metadata(userId, from);
        res.getBundle().putParcelable("IFileInfoService.METADATA_INFO_FILE", info);
    }

    /**
     * The source path is not normalized here, and the DELETE event carries it as given;
     * LocalIndexService drops the index records for it.
     */
    private void _doDelete(MiDriveApi api, String account, String from,
            Result res) throws MiException, InterruptedException {
        long userId = Long.parseLong(account);
        api.delete(userId, from, false);
        Intent intent = new Intent("IFileInfoService.DELETE");
        intent.putExtra("account", account);
        intent.putExtra("IFileInfoService.PATH", from);
        mService.syncSendEvent(this, intent);
    }

    /**
     * Normalizes the path, creates the directories, and sends MKDIR with the id map the API
     * returned.
     */
    void _doMakedir(MiDriveApi api, String account, String from, Result res)
            throws MiException, InterruptedException {
        from = MiFile.getStablePath(from);
        long userId = Long.parseLong(account);
        HashMap<String, FileProvider.IDMap> idMap = api.mkdirs(userId, from);
        Intent intent = new Intent("IFileInfoService.MKDIR");
        intent.putExtra("account", account);
        intent.putExtra("IFileInfoService.PATH", from);
        intent.putExtra("idMap", idMap);
        mService.syncSendEvent(this, intent);
    }

    /**
     * Queue steps hand out the next operation. Each operation step runs doAction and then posts a
     * fresh queue step, so operations run one at a time in id order.
     */
    private class ActionHandler extends Handler {

        public ActionHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ID_NEXT:
                    Message action = nextAction();
                    if (action != null) {
                        // The message was obtained from this handler, so it comes back here under
                        // its operation id, ahead of any queue step posted meanwhile.
                        sendMessageAtFrontOfQueue(action);
                    }
                    break;
                case MSG_ID_COPY:
                case MSG_ID_MOVE:
                case MSG_ID_DELETE:
                case MSG_ID_MKDIRS:
                case MSG_ID_METADATA:
                case MSG_ID_RENAME:
                    try {
                        // doAction throws only for a message without data; catching it here keeps
                        // the queue moving.
                        doAction(msg, false);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "Meet excrption", e);
                    }
                    removeMessages(MSG_ID_NEXT);
                    sendEmptyMessage(MSG_ID_NEXT);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
