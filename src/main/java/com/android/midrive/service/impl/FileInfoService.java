/*
 * Keeps a local file-info database in step with the remote drive for one account at a time, as a
 * component hosted by MiDriveService and exposed over IFileInfoService. Host events and actions
 * (connectivity, refresh, copy, move, delete, mkdir, rename, logout, rebuild) arrive through
 * onReceiveEvent and onReceiveAction. File edits go to MiDriveProvider on a data-modifier thread,
 * while sync work becomes tasks queued on a separate sync thread. Finished tasks report back
 * through onComplete and taskComplete, which record progress in SharedPreferences and may chain a
 * cursor-based diff sync. The handlers used on every path are created only in onCreate, so it must
 * run before events are delivered.
 */
package com.android.midrive.service.impl;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;

import com.android.midrive.api.MiDriveApi;
import com.android.midrive.api.MiException;
import com.android.midrive.provider.MiDriveProvider;
import com.android.midrive.provider.data.IFileDef;
import com.android.midrive.provider.file.FileProvider;
import com.android.midrive.provider.file.FileReq;
import com.android.midrive.service.IMiDriveService;
import com.android.midrive.service.MiDriveService;
import com.android.midrive.service.aidl.ICallback;
import com.android.midrive.service.aidl.IFileInfoService;
import com.android.midrive.service.aidl.Result;
import com.android.midrive.service.impl.file.AbsFileSyncTask;
import com.android.midrive.service.impl.file.CursorSyncTask;
import com.android.midrive.service.impl.file.FileInfoModifyHandler;
import com.android.midrive.service.impl.file.FileInfoSyncTask;
import com.android.midrive.service.impl.file.IFileServDef;
import com.android.midrive.service.impl.file.OnTaskCompleteListener;
import com.android.midrive.service.impl.file.SyncTaskHandler;
import com.android.midrive.util.NetworkHelper;
import com.android.midrive.util.Preferences;
import com.xiaomi.drivesdk.data.ThumbnailData;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Serves as the binder stub itself (getBinder returns this), as a hosted service, and as the
 * completion listener for the sync tasks it starts.
 */
