/*
 * Schedules and tracks file transfers for the current account. Waiting rows are read from the
 * provider into a prepare queue (unprepared rows) and an execute queue (prepared rows), and each
 * queue's listener starts up to two worker threads. A separate immediate thread handles the single
 * row with _order=0. State changes arrive as service events or actions and run on a shared looper
 * thread. DatabaseCommitManager batches per-item updates on its own thread and flushes them before
 * every queue query. onCreate must run before onStart, event delivery or any queue query, because
 * it builds the looper, queues and the static commit manager that those paths use.
 */
package com.android.midrive.service.impl;

import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.android.midrive.ConfigFactory;
import com.android.midrive.api.MiDriveApi;
import com.android.midrive.model.Settings;
import com.android.midrive.provider.MiDriveProvider;
import com.android.midrive.provider.data.ITransDef;
import com.android.midrive.provider.transport.TransItem;
import com.android.midrive.provider.transport.TransProvider;
import com.android.midrive.provider.transport.TransReq;
import com.android.midrive.service.IMiDriveService;
import com.android.midrive.service.MiDriveService;
import com.android.midrive.service.impl.trans.ExecuteThread;
import com.android.midrive.service.impl.trans.ITranServDef;
import com.android.midrive.service.impl.trans.ImmediateThread;
import com.android.midrive.service.impl.trans.PrepareThread;
import com.android.midrive.service.impl.trans.ThreadContainer;
import com.android.midrive.service.impl.trans.TransportQueue;
import com.android.midrive.util.FileUtils;
import com.android.midrive.util.MoreCloseables;
import com.android.midrive.util.NetworkHelper;
import com.android.midrive.util.SQLUtility;
import com.xiaomi.micloudsdk.utils.CloudUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import miui.os.Environment;

/**
 * Registered with MiDriveService as an event and action listener. The service reaches it only
 * through that routing, since getBinder returns null.
 */
public class TransportService implements IMiDriveService, ITranServDef, ITransDef{
    /**
     * Upper bound on concurrent execute threads, enforced in the execute listener's onSizeChanged.
     */
    private static final int MAX_EXECUTE_THREAD_NUM = 2;
    /**
     * Upper bound on concurrent prepare threads, enforced in the prepare listener's onSizeChanged.
     */
    private static final int MAX_PREPARE_THREAD_NUM = 2;
    private static final String THREAD_NAME = "TransportService";
    private static final int MSG_RESET_THREAD = 1003;
    private static final int MSG_UPDATE_STATE = 1002;
    /**
     * Net-type filter used only while on a mobile connection, so those queries keep just the rows
     * that carry this accept value.
     */
    private static final int[] WHERE_ALL_NET_ACCEPT = {NET_TYPE_ALL};
    /**
     * Events that make both queues re-read the database. LOGOUT is not in this set; it resets
     * running rows instead.
     */
    private static final Set<String> REQUERY_EVENT_SET = new HashSet<String>();
    private static final Uri BASE_URI = TransItem.getContentUri();
    /**
     * One MiB; isSdFull reports full when free space drops below this.
     */
    private static final int STORAGE_MIN_SIZE = 1024 * 1024;

    /**
     * Static, so getDbCommitManager can reach it without an instance. It is null until the first
     * onCreate and is replaced by each later onCreate.
     */
    private static DatabaseCommitManager mCommitManagerInst = null;
    private final MiDriveService mService;
    private final ContentResolver mResolver;
    private ActionHandler mHandler;
    private HandlerThread mCommonThread;
    private TransportQueue mPrepareQueue;
    private TransportQueue mExecuteQueue;
    private ThreadContainer mPrepareThreads;
    private ThreadContainer mExecuteThreads;
    private ImmediateThread mImmediateThread;
    private TransportQueue.IQueueListener mPrepareQueueListener = new TransportQueue.IQueueListener() {

        @Override
        public Cursor query(int remains) {
            Cursor cursor = null;
            // Queries only when getWait finds nothing to wait for; otherwise the queue gets a null
            // cursor.
            if( checkEnv() ) {
                // force flush commit queue
                mCommitManagerInst.handleCommitState( DatabaseCommitManager.STATE_NEED_FLUSH_BEFORE_QUERY,
                                                           null,
                                                           null );
                String account = mApi.getAccountName();
                int[] state = {STATE_WAITING};
                final boolean mobileconnected = NetworkHelper.isMobile(mService);
                // On mobile data only rows accepting every network type are picked; on other
                // connections null is passed, so no net filter is given.
                int[] netAccepts = mobileconnected ? WHERE_ALL_NET_ACCEPT : null;
                Uri uri = TransReq.generateNoPathUri(account, -1, -1, state, netAccepts, null);
                // The prepare queue takes unprepared rows, and _order>0 leaves out the immediate
                // row (_order=0) that queryImmediate handles.
                String selection = "_prepared=0 and _order>0";
                // The row cap rides on the sort clause, so remains=5 gives "_order asc limit 5".
                String sortOrder = "_order asc limit " + remains;
                cursor = mResolver.query(uri, null, selection, null, sortOrder);
            }

            return cursor;
        }

        @Override
        public void onSizeChanged(int size) {
            // Threads are only ever added here, never removed. With 0 threads and size 3,
            // min(3,2)=2 threads start; with 1 thread and size 0, min(1,2)=1, so nothing starts.
            int threadCount = Math.min(mPrepareThreads.size()+size, MAX_PREPARE_THREAD_NUM);

            while(mPrepareThreads.size()<threadCount) {
                PrepareThread thread = new PrepareThread(mService, mPrepareQueue);
                mPrepareThreads.putAndStart(thread);
            }

        }

    };