public class FileInfoService extends IFileInfoService.Stub implements IMiDriveService,
        IFileServDef, OnTaskCompleteListener {

    private static final String LOG_TAG = "FileInfoService";

    private static final String PREF_NAME = "file_info_serv";

    /**
     * Keys in the file_info_serv preferences; resetSyncState clears the account, sync level, both
     * cursors and the watermark, but leaves the part-sync depth and the network config.
     */
    private static final String PREF_KEY_SYNCED_ACCOUNT = "synced_account";
    private static final String PREF_KEY_FILE_SYNCED = "file_synced";
    private static final String PREF_KEY_FILE_PART_SYNC_DEPTH = "file_part_depth";
    private static final String PREF_KEY_OLD_FILE_CURSOR = "cursor_old_file";
    private static final String PREF_KEY_CURENT_FILE_CURSOR = "cursor_curent_file";
    private static final String PREF_KEY_LAST_WATER_MARK = "last_water_mark";

    private static final String PREF_KEY_NETWORK_CONFIG = "network_config";

    /**
     * Sync levels are ordered so that a higher value means more has been synced; isSynced and
     * onComplete rely on comparing them numerically.
     */
    private static final int STATE_NOT_SYNCED = 0;
    private static final int STATE_PART_SYNCED = 1;
    private static final int STATE_SYNCED = 2;

    /**
     * Each sync scope owns a 3-bit group in the network config, and these masks pick single flags
     * out of that group.
     */
    private static final int NET_MASK_MOBILE = 0x01;
    private static final int NET_MASK_ROAMING = 0x02;
    private static final int NET_MASK_OTHER = 0x04;
    private static final int NET_MASK_ALL = NET_MASK_MOBILE | NET_MASK_ROAMING | NET_MASK_OTHER;
    /**
     * Used when no network config is stored; getNetConfig shifts and masks it the same way as a
     * stored value.
     */
    private static final int NET_MASK_DEFAULT = 60;

    /**
     * Keys are the hashCode of each action string, so onReceiveEvent must hash the incoming action
     * the same way; an action that is not present reads back as 0.
     */
    private static final SparseIntArray EVENT_MAP = new SparseIntArray();
    static {
        EVENT_MAP.put("MiDrive.CONNECTIVITY_CHANGE".hashCode(), EVENT_ID_NET_CHANGED);
        EVENT_MAP.put("IFileInfoService.REFRESH".hashCode(), EVENT_ID_FILE_REFRESH);
        EVENT_MAP.put("IFileInfoService.COPY".hashCode(), EVENT_ID_FILE_COPY);
        EVENT_MAP.put("IFileInfoService.MOVE".hashCode(), EVENT_ID_FILE_MOVE);
        EVENT_MAP.put("IFileInfoService.DELETE".hashCode(), EVENT_ID_FILE_DELETE);
        EVENT_MAP.put("IFileInfoService.MKDIR".hashCode(), EVENT_ID_FILE_MKDIR);
        EVENT_MAP.put("IFileInfoService.RENAME".hashCode(), EVENT_ID_FILE_RENAME);
        EVENT_MAP.put("IFileInfoService.OPER_SYNC".hashCode(), EVENT_ID_FILE_OPER_SYNC);
        EVENT_MAP.put("MiDrive.LOGOUT".hashCode(), EVENT_ID_ACCOUNT_LOGOUT);
    }

    public final MiDriveService mService;
    private final SharedPreferences mPreferences;
    private final ContentResolver mResolver;

    private MiDriveApi mApi;

    private SyncTaskHandler mSyncHandler;
    private HandlerThread mSyncThread;

    private FileInfoModifyHandler mDataHandler;
    private HandlerThread mDataThread;

    /**
     * Paths named by OPER_SYNC events that are waiting for a file-operation task to finish;
     * taskComplete removes each matched path and announces OPER_READY.
     */
    private HashSet<String> mOperSyncPaths = new HashSet<String>();

    /**
     * Only stores collaborators and creates the API client; neither worker thread exists until
     * onCreate runs.
     */
    public FileInfoService(MiDriveService service) {
        mService = service;
        mResolver = service.getContentResolver();
        mPreferences = Preferences.getPreferences(service, PREF_NAME);
        mApi = new MiDriveApi(service);
    }

    /**
     * A thread is rebuilt only when it is missing or no longer alive, so calling this twice keeps
     * running threads. REBUILDED is registered only as an action, while REFRESH is registered both
     * as an action and as an event.
     */
    @Override
    public void onCreate() {
        if (mSyncThread == null || !mSyncThread.isAlive()) {
            mSyncThread = new HandlerThread("Service - FileInfo(SyncManager)");
            mSyncThread.start();
            mSyncHandler = new SyncTaskHandler(mSyncThread.getLooper(), mService);
        }
        if (mDataThread == null || !mDataThread.isAlive()) {
            mDataThread = new HandlerThread("Service - FileInfo(DataModifier)");
            mDataThread.start();
            mDataHandler = new FileInfoModifyHandler(mDataThread.getLooper());
        }

        mService.registerActionListener("IFileInfoService.REFRESH", this);
        mService.registerActionListener("IFileInfoService.REBUILDED", this);
        mService.registerEventListener("MiDrive.LOGOUT", this);
        mService.registerEventListener("MiDrive.CONNECTIVITY_CHANGE", this);
        mService.registerEventListener("IFileInfoService.REFRESH", this);
        mService.registerEventListener("IFileInfoService.COPY", this);
        mService.registerEventListener("IFileInfoService.MOVE", this);
        mService.registerEventListener("IFileInfoService.DELETE", this);
        mService.registerEventListener("IFileInfoService.MKDIR", this);
        mService.registerEventListener("IFileInfoService.RENAME", this);
        mService.registerEventListener("IFileInfoService.OPER_SYNC", this);
    }

    @Override
    public void onStart() {
    }

    /**
     * Quitting each looper ends its HandlerThread; only the thread fields are nulled, so
     * mSyncHandler and mDataHandler still refer to the old handlers afterward.
     */
    @Override
    public void onDestroy() {
        if (mSyncThread != null) {
            Looper looper = mSyncThread.getLooper();
            if (looper != null)
                looper.quit();
            mSyncThread = null;
        }
        if (mDataThread != null) {
            Looper looper = mDataThread.getLooper();
            if (looper != null)
                looper.quit();
            mDataThread = null;
        }
        mService.unregisterActionListener("IFileInfoService.REFRESH");
        mService.unregisterActionListener("IFileInfoService.REBUILDED");
        mService.unregisterEventListener("MiDrive.LOGOUT", this);
        mService.unregisterEventListener("MiDrive.CONNECTIVITY_CHANGE", this);
        mService.unregisterEventListener("IFileInfoService.REFRESH", this);
        mService.unregisterEventListener("IFileInfoService.COPY", this);
        mService.unregisterEventListener("IFileInfoService.MOVE", this);
        mService.unregisterEventListener("IFileInfoService.DELETE", this);
        mService.unregisterEventListener("IFileInfoService.MKDIR", this);
        mService.unregisterEventListener("IFileInfoService.RENAME", this);
        mService.unregisterEventListener("IFileInfoService.OPER_SYNC", this);
    }

    /**
     * Returns 0 only when neither handler reports work in progress, and -1 otherwise. The
     * non-short-circuit & queries both handlers, and the fields are copied into locals so that
     * each is read once.
     */
    @Override
    public long needKeepService() {
        SyncTaskHandler syncHandler = mSyncHandler;
        FileInfoModifyHandler dataHandler = mDataHandler;
        boolean result = (syncHandler == null || !syncHandler.isInSyncing())
                & (dataHandler == null || !dataHandler.isWorking());
        return result ? 0 : -1;
    }

    @Override
    public void onEventSent(Intent intent) {

    }

    /**
     * Dispatches on the event id mapped from the action. The affected account comes from the
     * "account" extra and is passed unchanged to each handler.
     */
    @Override
    public void onReceiveEvent(IMiDriveService sender, Intent intent) {
        Log.v(LOG_TAG, "onReceiveEvent() " + intent);
        String action = intent.getAction();
        if (sender == null || TextUtils.isEmpty(action)) {
            return;
        }
        String account = intent.getStringExtra("account");
        // An unmapped action yields 0 and falls into whichever case matches that value, or into
        // default.
        final int index = EVENT_MAP.get(action.hashCode());
        switch (index) {
            case EVENT_ID_NET_CHANGED:
                startSync();
                break;
            case EVENT_ID_FILE_COPY: {
                String path = intent.getStringExtra("IFileInfoService.PATH");
                String newPath = intent.getStringExtra("IFileInfoService.NEW_PATH");
                // The id map is optional; when it is null, onFileAction adds no des_id entry.
                HashMap<String, FileProvider.IDMap> map =
                        (HashMap<String, FileProvider.IDMap>) intent.getSerializableExtra("idMap");
                onCopyed(account, path, newPath, map);
            }
                break;
            // Move and rename share one path, so the provider receives "move" for both, with the
            // new path split into a directory and a name.
            case EVENT_ID_FILE_MOVE:
            case EVENT_ID_FILE_RENAME: {
                String path = intent.getStringExtra("IFileInfoService.PATH");
                String newPath = intent.getStringExtra("IFileInfoService.NEW_PATH");
                onMoved(account, path, newPath);
            }
                break;
            case EVENT_ID_FILE_DELETE: {
                String path = intent.getStringExtra("IFileInfoService.PATH");
                onDelete(account, path);
            }
                break;
            case EVENT_ID_FILE_MKDIR: {
                String path = intent.getStringExtra("IFileInfoService.PATH");
                HashMap<String, FileProvider.IDMap> map =
                        (HashMap<String, FileProvider.IDMap>) intent.getSerializableExtra("idMap");
                onMakeDir(account, path, map);
            }
                break;
            // Records the origin path before refreshing, so that the refresh task's completion in
            // taskComplete can match it and send OPER_READY.
            case EVENT_ID_FILE_OPER_SYNC:
                String action_from = intent.getStringExtra("from");
                if (!TextUtils.isEmpty(action_from)) {
                    mOperSyncPaths.add(action_from);
                }
                // falls through to refresh
            case EVENT_ID_FILE_REFRESH: {
                Uri uri = intent.getData();
                Log.d(LOG_TAG, "onReceiveEvent: refreshData " + account);
                refreshData(account, uri);
            }
                break;
            // cleanData acts only if this account is the one currently stored as synced.
            case EVENT_ID_ACCOUNT_LOGOUT:
                cleanData(account);
                break;
            default:
                break;
        }
    }

    /**
     * Each of these wrappers fixes the provider method name and whether a destination is required.
     * Copy and move need a new path, delete and mkdir do not, and only copy and mkdir forward an
     * id map.
     */
    private void onCopyed(String account, String path, String newPath, HashMap<String, FileProvider.IDMap> map) {
        onFileAction(account, "copy", path, newPath, true, map);
    }

    private void onMoved(String account, String path, String newPath) {
        onFileAction(account, "move", path, newPath, true, null);
    }

    private void onDelete(String account, String path) {
        onFileAction(account, "delete", path, null, false, null);
    }

    private void onMakeDir(String account, String path, HashMap<String, FileProvider.IDMap> map) {
        onFileAction(account, "mkdir", path, null, false, map);
    }

    /*
     * Runs the file action synchronously on the data thread, only for the synced account.
     */
    private void onFileAction(final String account, final String action, final String path_src, final String path_dst,
                              final boolean newForDst, final HashMap<String, FileProvider.IDMap> map) {
        // Returns without scheduling when the account or source path is empty, or when a
        // destination is required but empty.
        if (TextUtils.isEmpty(account) ||
                TextUtils.isEmpty(path_src) ||
                (newForDst && TextUtils.isEmpty(path_dst))) {
            return;
        }
        try {
            mDataHandler.syncRun(new Runnable() {

                @Override
                public void run() {
                    // The account is checked inside the runnable, so the comparison uses the
                    // stored synced account at the moment the data thread runs it.
                    String account_serv = mPreferences.getString(PREF_KEY_SYNCED_ACCOUNT, null);
                    if (TextUtils.equals(account_serv, account)) {
                        String new_name = null;
                        String parent_name = null;
                        Bundle extra = null;
                        // For example, a destination "/a/b/c.txt" gives des_dir "/a/b" and
                        // des_name "c.txt".
                        if (newForDst) {
                            File file = new File(path_dst);
                            parent_name = file.getParent();
                            new_name = file.getName();
                            extra = new Bundle();
                            extra.putString("des_dir", parent_name);
                            extra.putString("des_name", new_name);
                        }
                        if (map != null) {
                            if (extra == null) {
                                extra = new Bundle();
                            }
                            // A bundle is created here even when there is no destination, so that
                            // mkdir can still pass its id map.
                            extra.putSerializable("des_id", map);
                        }
                        MiDriveProvider.call(mResolver,
                                MiDriveProvider.getCallUri(),
                                action,
                                path_src,
                                extra);
                    }
                }
            }, true);
        } catch (Exception e) {
            // Failures from scheduling or running the action are logged and swallowed, so the
            // event dispatcher continues.
            Log.e(LOG_TAG, "Exception in onFileAction() - " + action, e);
        }
    }

    /**
     * Unlike the REFRESH event, this uses the account currently signed in through the API, not an
     * account taken from the intent.
     */
    @Override
    public void onReceiveAction(Intent action) {
        Log.v(LOG_TAG, "onReceiveAction() " + action);
        String action_act = action.getAction();
        if (TextUtils.equals(action_act, "IFileInfoService.REFRESH")) {
            String account = getApi().getAccountName();
            if (!TextUtils.isEmpty(account)) {
                String account_serv = mPreferences.getString(PREF_KEY_SYNCED_ACCOUNT, null);
                // When the signed-in account differs from the stored synced account, a full
                // startSync runs instead of a targeted refresh.
                if (!TextUtils.equals(account, account_serv)) {
                    startSync();
                } else {
                    Uri uri = action.getData();
                    refreshData(account, uri);
                }
            }
        } else if (TextUtils.equals(action_act, "IFileInfoService.REBUILDED")) {
            resetSyncState();
            startSync();
        }
    }

    /**
     * Does nothing without a signed-in account or a network connection. A task is queued only when
     * the database is unsynced, or when it is part-synced and a full sync is now allowed.
     */
    private void startSync() {
        String account = getApi().getAccountName();
        Log.d(LOG_TAG, "start sync for " + account);
        if (TextUtils.isEmpty(account) || !NetworkHelper.isNetworkAvailable(mService)) {
            return;
        }
        Log.d(LOG_TAG, "Try start sync task for " + account);
        String account_serv = mPreferences.getString(PREF_KEY_SYNCED_ACCOUNT, null);
        int file_synced = mPreferences.getInt(PREF_KEY_FILE_SYNCED, STATE_NOT_SYNCED);
        // Switching accounts wipes the old account's data. cleanData also resets the stored
        // account to null, which is why the new account is written only after this step.
        if (!TextUtils.isEmpty(account_serv) && !TextUtils.equals(account, account_serv)) {
            cleanData(account_serv);
            file_synced = STATE_NOT_SYNCED;
        }
        // The account is saved and handed to the sync handler before the mode check, so it stays
        // recorded even when no network scope permits syncing.
        mPreferences.edit().putString(PREF_KEY_SYNCED_ACCOUNT, account).commit();
        mSyncHandler.changeAccount(account);
        int mode = 0;
        // Full sync is preferred; for example, if the full-sync scope rejects the current network
        // but the part-sync scope accepts it, the mode becomes SYNC_MODE_PART_SYNC.
        if (isNetAvailable(true)) {
            mode = AbsFileSyncTask.SYNC_MODE_SYNC;
        } else if (isNetAvailable(false)) {
            mode = AbsFileSyncTask.SYNC_MODE_PART_SYNC;
        } else {
            Log.w(LOG_TAG, "startSync return");
            return;
        }
        AbsFileSyncTask task = null;
        if (file_synced == STATE_NOT_SYNCED ||
                file_synced == STATE_PART_SYNCED && mode == AbsFileSyncTask.SYNC_MODE_SYNC) {
            String cursor = mPreferences.getString(PREF_KEY_CURENT_FILE_CURSOR, null);
            // With no saved cursor, the sync starts as a cursor task with a null cursor. Otherwise
            // it re-reads the whole tree from "/" down to IFileDef.MAX_DEPTH.
            if (cursor == null) {
                task = new CursorSyncTask(this, account, null, null, this, mode);
            } else {
                Uri uri = FileReq.generateUri("/", 0, IFileDef.MAX_DEPTH, FileReq.FileType.ALL, FileReq.PART_SELF, null);
                Log.i(LOG_TAG, "startSync:{" + uri.toString() + "}");
                task = new FileInfoSyncTask(this, account, uri, this, mode);
            }
            addTask(task);
        }
    }

    /**
     * Ignores empty accounts and missing or invalid URIs. When this user-mode refresh completes
     * with all set, it chains a diff sync.
     */
    private void refreshData(String account, Uri uri) {
        if (TextUtils.isEmpty(account) || uri == null || !FileReq.isValid(uri)) {
            return;
        }
        Log.d(LOG_TAG, "Try start refresh task for " + account + " with Uri:" + uri);
        FileInfoSyncTask task = new FileInfoSyncTask(this, account, uri,
                new OnTaskCompleteListener() {

                    @Override
                    public void onComplete(AbsFileSyncTask task, boolean all) {
                        if (all) {
                            syncDiff();
                        }
                    }
                }, AbsFileSyncTask.SYNC_MODE_USER);
        // The task is built first so that a refusal can be reported through startFailed. A refresh
        // is refused only when a different, non-empty account is stored; with no stored account it
        // proceeds.
        String account_serv = mPreferences.getString(PREF_KEY_SYNCED_ACCOUNT, null);
        if (!TextUtils.equals(account, account_serv) && !TextUtils.isEmpty(account_serv)) {
            task.startFailed(new Exception("SyncInfo can't work for account " + account));
            Log.w(LOG_TAG, "The request target account isn't logined or current. Stop sync task.");
            mService.sendEmptyEvent(this, "MiDrive.TRY_STOP");
            return;
        }
        mSyncHandler.changeAccount(account);
        // Only logs for types 0 and 1; every type is queued the same way afterward.
        switch (task.mDBTask.getInt("type")) {
            case 0:
            case 1:
                Log.i(LOG_TAG, "refresh info:{" + uri.toString() + "} for " + account);
        }
        addTask(task);

    }

    /**
     * Stops queued sync work, asks the provider to rebuild its data on the data thread, then
     * clears the saved sync state.
     */
    private void cleanData(String account) {
        String account_serv = mPreferences.getString(PREF_KEY_SYNCED_ACCOUNT, null);
        if (TextUtils.equals(account, account_serv)) {
            stopSync(account);
            try {
                mDataHandler.syncRun(new Runnable() {

                    @Override
                    public void run() {
                        MiDriveProvider.call(mResolver,
                                MiDriveProvider.getCallUri(),
                                "rebuild",
                                null,
                                null);
                    }
                }, false);
            } catch (Exception e) {
                // Scheduling failures are logged using the exception's cause, and the state reset
                // below still runs.
                Log.e(LOG_TAG, "Unschedule exception in cleanData()", e.getCause());
            }
            resetSyncState();
        }
    }

    /**
     * Writes all keys in one commit and then detaches the sync handler from any account, so later
     * work must call changeAccount again.
     */
    private void resetSyncState() {
        mPreferences.edit()
                .putInt(PREF_KEY_FILE_SYNCED, STATE_NOT_SYNCED)
                .putString(PREF_KEY_SYNCED_ACCOUNT, null)
                .putString(PREF_KEY_OLD_FILE_CURSOR, null)
                .putString(PREF_KEY_CURENT_FILE_CURSOR, null)
                .putString(PREF_KEY_LAST_WATER_MARK, null)
                .commit();
        mSyncHandler.changeAccount(null);
    }

    /**
     * Stops every task in the handler, but only when the given account matches the stored synced
     * account.
     */
    private void stopSync(String account) {
        String account_serv = mPreferences.getString(PREF_KEY_SYNCED_ACCOUNT, null);
        if (TextUtils.equals(account, account_serv)) {
            mSyncHandler.stopAll();
        }
    }

    /**
     * Reads the field once into a local; when onCreate has not created a handler yet, the task is
     * dropped.
     */
    private void addTask(AbsFileSyncTask task) {
        SyncTaskHandler handler = mSyncHandler;
        if (handler != null) {
            handler.addTask(task);
        }
    }

    /*
     * OnTaskCompleteListener
     */

    @Override
    public void onComplete(AbsFileSyncTask task, boolean all) {
        // Only a task that completed with all set can advance the saved sync level. A partial
        // completion changes nothing.
        Log.d(LOG_TAG, "FileInfoService onComplete:" + task + " all:" + all);
        if (!all) {
            return;
        }
        int mode = task.getSyncMode();
        // If both mode bits are set, full sync wins; for example, a mode with only the part bit
        // gives min = STATE_PART_SYNCED (1).
        boolean fullSynced = (mode & AbsFileSyncTask.SYNC_MODE_SYNC) != 0;
        boolean partSynced = (mode & AbsFileSyncTask.SYNC_MODE_PART_SYNC) != 0;
        final int min = fullSynced ? STATE_SYNCED :
                (partSynced ? STATE_PART_SYNCED : STATE_NOT_SYNCED);
        int synced = STATE_NOT_SYNCED;
        // The level counts only if the task succeeded and was not stopped by the network in any
        // mode it ran.
        if (task.isSuccess() && !(fullSynced && task.isStopedByNet(AbsFileSyncTask.SYNC_MODE_SYNC))
                && !(partSynced && task.isStopedByNet(AbsFileSyncTask.SYNC_MODE_PART_SYNC))) {
            synced = min;
        }
        SharedPreferences.Editor editor = mPreferences.edit();

        if (synced != STATE_NOT_SYNCED) {
            int synced_old = mPreferences.getInt(PREF_KEY_FILE_SYNCED, STATE_NOT_SYNCED);
            // The saved level only rises: a stored 2 stays 2 after a part sync reports 1.
            if (synced > synced_old) {
                editor.putInt(PREF_KEY_FILE_SYNCED, synced);
            }
            // Reaching full sync starts a diff sync from the saved cursor.
            if (synced == STATE_SYNCED) {
                syncDiff();
            }
            editor.commit();
        }
    }

    /**
     * Informs the sync handler first, so its bookkeeping runs even for tasks that are not file
     * operations.
     */
    public void taskComplete(AbsFileSyncTask task, final boolean all) {
        mSyncHandler.taskCompleted(task, all);
        // Only a completed file-operation request whose path was registered by OPER_SYNC triggers
        // the ready event below.
        if (task.mReq == null || !task.mReq.fileOper || !all)
            return;
        if (mOperSyncPaths.contains(task.mReq.path)) {
            Log.d(LOG_TAG, "file oper ready " + task.mReq.path);
            mOperSyncPaths.remove(task.mReq.path);
            // The ready event is sent with a 500 ms delay and only once per registered path,
            // because the path is removed before it is sent.
            mService.sendEmptyEvent(this, "IFileInfoService.OPER_READY", 500L);
        }
    }

    /**
     * Queues a full-mode cursor task from the saved cursor, which may be null. Unlike startSync,
     * it passes no completion listener.
     */
    private void syncDiff() {
        String account = mApi.getAccountName();
        if (!TextUtils.isEmpty(account)) {
            String cursor = mPreferences.getString(PREF_KEY_CURENT_FILE_CURSOR, null);
            Log.d(LOG_TAG, "Try start diff task for " + account + " :" + cursor);
            addTask(new CursorSyncTask(this, account, cursor, null, null,
                    AbsFileSyncTask.SYNC_MODE_SYNC));
        }
    }

    /*
     * FileInfo API:
     */

    public void syncTaskGotData(AbsFileSyncTask task, Object obj) {
        // Hands data fetched by a sync task to the data handler, so database writes happen on the
        // data-modifier thread.
        mDataHandler.syncTaskCall(task, obj);
    }

    /*
     * Service API:
     */

    @Override
    public IBinder getBinder() {
        return this;
    }

    public MiDriveApi getApi() {
        return mApi;
    }

    /**
     * For example, a stored level of 1 returns true for a part check and false when forSyncAll is
     * true.
     */
    public boolean isSynced(boolean forSyncAll) {
        int min = forSyncAll ? STATE_SYNCED : STATE_PART_SYNCED;
        int synced = mPreferences.getInt(PREF_KEY_FILE_SYNCED, STATE_NOT_SYNCED);
        return synced >= min;
    }

    /**
     * Defaults to 2; none of the methods here write this key.
     */
    public int getPartSyncDepth() {
        return mPreferences.getInt(PREF_KEY_FILE_PART_SYNC_DEPTH, 2);
    }

    /**
     * Shifts the config by index and keeps three bits before testing the mask. For example, a
     * config of 5 at index 0 leaves 5, so MOBILE (1) and OTHER (4) read true and ROAMING (2) reads
     * false.
     */
    private boolean getNetConfig(int index, int mask) {
        int config = mPreferences.getInt(PREF_KEY_NETWORK_CONFIG, NET_MASK_DEFAULT);
        return (((config >> index) & NET_MASK_ALL) & mask) != 0;
    }

    /**
     * Requires a connection first. The scope's OTHER flag must also be set, otherwise the result
     * is false whatever the mobile and roaming flags say.
     */
    public boolean isNetAvailable(boolean isSyncAll) {
        if (!NetworkHelper.isNetworkAvailable(mService)) {
            return false;
        }
        int idx = isSyncAll ? NET_SCOP_SYNC_NORMAL : NET_SCOP_SYNC_PART;
        if (!getNetConfig(idx, NET_MASK_OTHER)) {
            return false;
        }
        return NetworkHelper.isNetworkAvailable(mService, getNetConfig(idx, NET_MASK_MOBILE),
                getNetConfig(idx, NET_MASK_ROAMING));
    }

    public String getCursor() {
        return mPreferences.getString(PREF_KEY_CURENT_FILE_CURSOR, null);
    }

    /**
     * Ignores empty cursors and unchanged values; on a change, the previous current cursor is
     * moved to the old-cursor key in the same commit.
     */
    public void updateCursor(String cursor) {
        if (TextUtils.isEmpty(cursor)) {
            Log.w(LOG_TAG, "sync cursor is null.");
            return;
        }
        String curent_old = mPreferences.getString(PREF_KEY_CURENT_FILE_CURSOR, null);
        if (!TextUtils.equals(cursor, curent_old)) {
            mPreferences.edit().putString(PREF_KEY_CURENT_FILE_CURSOR, cursor)
                    .putString(PREF_KEY_OLD_FILE_CURSOR, curent_old)
                    .commit();
        }
    }

    /**
     * Long.MIN_VALUE as the default means the first mark passed to updateWaterMark is always
     * stored.
     */
    public long getWaterMark() {
        return mPreferences.getLong(PREF_KEY_LAST_WATER_MARK, Long.MIN_VALUE);
    }

    /**
     * Keeps the watermark monotonic: a smaller or equal mark is ignored.
     */
    public void updateWaterMark(long mark) {
        long mark_old = mPreferences.getLong(PREF_KEY_LAST_WATER_MARK, Long.MIN_VALUE);
        if (mark > mark_old) {
            mPreferences.edit().putLong(PREF_KEY_LAST_WATER_MARK, mark).commit();
        }
    }

    /**
     * The fetch runs on the host's API thread and this call returns at once.
     */
    @Override
    public void getThumbnails(final String[] fileIds, final boolean isLarge,
            final ICallback callback) throws RemoteException {
        final long userId = getApi().getUserId();
        // When the user id is -1, nothing is scheduled and the callback is never called.
        if (userId != -1L) {
            mService.runOnApiThread(new Runnable() {
                @Override
                public void run() {
                    Result result = new Result();
                    ThumbnailData data = null;
                    try {
                        // A MiException is stored in the result rather than thrown, so the
                        // callback still runs.
                        data = getApi().getThumbnails(userId, Arrays.asList(fileIds), isLarge);
                    } catch (MiException e1) {
                        result.setError(e1);
                    }
                    // Successful ids are copied into a HashMap, which is used both as the callback
                    // result and for the provider's update_thumb call on the data thread.
                    if (data != null && data.successIdMap != null && !data.successIdMap.isEmpty()) {
                        final HashMap<String, String> map = new HashMap<String, String>(
                                data.successIdMap);
                        result.setResult(map);
                        try {
                            mDataHandler.syncRun(new Runnable() {
                                @Override
                                public void run() {
                                    Bundle extra = new Bundle();
                                    extra.putSerializable("des_id", map);
                                    MiDriveProvider.call(mResolver, MiDriveProvider.getCallUri(),
                                            "update_thumb",
                                            null,
                                            extra);
                                }
                            }, false);
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "Unschedule exception in getThumbnails()", e.getCause());
                        }
                    }
                    // The callback runs whether or not the fetch succeeded; a failure to deliver
                    // it is only logged.
                    try {
                        if (callback != null)
                            callback.done(result);
                    } catch (RemoteException e) {
                        Log.e(LOG_TAG, "Failed on callback.", e);
                    }
                }
            });
        }
    }

}