    private TransportQueue.IQueueListener mExecuteQueueListener = new TransportQueue.IQueueListener() {

        @Override
        public Cursor query(int remains) {
            Cursor cursor = null;
            if( checkEnv() ) {
                // force flush commit queue
                mCommitManagerInst.handleCommitState( DatabaseCommitManager.STATE_NEED_FLUSH_BEFORE_QUERY,
                                                           null,
                                                           null );
                String account = mApi.getAccountName();
                int[] state = {STATE_WAITING};
                final boolean mobileconnected = NetworkHelper.isMobile(mService);
                int[] netAccepts = mobileconnected ? WHERE_ALL_NET_ACCEPT : null;
                Uri uri = TransReq.generateNoPathUri(account, -1, -1, state, netAccepts, null);
                // Same query as the prepare queue, except it takes rows already marked
                // _prepared=1.
                String selection = "_prepared=1 and _order>0";
                String sortOrder = "_order asc limit " + remains;
                cursor = mResolver.query(uri, null, selection, null, sortOrder);
            }

            return cursor;
        }

        @Override
        public void onSizeChanged(int size) {
            // Same capping as the prepare side, for example 1 thread plus size 4 gives min(5,2)=2,
            // so one more thread starts.
            int threadCount = Math.min(mExecuteThreads.size()+size, MAX_EXECUTE_THREAD_NUM);

            while(mExecuteThreads.size()<threadCount) {
                ExecuteThread thread = new ExecuteThread(mService, mExecuteQueue);
                mExecuteThreads.putAndStart(thread);
            }
        }

    };

    private MiDriveApi mApi;

    static {
        REQUERY_EVENT_SET.add("MiDrive.CONNECTIVITY_CHANGE");
        REQUERY_EVENT_SET.add("MiDrive.MOUNT_STATE");
        REQUERY_EVENT_SET.add("MiDrive.LOGINED");
    }

    public static enum Wait {
        sdcard_lose,
        sdcard_full,
        wifi,
        net,
        login,
        space_full;
    }

    /**
     * Checks run in a fixed order and the first failure wins, so an unmounted card is reported
     * even when the network is also down. Null means transfers may run. This method never returns
     * sdcard_full or wifi.
     */
    public static Wait getWait(Context context) {
        if(!"mounted".equals(Environment.getExternalStorageState())) {
            return Wait.sdcard_lose;
        }

        if(!NetworkHelper.isNetworkAvailable(context)) {
            return Wait.net;
        }

        if(Settings.isSpaceFull()) {
            return Wait.space_full;
        }

        if(CloudUtils.getXiaomiAccount(context)==null) {
            return Wait.login;
        }

        return null;
    }

    /**
     * Measures the free space of the parent directory of the configured local file root. For
     * example, 512 KiB free is below 1 MiB, so it returns true.
     */
    public static boolean isSdFull(Context context) {
        File sdRoot = new File(ConfigFactory.getConfig(context).getLocalFileRoot());
        String path = sdRoot.getParent() + File.separator;
        long availables = FileUtils.getFreeSize(path);

        if(availables < STORAGE_MIN_SIZE) {
            return true;
        } else {
            return false;
        }
    }
    public TransportService(MiDriveService service) {
        mService = service;
        mResolver = service.getContentResolver();
        mApi = new MiDriveApi(service);
    }

    /**
     * Creates the shared HandlerThread lazily, and again whenever the previous one is null or has
     * died. The new thread is kept in mCommonThread so later calls reuse it.
     */
    public Looper getLooper() {
        HandlerThread looperThread = mCommonThread;
        if(looperThread==null || !looperThread.isAlive()) {
            looperThread = new HandlerThread(THREAD_NAME);
            looperThread.setPriority(Thread.NORM_PRIORITY);
            looperThread.start();
            mCommonThread = looperThread;
        }

        return looperThread.getLooper();
    }

    @Override
    public void onCreate() {
        // The looper comes first because the action handler and both queues are bound to it.
        Looper looper = getLooper();
        mHandler = new ActionHandler(looper);
        mPrepareThreads = new ThreadContainer();
        mExecuteThreads = new ThreadContainer();
        // Both queues run on the common looper and are given the value 100 along with their
        // listener.
        mPrepareQueue = new TransportQueue(mPrepareQueueListener, 100, looper);
        mExecuteQueue = new TransportQueue(mExecuteQueueListener, 100, looper);
        mService.registerEventListener("MiDrive.CONNECTIVITY_CHANGE", TransportService.this);
        mService.registerEventListener("MiDrive.MOUNT_STATE", TransportService.this);
        mService.registerEventListener("MiDrive.LOGINED", TransportService.this);
        mService.registerEventListener("MiDrive.LOGOUT", TransportService.this);
        mService.registerActionListener("ITransportService.RELOAD_PREPARE", TransportService.this);
        mService.registerActionListener("ITransportService.RELOAD_EXECUTE", TransportService.this);
        mService.registerActionListener("ITransportService.RELOAD_IMMEDIATE", TransportService.this);
        mService.registerActionListener("ITransportService.UPDATE_STATE", TransportService.this);
        mService.registerActionListener("ITransportService.TRANS_STATE_CHANGED", TransportService.this);

        // launch the db commit thread handler
        mCommitManagerInst = new DatabaseCommitManager();
    }

    @Override
    public void onStart() {
        // Rows left in the running state by an earlier run are turned back to waiting, with one
        // update event sent per account and extras group.
        resetDb();
    }

    @Override
    public void onDestroy() {
        mService.unregisterEventListener("MiDrive.CONNECTIVITY_CHANGE", TransportService.this);
        mService.unregisterEventListener("MiDrive.MOUNT_STATE", TransportService.this);
        mService.unregisterEventListener("MiDrive.LOGINED", TransportService.this);
        mService.unregisterEventListener("MiDrive.LOGOUT", TransportService.this);
        mService.unregisterActionListener("ITransportService.RELOAD_PREPARE");
        mService.unregisterActionListener("ITransportService.RELOAD_EXECUTE");
        mService.unregisterActionListener("ITransportService.RELOAD_IMMEDIATE");
        mService.unregisterActionListener("ITransportService.UPDATE_STATE");
        mService.unregisterActionListener("ITransportService.TRANS_STATE_CHANGED");

        // stop the transfer threads, so none runs on after the service
        mPrepareThreads.quitAll();
        mExecuteThreads.quitAll();
        if (mImmediateThread != null) {
            mImmediateThread.quit(true);
        }

        // Quitting the common looper stops the ActionHandler and any queue work posted to that
        // thread.
        Looper looper = getLooper();
        if( looper!=null ) {
            looper.quit();
        }

        // recycle the db operate instance
        mCommitManagerInst.recycle();
    }

    @Override
    public long needKeepService() {
        // A running transfer thread keeps the service; the stop check comes back 2 s plus 1 s later.
        boolean running = mPrepareThreads.size() > 0 || mExecuteThreads.size() > 0
                || (mImmediateThread != null && !mImmediateThread.isStopped());
        // Returns 1000 while any prepare, execute or live immediate thread exists, and 0 once none
        // does.
        return running ? 1000L : 0L;
    }

    @Override
    public IBinder getBinder() {
        return null;
    }

    @Override
    public void onReceiveEvent(IMiDriveService service, Intent intent) {
        String event = intent.getAction();
        // Connectivity, mount and login changes can make rows eligible or ineligible, so both
        // queues re-read.
        if(REQUERY_EVENT_SET.contains(event)) {
            mPrepareQueue.requery();
            mExecuteQueue.requery();
        }

        if(service != null && !TextUtils.isEmpty(event)) {
            if("MiDrive.CONNECTIVITY_CHANGE".endsWith(event)) {
                // The reset is posted so it runs on the common looper thread rather than on the
                // caller's thread.
                mHandler.sendEmptyMessage(MSG_RESET_THREAD);
            }

            if("MiDrive.LOGOUT".equals(event)) {
                // On logout the running rows are moved back to waiting, synchronously on the
                // calling thread.
                resetDb();
            }
        }
    }

    @Override
    public void onEventSent(Intent intent) {
        // DO NOTHING
    }

    @Override
    public void onReceiveAction(Intent intent) {
        String action = intent.getAction();
        if("ITransportService.RELOAD_PREPARE".equals(action)) {
            mPrepareQueue.requery();
        } else  if("ITransportService.RELOAD_EXECUTE".equals(action)) {
            // Reloading the execute queue also reloads the prepare queue.
            mPrepareQueue.requery();
            mExecuteQueue.requery();
        } else if("ITransportService.RELOAD_IMMEDIATE".equals(action)) {
            reloadImmediate();
        } else if("ITransportService.UPDATE_STATE".equals(action)) {
            // The database work for a state change is moved onto the common looper through
            // ActionHandler, with the intent extras passed as message data.
            Message msg = mHandler.obtainMessage(MSG_UPDATE_STATE);
            msg.setData(intent.getExtras());
            msg.sendToTarget();
        } else if("ITransportService.TRANS_STATE_CHANGED".equals(action)) {
            // This action comes from sendUpdateEvent's startService branch. Re-sending with this
            // service as the sender takes the event-and-broadcast branch, so the relay happens
            // only once.
            String account = intent.getStringExtra("account");
            String extras = intent.getStringExtra("extra_extras");
            int state = intent.getIntExtra("extra_state", -1);
            Uri uri = intent.getParcelableExtra("extra_uri");
            int error = intent.getIntExtra("error", 0);
            int[] ids = intent.getIntArrayExtra("extra_id");
            sendUpdateEvent(this, mService, account, state, extras, uri, error, ids);
        }
    }

    public TransportQueue getExecuteQueue() {
        return mExecuteQueue;
    }

    public boolean checkEnv() {
        Wait wait = getWait(mService);
        return wait==null;
    }

    /**
     * Tasks are cancelled before each database write so no worker keeps running on a row being
     * changed. Waiting rows trigger a requery only if some row was updated. Unlisted states change
     * nothing in the database, but the update event is still sent.
     */
    private void updateState(String account, String extra, Uri uri, int state, int... ids) {
        ContentValues values = new ContentValues();
        values.put("state", state);
        // Null or empty ids give "1=2", so no row is touched.
        String where = getSelectionByIds(ids);
        switch(state) {
        case STATE_WAITING: {
            cancelTasks(ids);
            int count = mResolver.update(BASE_URI, values, where, null);

            if(count>0) {
                mPrepareQueue.requery();
                mExecuteQueue.requery();
            }

            break;
        }
        case STATE_PAUSED: {
            // cancel tasks from threads
            cancelTasks(ids);
            // Takes the execute queue's lock around the pause write, so the write cannot
            // interleave with other code holding that same lock.
            ReentrantLock l = mExecuteQueue.getLocker();
            try {
                l.lock();
                mResolver.update(BASE_URI, values, where, null);
            } finally {
                l.unlock();
            }
            break;
        }
        case STATE_DELETED: {
            cancelTasks(ids);
            // Deleted rows are removed from the table rather than given a new state value.
            mResolver.delete(BASE_URI, where, null);

            break;
        }
        default:
            // do nothing
        }

        sendUpdateEvent(this, mService, account, state, extra, uri, 0, ids);
    }

    /**
     * A null array does nothing. Otherwise the ids are taken out of both queues, cancelled in both
     * thread containers, and cancelled in the immediate thread if it is still running.
     */
    private void cancelTasks(int[] arrs) {
        Set<Integer> ids = convert2Set(arrs);
        if(ids!=null && ids.size()>0) {
            mPrepareQueue.removeAll(ids);
            mExecuteQueue.removeAll(ids);
            mPrepareThreads.cancel(ids);
            mExecuteThreads.cancel(ids);
            if(mImmediateThread!=null&&!mImmediateThread.isStopped()) {
                mImmediateThread.cancelIfHas(ids);
            }
        }
    }

    /**
     * Any running immediate thread is interrupted before the lookup. If no _order=0 row exists,
     * mImmediateThread keeps pointing at the old, interrupted thread.
     */
    private void reloadImmediate() {
        if(mImmediateThread!=null&&!mImmediateThread.isStopped()) {
            mImmediateThread.interrupt();
        }

        TransItem item = queryImmediate();
        if(item!=null) {
            mImmediateThread = new ImmediateThread(mService, item);
            mImmediateThread.start();
        }
    }

    /**
     * Looks up the current account's single _order=0 row in the transport provider. Any exception
     * is logged and null is returned.
     */
    private TransItem queryImmediate() {
        TransItem item = null;
        Cursor cursor = null;
        try {
            String account = mApi.getAccountName();
            cursor = mResolver.query(TransProvider.getContentUri(), 
                    null, 
                    "account=? and _order=0",
                    new String[]{account}, 
                    null);
            // Only the first matching row is used.
            if(cursor.moveToFirst() && !cursor.isAfterLast()) {
                item = new TransItem(cursor);
            }
        } catch (Exception e) {
            Log.e(THREAD_NAME, "query immediate error", e);
        } finally {
            MoreCloseables.closeQuietly(null, cursor);
        }

        return item;
    }

    /**
     * Only the execute threads are reset; the prepare threads and the immediate thread are left as
     * they are.
     */
    private void reset() {
        mExecuteThreads.reset();
    }

    private void resetDb() {
        // put records left in state 1 back to state 0
        Uri uri = TransReq.generateNoPathUri(null, -1, -1, new int[]{STATE_RUNNING}, null, null);
        updateState(uri, STATE_WAITING);
    }

    /**
     * The rows are sorted by account and extras so each group is contiguous, and each group gets
     * one update and one event. For example, rows (A,x,1), (A,x,2), (A,y,3) give ids {1,2} for A/x
     * and then {3} for A/y.
     */
    private void updateState(Uri uri, int toState) {
        String[] projection = {"_id", "account", "extras"};
        String sortOrder = "account, extras";

        Cursor cursor = null;
        try {
            cursor = mResolver.query(uri, projection, null, null, sortOrder);
            if(cursor==null)
                return;

            int idIdx = cursor.getColumnIndex("_id");
            int accountIdx = cursor.getColumnIndex("account");
            int extrasIdx = cursor.getColumnIndex("extras");
            String lastAccount = null;
            String lastExtra = null;
            Set<Integer> ids = new HashSet<Integer>();
            // On an empty cursor isAfterLast is already true, so the loop body never runs.
            cursor.moveToFirst();
            while(!cursor.isAfterLast()) {
                String account = cursor.getString(accountIdx);
                String extra = cursor.getString(extrasIdx);
                // TextUtils.equals treats two nulls as equal, so rows with null account or extras
                // still group together.
                if(!TextUtils.equals(account, lastAccount) ||
                        !TextUtils.equals(extra, lastExtra)) {
                    if(!ids.isEmpty()) {
                        updateState(toState, lastAccount, lastExtra, ids.toArray(new Integer[ids.size()]));
                        ids.clear();
                    }
                    lastAccount = account;
                    lastExtra = extra;
                }

                ids.add(cursor.getInt(idIdx));
                cursor.moveToNext();
            }
            // Flushes the last group, which no following row closes.
            if(!ids.isEmpty())
                updateState(toState, lastAccount, lastExtra, ids.toArray(new Integer[ids.size()]));
        } catch (Exception e) {
            Log.e(THREAD_NAME, "update state " + toState + " error", e);
        } finally {
            MoreCloseables.closeQuietly(null, cursor);
        }
    }

    private void updateState(int state, String account, String extra, Integer... ids) {
        ContentValues values = new ContentValues();
        values.put("state", state);
        // Builds an "_id IN (...)" clause through SQLUtility. The update event carries a null uri
        // and error 0.
        String where = SQLUtility.getSelectionWithTemplate("%s IN ( %s )", "_id", SQLUtility.genInValue((Object[])ids));
        mResolver.update(TransItem.getContentUri(), values, where, null);
        sendUpdateEventIds(this, mService, account, state, extra, null, 0, ids);
    }

    /**
     * A single id gives "_id=7", several give "_id IN (3,5,9)", and null or empty gives "1=2",
     * which matches no row.
     */
    public static String getSelectionByIds(int[] ids) {
        String idsSelection;
        if(ids != null && ids.length != 0) {
            StringBuilder selectionBuilder;
            if (ids.length == 1) {
                idsSelection = "_id=" + ids[0];
            } else {
                selectionBuilder = new StringBuilder();
                selectionBuilder.append("_id").append(" IN (");
                for (int i = 0; i < ids.length; i++) {
                    selectionBuilder.append(ids[i]);
                    if (i != ids.length - 1) {
                        selectionBuilder.append(",");
                    } else {
                        selectionBuilder.append(")");
                    }
                }
                idsSelection = selectionBuilder.toString();
            }
        } else {
            idsSelection = "1=2";
        }
        return idsSelection;
    }

    /**
     * Unboxes the ids for sendUpdateEvent, turning null elements into 0.
     */
    public static void sendUpdateEventIds(IMiDriveService service, Context context, String account, int state, String extras, Uri uri, int errCode, Integer... ids) {
        int[] arrs = new int[ids.length];
        for (int i = 0; i < ids.length; i++) {
            arrs[i] = ids[i]==null ? 0 : ids[i];
        }
        sendUpdateEvent(service, context, account, state, extras, uri, errCode, arrs);
    }

    /**
     * 发送传输进度事件和广播
     */
    public static void sendTransProgressEvent(Context context, IMiDriveService sender, TransItem item) {
        // Sends nothing for a null context, a null item or a non-positive id.
        if(context==null||item==null) {
            return;
        }

        final int id = item.getId();
        if(id<=0) {
            return;
        }

        Intent intent = new Intent();
        intent.putExtra("account", item.getString("account"));
        intent.putExtra("extra_id", item.getId());
        intent.putExtra("extra_uri", item.getPathUri());
        intent.putExtra("extra_cur_size", item.getLong("cur_size"));
        intent.putExtra("extra_total_size", item.getLong("total_size"));

        // Inside the service, a copy goes out as the internal UPDATE_PROCESS event. The
        // TRANS_PROCESS broadcast is sent in every case that passes the checks above.
        if(context instanceof MiDriveService) {
            // send event with service
            Intent serviceIntent = new Intent(intent);
            serviceIntent.setAction("ITransportService.UPDATE_PROCESS");
            ((MiDriveService)context).sendEvent(sender, serviceIntent);
        }

        // send broadcast
        intent.setAction("TRANS_PROCESS");
        context.sendBroadcast(intent);
    }

    /**
     * With a sender and the service as context, it sends the internal UPDATE_STATE event and the
     * TRANS_STATE_CHANGED broadcast directly. Otherwise it starts MiDriveService with
     * TRANS_STATE_CHANGED, and onReceiveAction calls this method again with the service as sender.
     */
    public static void sendUpdateEvent(IMiDriveService sender, Context context, String account, int state, String extras, Uri uri, int errCode, int... ids) {
        Intent intent = new Intent();
        intent.putExtra("account", account);
        intent.putExtra("extra_state", state);
        intent.putExtra("extra_extras", extras);
        intent.putExtra("extra_uri", uri);
        intent.putExtra("error", errCode);
        intent.putExtra("extra_id", ids);

        if(sender != null && context instanceof MiDriveService) {
            // send event with service
            intent.setAction("ITransportService.UPDATE_STATE");
            ((MiDriveService)context).sendEvent(sender, intent);

            // send broadcast
            Intent broadcast = new Intent(intent);
            broadcast.setAction("TRANS_STATE_CHANGED");
            context.sendBroadcast(broadcast);
        } else {
            // start service to send event
            intent.setAction("ITransportService.TRANS_STATE_CHANGED");
            // The explicit class sends the intent to MiDriveService, where this object is
            // registered for the action in onCreate.
            intent.setClass(context, MiDriveService.class);
            context.startService(intent);
        }
    }

    /**
     * Null stays null, so cancelTasks skips it. Duplicate ids collapse into one entry.
     */
    private static Set<Integer> convert2Set(int[] arrs) {
        if(arrs==null) {
            return null;
        }

        Set<Integer> ret = new HashSet<Integer>();
        for (int id : arrs) {
            ret.add(id);
        }

        return ret;
    }

    /**
     * Returns null until an instance has run onCreate.
     */
    public static DatabaseCommitManager getDbCommitManager() {
        return mCommitManagerInst;
    }

    // it should be a single instance
    public class DatabaseCommitManager implements Handler.Callback {
        /**
         * Asks handleCommitState to record or merge a pending update for one item and schedule a
         * delayed flush.
         */
        public static final int STATE_NEED_COMMIT_WITH_TRANSITEM_OBJECT = 0x01;
        /**
         * Used both as a handleCommitState request for an immediate flush and as the message code
         * of that flush.
         */
        public static final int STATE_NEED_FLUSH_BEFORE_QUERY = 0x02;
        private Handler mHandler;
        private final ReentrantLock lock = new ReentrantLock();

        /**
         * Provider operations built from pending items, waiting for applyBatch.
         */
        private ArrayList<ContentProviderOperation>             mCommitCacheQueue;  // resolver's cache
        /**
         * Merged column values for each pending item id, kept in step with mCommitQueue.
         */
        private HashMap<Integer, ContentValues>                 mHashCommitContentValues;
        private HashMap<Integer, TransItem>                     mCommitQueue;   // uncommit queue
        /**
         * Items already written by applyBatch whose events sendEvents has not yet sent.
         */
        private HashMap<Integer, TransItem>                     mCommittedQueue; // committed queue
        private final String                                    mCommitAuthority;
        /**
         * Batching window: a scheduled flush runs at most this long after the last commit.
         */
        private static final int                                COMMIT_FILTER_TIME_BY_MILLISECOND = 1000;   // 1 second
        private long                                            mLatestCommitTimeSnap;

        private DatabaseCommitManager() {
            mCommitCacheQueue = new ArrayList<ContentProviderOperation>();
            mHashCommitContentValues = new HashMap<Integer, ContentValues>();
            mCommitQueue = new HashMap<Integer, TransItem>();
            mCommittedQueue = new HashMap<Integer, TransItem>();
            mCommitAuthority = MiDriveProvider.getAuthority();
            mLatestCommitTimeSnap = 0;
            // Flushes get their own thread, so delayed batching does not block the common looper.
            HandlerThread commitLooping = new HandlerThread ("DBCOMMITMANAGER");
            commitLooping.start();
            mHandler = new Handler(commitLooping.getLooper(), this);
        }

        private Looper                                          getCommitHandlerLoop() {
            return mHandler!=null ? mHandler.getLooper() : null;
        }

        /**
         * Drops all pending and cached updates without writing them, then quits the commit looper.
         */
        public void recycle() {
            try {
                lock.lock();
                mCommitCacheQueue.clear();
                mHashCommitContentValues.clear();
                mCommitQueue.clear();
                mCommittedQueue.clear();
                Looper lp = mHandler.getLooper();
                if( lp!=null ) {
                    lp.quit();
                }
            } catch(Exception e) {
                e.printStackTrace();
            } finally {
                try { lock.unlock(); } catch(Exception e) {}
            }
        }

        @SuppressLint("HandlerLeak")
        public void                                             handleCommitState( int stateCode,
                                                                                     TransItem itemInst,
                                                                                     ContentValues currentContentValues ) {
            switch ( stateCode ) {
                case STATE_NEED_COMMIT_WITH_TRANSITEM_OBJECT: {
                    try {
                        lock.lock();
                        if( mCommitQueue==null ) {
                            mCommitQueue = new HashMap<Integer, TransItem>();
                        }
                        if( mHashCommitContentValues==null ) {
                            mHashCommitContentValues = new HashMap<Integer, ContentValues>();
                        }
                        // A repeated id merges new values over the old ones while keeping the
                        // first item object. For example, {cur_size=10} followed by {cur_size=20,
                        // state=2} becomes {cur_size=20, state=2}.
                        int id = itemInst.getId();
                        if( mCommitQueue.containsKey(id) ) {
                            ContentValues previousCV = mHashCommitContentValues.get(id);
                            previousCV.putAll( currentContentValues );
                            mHashCommitContentValues.put(id, previousCV);
                        } else {
                            mCommitQueue.put( id, itemInst );
                            mHashCommitContentValues.put( id, currentContentValues );
                        }
                        // The delay is 1000 ms minus the time since the last commit, clamped to
                        // 0..1000. A commit 300 ms ago gives 700 ms, one 1500 ms ago gives 0, and
                        // a stamp of 0 gives 0.
                        long timeDiff = Math.min( COMMIT_FILTER_TIME_BY_MILLISECOND,
                                                  Math.max(0, COMMIT_FILTER_TIME_BY_MILLISECOND-
                                                              (System.currentTimeMillis() - getCommitTimeSnap())) );
                        // trigger the commit immd, and avoid handler collector
                        mHandler.sendEmptyMessageDelayed( STATE_NEED_FLUSH_BEFORE_QUERY, timeDiff );
                        // Unlocking here and then checking isHeldByCurrentThread in finally
                        // releases the lock exactly once, whether or not an exception was thrown.
                        lock.unlock();
                    } finally {
                        if( lock.isHeldByCurrentThread() ) {
                            lock.unlock();
                        }
                    }
                    break;
                }
                case STATE_NEED_FLUSH_BEFORE_QUERY: {
                    // Flushes on the caller's thread, so the query that follows reads every
                    // update committed before it.
                    handleMessage( mHandler.obtainMessage( STATE_NEED_FLUSH_BEFORE_QUERY ) );
                    break;
                }
            }
        }

        /**
         * Writes all cached operations in one applyBatch call and stamps the commit time. If
         * applyBatch throws, the cache is not cleared and stays for the next flush.
         */
        private void                                            flushCommitCache() throws Exception {
            if( mCommitCacheQueue.size()>0 ) {
                mResolver.applyBatch(mCommitAuthority, mCommitCacheQueue);
                mCommitCacheQueue.clear();
                setCommitTimeSnap( System.currentTimeMillis() );
            }
        }

        /**
         * Builds one update per pending item, on the item's own uri with its merged values. It
         * then moves the item to the committed map and empties both pending maps.
         */
        private void                                            convertForBatchInsert() {
            if( mCommitQueue.size()>0 ) {
                Iterator<Map.Entry<Integer, TransItem>> iterator = mCommitQueue.entrySet().iterator();
                while( iterator.hasNext() ) {
                    Map.Entry<Integer, TransItem> entry =
                            iterator.next();
                    int id = entry.getKey();
                    TransItem commitItem = entry.getValue();
                    Uri targetUri = commitItem.getUri();
                    ContentValues cv = null;
                    // When the values map is not empty, an item without values is skipped and then
                    // dropped by the clear below.
                    if( mHashCommitContentValues.size() > 0 ) {
                        cv = mHashCommitContentValues.get( id );
                        if( cv==null ) {
                            continue;
                        }
                    }
                    mCommitCacheQueue.add(
                            ContentProviderOperation.newUpdate( targetUri ).withValues( cv ).build() );
                    mCommittedQueue.put( id, commitItem );
                }
                mCommitQueue.clear();
                mHashCommitContentValues.clear();
            }
        }

        /**
         * Sends a state event and a progress event for each written item, reading the fields from
         * the TransItem object rather than from the merged values. It then clears the committed
         * map.
         */
        public void                                             sendEvents() {
            for( TransItem item : mCommittedQueue.values() ) {
                sendUpdateEvent( TransportService.this, mService,
                                 item.getString( "account" ),
                                 item.getInt( "state" ),
                                 item.getString( "extras" ),
                                 item.getPathUri(),
                                 item.getInt( "error" ),
                                 item.getId() );
                sendTransProgressEvent( mService, TransportService.this, item );
            }
            mCommittedQueue.clear();
        }

        @SuppressLint("HandlerLeak")
        @Override
        public boolean                                           handleMessage(Message msg) {
            switch ( msg.what ) {
                case STATE_NEED_FLUSH_BEFORE_QUERY: {
                    try {
                        lock.lock();
                        // Removing the other queued flush messages collapses several delayed
                        // triggers into this single run.
                        mHandler.removeMessages( msg.what );
                        // The first flush stamps the time, so the later delay calculation starts
                        // from a real time.
                        if( getCommitTimeSnap()==0 ) {
                            setCommitTimeSnap( System.currentTimeMillis() );
                        }
                        if( mCommitQueue.size()>0 ) {
                            convertForBatchInsert();
                        }
                        // Events are sent only after the batch has been applied, so listeners see
                        // rows already written.
                        if( mCommitCacheQueue.size()>0 ) {
                            flushCommitCache();
                            sendEvents();
                        }
                        lock.unlock();
                    } catch(Exception e) {
                        Log.e(THREAD_NAME, "commit flush error", e);
                        if( lock.isLocked() ) {
                            lock.unlock();
                        }
                    }

                    break;
                }
            }
            // Returning false lets the Handler go on to its default message handling.
            return false;
        }

        /**
         * Synchronized because the stamp is written on the commit thread and read by threads that
         * call handleCommitState.
         */
        public synchronized void                                setCommitTimeSnap( long timeSnap ) {
            mLatestCommitTimeSnap = timeSnap;
        }

        public synchronized long                                getCommitTimeSnap() {
            return mLatestCommitTimeSnap;
        }
    }

    /**
     * Runs thread resets and state updates on the common looper, one message at a time.
     */
    private class ActionHandler extends Handler {

        public ActionHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
            case MSG_RESET_THREAD:
                reset();
                break;

            case MSG_UPDATE_STATE: {
                Bundle bundle = msg.getData();
                Uri uri = bundle.getParcelable("extra_uri");
                // The target state comes from extra_dest_state, not extra_state. If it is missing,
                // Bundle.getInt gives 0.
                int dstState = bundle.getInt("extra_dest_state");
                String account = bundle.getString("account");
                String extra = bundle.getString("extra_extras");
                int[] ids = bundle.getIntArray("extra_id");

                updateState(account, extra, uri, dstState, ids);
                break;
            }
            default:
                // do nothing;
            }
        }
    }
}
