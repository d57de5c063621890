/*
 * Opens a remote drive file by resolving it to a local copy or to a queued download. onCreate
 * registers two receivers and checks the network, then FileInfoTask loads the remote file's
 * metadata off the main thread. The local index service then reports the SHA-1 of any cached copy.
 * A matching copy is returned at once; a differing one leads to a download-or-upload choice. With
 * no copy, a row is inserted or reused in the transfer provider and a progress dialog tracks it.
 * Receiver and dialog callbacks funnel into mHandler on the main thread, and every row update
 * targets mDownloadID; mRemoteFile stays null until metadata loads, and both the progress dialog
 * and onNetChanged wait for it.
 */
package com.android.midrive.operation;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.midrive.ConfigFactory;
import com.android.midrive.R;
import com.android.midrive.ServiceCallback;
import com.android.midrive.activity.BaseActivity;
import com.android.midrive.api.ServiceCaller;
import com.android.midrive.model.FileInfo;
import com.android.midrive.provider.data.ITransDef;
import com.android.midrive.provider.file.FileReq;
import com.android.midrive.provider.file.MiFile;
import com.android.midrive.provider.transport.TransItem;
import com.android.midrive.provider.transport.TransProvider;
import com.android.midrive.provider.transport.TransReq;
import com.android.midrive.service.ServiceManager;
import com.android.midrive.service.aidl.ICallback;
import com.android.midrive.service.aidl.ILocalIndexService;
import com.android.midrive.service.impl.trans.TransportParams;
import com.android.midrive.util.FileUtils;
import com.android.midrive.util.MoreCloseables;
import com.android.midrive.util.NetworkHelper;
import com.android.midrive.util.PathUtil;
import com.android.midrive.util.SQLUtility;

import java.io.File;
import java.util.HashMap;

import miui.app.AlertDialog;
import miui.text.util.MiuiFormatter;

/**
 * Implements Callbackable so ServiceCaller can hand a ready ServiceManager back through
 * onServiceReady once the metadata is known.
 */
public class OpenFileActivity extends BaseActivity implements ServiceCallback.Callbackable {

    private static final String LOG_TAG = "OpenFileActivity";

    /**
     * Handler message codes; handleMessage maps each one to a single action, so receivers, dialogs
     * and binder callbacks all act on the main thread.
     */
    private static final int MSG_ID_DOWNLOAD = 1001;

    private static final int MSG_ID_CANCEL = 1002;

    private static final int MSG_ID_UPLOAD = 1003;

    private static final int MSG_ID_RENAME_UPLOAD = 1004;

    private static final int MSG_ID_SHA1_LOADED = 1005;

    private static final int MSG_ID_BACKGROUND = 1006;

    private static final int MSG_ID_NETWORK_CHANGE = 1007;

    /**
     * Ids for showDialog; onCreateDialog builds each dialog once, and onPrepareDialog refreshes
     * only the progress dialog.
     */
    private static final int DIALOG_OPEN_PROGRESS = 100;

    private static final int DIALOG_FILE_CONFLICT = 101;

    private static final int DIALOG_DOWNLOAD_CONFIRM = 102;

    private static final int DIALOG_NETWORK_CHANGE = 103;

    /**
     * Bundle keys read by onPrepareDialog: the progress percentage and a string resource id for
     * the dialog's message line.
     */
    private static final String EXTRA_PROGRESS = "extra_progress";

    private static final String EXTRA_TITLE = "extra_title";

    /**
     * Starts as the Download-folder path from initDestPath. It may be replaced by the cached
     * copy's path or by a reused row's _to, and is returned as extra_dest_path.
     */
    private String mDestPath; // 操作的目标文件路径

    /**
     * When true, a matching cached copy outside the Download folder is copied to mDestPath instead
     * of being used in place.
     */
    private boolean mCopyToDownload;

    /**
     * Transfer extras from the starting intent, may be null; written to upload rows and to a
     * reused download row.
     */
    private String mExtra;

    /**
     * Null until FileInfoTask finds the remote file; the progress dialog and the network handler
     * do nothing while it is null.
     */
    private MiFile mRemoteFile;

    /**
     * Cached copy whose SHA-1 differs from the server's; it is the upload source if the user picks
     * upload in the conflict dialog.
     */
    private String mLocalPath;

    private HashMap<String, FileInfo> mExistFiles;

    /**
     * Id of the transfer provider row for this download, set in doDownload; cancel, pause, resume
     * and background updates all use it.
     */
    private long mDownloadID;

    /**
     * Remote path from extra_path, also matched against a transfer row's _from to recognise this
     * file's download.
     */
    private String mPath;

    /**
     * Builds the intent this activity reads in onCreate. A null or empty path throws at once,
     * before any activity is started.
     */
    public static Intent getOperationIntent(boolean copyToDownload, Context ctx,
            String path) {
        if (TextUtils.isEmpty(path)) {
            throw new NullPointerException("Download path can't be empty");
        }

        Intent intent = new Intent(ctx, OpenFileActivity.class);
        intent.putExtra("copy_to_download", copyToDownload);
        intent.putExtra("extra_path", path);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initDestPath needs mPath, so the extras are read first.
        Intent intent = getIntent();
        mPath = intent.getStringExtra("extra_path");
        mExtra = intent.getStringExtra("extra_trans_extra");
        mCopyToDownload = intent.getBooleanExtra("copy_to_download", false);
        initDestPath();
        // Receivers are registered before the network check, so onDestroy can unregister both even
        // when the activity finishes right away.
        doRegisterTransDataReceiver();
        if (!NetworkHelper.isNetworkAvailable(this)) {
            showToast(R.string.no_network);
            finish();
        } else {
            // Runs on the shared thread pool; the empty argument array is unused by
            // doInBackground.
            new FileInfoTask().executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mTransDataReceiver);
        unregisterReceiver(mNetworkSateReceiver);
    }

    private ServiceCallback.Callbackable geServiceCallback() {
        return this;
    }

    @Override
    public void onServiceReady(ServiceManager mgr, int callId, Object... args) {
        // Only CALL_ID_CHECK_FILES is handled; any other call id is ignored.
        if (callId == CALL_ID_CHECK_FILES) {
            final ILocalIndexService serv = mgr.getService(ILocalIndexService.class);
            final String account = getAccount();
            try {
                // The SHA-1 result is passed to mHandler so onSha1Loaded runs on the main thread,
                // where it may show dialogs.
                serv.getSha1(account, mPath, new ICallback.Stub() {

                    @Override
                    public void done(com.android.midrive.service.aidl.Result result) {
                        mHandler.obtainMessage(MSG_ID_SHA1_LOADED, result)
                                .sendToTarget();
                    }

                });
            } catch (RemoteException e) {
                // A failed remote call is only logged, and no dialog or finish follows from it.
                Log.e(LOG_TAG, "get file store info is failed", e);
            }
        }
    }

    private void initDestPath() {
        // Target folder is Download under the configured store root; mkdirs is a no-op if it
        // already exists.
        File destFolder = new File(ConfigFactory.getConfig(this).getStoreRoot(), "Download");
        destFolder.mkdirs();
        String fn = new File(mPath).getName();
        mDestPath = PathUtil.getDownloadPath(destFolder.getAbsolutePath(), fn);
    }

    protected void doRegisterTransDataReceiver() {
        // One receiver handles both progress and state-change actions and tells them apart by
        // action.
        IntentFilter filter = new IntentFilter("TRANS_PROCESS");
        filter.addAction("TRANS_STATE_CHANGED");
        registerReceiver(mTransDataReceiver, filter);
        IntentFilter networkFilter = new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetworkSateReceiver, networkFilter);
    }

    private final BroadcastReceiver mTransDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts without a transfer uri are ignored.
            Uri uri = intent.getParcelableExtra("extra_uri");
            if (uri == null) {
                return;
            }
            // Only events whose destination equals mDestPath are used; state changes must also
            // come from mPath, so other transfers to the same place are skipped.
            if (TextUtils.equals(TransReq.parserTo(uri), mDestPath)) {
                if (intent.getAction().contains("TRANS_STATE_CHANGED")) {
                    int state = intent.getIntExtra("extra_state", -1);
                    String from = TransReq.parserFrom(uri);
                    if (TextUtils.equals(from, mPath)) {
                        // Completion returns mDestPath to the caller; failure marks the row
                        // deleted and ends with a failure result.
                        if (state == ITransDef.STATE_COMPLETED) { // 下载完成
                            onFileLoaded();
                        } else if (state == ITransDef.STATE_FAILED) {
                            onFailed();
                        }
                    }
                } else if (intent.getAction().contains("TRANS_PROCESS")) {
                    long curSize = intent.getLongExtra("extra_cur_size", -1);
                    long totalSize = intent.getLongExtra("extra_total_size", -1);
                    int progress = -1;
                    // Percentage of bytes done, e.g. 512 of 2048 gives 25; an unknown or zero
                    // total leaves -1.
                    if (totalSize > 0) {
                        progress = (int) ((float) curSize / (float) totalSize * 100);
                    }
                    Bundle args = new Bundle();
                    args.putInt(EXTRA_PROGRESS, progress);
                    // Each showDialog call with args reruns onPrepareDialog, which moves the bar;
                    // the first call also builds the dialog.
                    showDialog(DIALOG_OPEN_PROGRESS, args);

                }

            }

        }
    };

    /**
     * Wi-Fi-only by default; becomes NET_TYPE_ALL once the user agrees to use mobile data, and is
     * written to new or reused rows.
     */
    private int mNetType = ITransDef.NET_TYPE_WIFI;

    /**
     * Turns the message resource chosen in onNetChanged into a row state: the two waiting cases
     * pause the row and the two downloading cases set it waiting to run again.
     */
    private void changeTransTaskState(int msgId) {
        switch (msgId) {
            // wait_wifi shows the network-change dialog and, lacking a break, also pauses the row
            // like wait_net.
            case R.string.wait_wifi:
                showDialog(DIALOG_NETWORK_CHANGE);
            case R.string.wait_net:
                ContentValues cs = new ContentValues();
                cs.put("dest_state", ITransDef.STATE_PAUSED);// 不可见传输
                getContentResolver()
                        .update(ContentUris.withAppendedId(
                                TransProvider.getContentUri(), mDownloadID), cs,
                                null, null);
                break;
            case R.string.downloading_in_wifi:
            case R.string.downloading_in_3g:
                ContentValues css = new ContentValues();
                css.put("dest_state", ITransDef.STATE_WAITING);
                getContentResolver()
                        .update(ContentUris.withAppendedId(
                                TransProvider.getContentUri(), mDownloadID), css,
                                null, null);
                break;
            default:
                break;
        }
    }

    private final BroadcastReceiver mNetworkSateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every connectivity broadcast is handled, including the sticky one delivered on
            // registration.
            onNetChanged();
        }
    };

    /**
     * Last percentage shown; kept so updates that carry only a title leave the bar where it was.
     */
    private int mCurProgress = 0;

    /**
     * Created while the activity is constructed on the main thread, so it handles messages on the
     * main looper.
     */
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ID_CANCEL:
                    doCancelTask();
                    break;
                case MSG_ID_DOWNLOAD:
                    doDownload();
                    break;
                case MSG_ID_UPLOAD:
                    doUpload(mLocalPath, mPath);
                    break;
                case MSG_ID_RENAME_UPLOAD:
                    doRenameAndUpload();
                    break;
                case MSG_ID_SHA1_LOADED:
                    onSha1Loaded((com.android.midrive.service.aidl.Result) msg.obj);
                    break;
                case MSG_ID_BACKGROUND:
                    backgroundDownload();
                    break;
                case MSG_ID_NETWORK_CHANGE:
                    // obj carries the boxed string resource id chosen in onNetChanged.
                    int title = (Integer) msg.obj;
                    changeTransTaskState(title);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Moves the download out of view in three updates applied in this order: paused, then normal
     * priority, then waiting with a new _order. It then finishes without setting a result.
     */
    private void backgroundDownload() {
        ContentValues cs = new ContentValues();
        cs.put("dest_state", ITransDef.STATE_PAUSED);// 不可见传输
        getContentResolver().update(
                ContentUris.withAppendedId(TransProvider.getContentUri(), mDownloadID), cs,
                null, null);
        cs.clear();
        cs.put("priority", ITransDef.PRIORITY_NORMAL);
        getContentResolver().update(
                ContentUris.withAppendedId(TransProvider.getContentUri(), mDownloadID), cs,
                null, null);
        cs.clear();
        cs.put("dest_state", ITransDef.STATE_WAITING);
        cs.put("_order", 20000000);
        getContentResolver().update(
                ContentUris.withAppendedId(TransProvider.getContentUri(), mDownloadID), cs,
                null, null);

        finish();
    }

    /**
     * Empty SHA-1 means no cached copy. Equal to the server's means the copy is used; any other
     * value asks the user.
     */
    private void onSha1Loaded(com.android.midrive.service.aidl.Result result) {
        String sha1 = (String) result.getResult();
        String path = result.getBundle().getString("IFileInfoService.PATH");
        if (!TextUtils.isEmpty(sha1)) {
            // 与服务器的sha1一致，直接使用本地文件
            if (TextUtils.equals(sha1, mRemoteFile.getString("sha1"))) {
                if (mCopyToDownload) {
                    File cacheFile = new File(path);
                    String cacheParent = cacheFile.getParent();
                    File destFolder = new File(ConfigFactory.getConfig(this).getStoreRoot(), "Download");
                    String destFolderPath = destFolder.getAbsolutePath();
                    // Compared case-insensitively. A copy already in the Download folder is used
                    // in place; one elsewhere is copied to mDestPath.
                    if (!cacheParent.equalsIgnoreCase(destFolderPath)) {
                        FileUtils.copyFiles(cacheFile, new File(mDestPath));
                    } else {
                        mDestPath = path;
                    }
                } else {
                    mDestPath = path;
                }
                onFileLoaded();
            } else { // sha1 不一样则询问用户处理方式
                mLocalPath = path;
                showDialog(DIALOG_FILE_CONFLICT);
            }
        } else {
            // 本地无文件，移动网络下询问下载
            if (NetworkHelper.isMobile(this)) {
                showDialog(DIALOG_DOWNLOAD_CONFIRM);
            } else {
                mHandler.sendEmptyMessage(MSG_ID_DOWNLOAD);
            }
        }
    }

    /**
     * 取消下载任务，更新数据库
     */
    private void doCancelTask() {
        // Marks the row deleted, then leaves with RESULT_CANCELED.
        ContentValues values = new ContentValues();
        values.put("dest_state", ITransDef.STATE_DELETED);
        getContentResolver().update(
                ContentUris.withAppendedId(TransProvider.getContentUri(), mDownloadID),
                values, null, null);

        onCanceled();
    }

    private void onCanceled() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Queues the cancel message so doCancelTask marks the row deleted, hides the progress dialog
     * and reports RESULT_FAILED.
     */
    private void onFailed() {
        mHandler.obtainMessage(MSG_ID_CANCEL).sendToTarget();
        dismissDialog(DIALOG_OPEN_PROGRESS);
        showToast(R.string.download_failed);
        setResult(RESULT_FAILED);
        finish();
    }

    private void onFinished() {
        Intent intent = new Intent();
        intent.putExtra("extra_dest_path", mDestPath);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Ignored until the remote file is known. Wi-Fi resumes; mobile data resumes only if the row
     * may use it, else waits for Wi-Fi; no network pauses. The chosen text is shown in the
     * progress dialog and passed to changeTransTaskState.
     */
    private void onNetChanged() {
        if (mRemoteFile != null) { // 已经查询到远程文件的类型和大小
            int msg;
            boolean connect = NetworkHelper.isNetworkAvailable(this);
            int title;
            if (connect) {
                if (NetworkHelper.isWifi(this)) {
                    msg = MSG_ID_NETWORK_CHANGE;
                    title = R.string.downloading_in_wifi;
                } else {
                    if (mNetType == ITransDef.NET_TYPE_WIFI) {// 只在wifi下传输

                        msg = MSG_ID_NETWORK_CHANGE;
                        title = R.string.wait_wifi;
                    } else {
                        msg = MSG_ID_NETWORK_CHANGE;
                        title = R.string.downloading_in_3g;
                    }
                }
            } else {
                msg = MSG_ID_NETWORK_CHANGE;
                title = R.string.wait_net;
            }
            // Only EXTRA_TITLE is set, so onPrepareDialog keeps mCurProgress.
            Bundle b = new Bundle();
            b.putInt(EXTRA_TITLE, title);
            showDialog(DIALOG_OPEN_PROGRESS, b);
            mHandler.obtainMessage(msg, title).sendToTarget();
        }

    }

    /**
     * prepare to download
     */
    private void doDownload() {
        // Finds an unfinished transfer from mPath, one whose state is neither completed nor
        // deleted, so the download reuses it rather than adding a second row.
        String fromExp = SQLUtility.equals("_from", mPath);
        int[] states = {
                ITransDef.STATE_COMPLETED, ITransDef.STATE_DELETED
        };
        String stateExp = SQLUtility.getSelectionWithTemplate("%s NOT IN ( %s )", "state",
                SQLUtility.genInValue(states[0], states[1]));
        String selection = SQLUtility.and(fromExp, stateExp);
        ContentResolver cr = getContentResolver();
        Cursor c = cr
                .query(TransProvider.getContentUri(), new String[] {
                        "_id", "_from", "_to",
                        "extras", "priority", "state"
                }, selection, null, null);

        TransItem item = null;
        // Only the first matching row is used even if several match.
        if (c.moveToPosition(0)) { // 只取第一个等待的传输任务
            item = new TransItem(c);
        }
        MoreCloseables.closeQuietly(LOG_TAG, c);
        if (item == null) {
            Uri uri;

            // New rows get the chosen network type, immediate priority and the immediate tag, and
            // are written to mDestPath.
            TransportParams params = new TransportParams(getAccount(), false, mPath);
            params.setNetType(mNetType);
            params.setPriority(ITransDef.PRIORITY_IMMEDIATELY);
            params.addExtra("extras", "tag_trans_immedialely");
            ContentValues values = params.build(mDestPath);

            uri = cr.insert(TransProvider.getContentUri(), values);
            // The row id comes from the uri returned by the insert.
            mDownloadID = ContentUris.parseId(uri);
        } else {
            // The reused row is the one the receivers and the dialog's buttons act on.
            mDownloadID = item.getId();
            // The reused row's destination replaces mDestPath so the transfer receiver matches
            // this row's broadcasts.
            mDestPath = item.getString("_to");
            item.setInt("net_type", mNetType);
            item.setInt("priority", ITransDef.PRIORITY_IMMEDIATELY);
            // A running row keeps its state; any other state is set to waiting so it can start.
            if (item.getState() != ITransDef.STATE_RUNNING) {
                item.setInt("dest_state", ITransDef.STATE_WAITING);
            }
            // Without extras from the intent, the reused row gets the same immediate tag as a new
            // row.
            if (TextUtils.isEmpty(mExtra)) {
                mExtra = "tag_trans_immedialely";
            }
            item.setString("extras", mExtra);
            // Only changed columns are written, and only when something changed.
            if (item.needCommitChange()) {
                ContentValues values = item.getUncommitedValues(false);
                getContentResolver().update(item.getUri(), values, null, null);
            }
        }
        showDialog(DIALOG_OPEN_PROGRESS);
    }

    /**
     * Queues an upload row, Wi-Fi-only at normal priority, with the intent's extras if present,
     * then finishes without a result.
     */
    private void doUpload(String localFile, String destPath) {
        ContentValues c = new ContentValues();
        c.put("account", getAccount());
        c.put("type", ITransDef.TYPE_UPLOAD);
        c.put("_from", localFile);
        c.put("_to", destPath);
        c.put("net_type", ITransDef.NET_TYPE_WIFI);
        if (mExtra != null) {
            c.put("extras", mExtra);
        }
        c.put("priority", ITransDef.PRIORITY_NORMAL);
        getContentResolver().insert(TransProvider.getContentUri(), c);
        finish();
    }

    /**
     * Builds a numbered copy name: report.pdf becomes report(1).pdf, then report(2).pdf if that is
     * taken; notes becomes notes(1).
     */
    private void doRenameAndUpload() {
        File oldFile = new File(mDestPath);
        String oldName = oldFile.getName();
        String parent = oldFile.getParent();
        String ext = "";
        int lastPosOfDot = oldName.lastIndexOf(".");
        if (lastPosOfDot >= 0) {
            ext = oldName.substring(lastPosOfDot);
        }
        int preNameEnd = lastPosOfDot >= 0 ? lastPosOfDot : oldName.length();
        oldName = oldName.substring(0, preNameEnd);
        int copy = 1;
        File newFile;
        String newFn;
        while (true) {
            newFn = new StringBuffer().append(oldName).append("(").append(copy)
                    .append(")").append(ext).toString();
            newFile = new File(parent, newFn);
            // A number is skipped if the name is in mExistFiles or exists on disk; the loop stops
            // at the first free one.
            if (mExistFiles.containsKey(newFn) || newFile.exists()) {
                copy++;
            } else {
                oldName = newFn;
                break;
            }
        }
        // The renamed copy is uploaded into the remote file's parent folder under the new name; if
        // the copy fails the activity just finishes.
        if (FileUtils.copyFiles(oldFile, newFile)) {
            File remoteFile = new File(new File(mPath).getParent(), oldName);
            doUpload(newFile.getAbsolutePath(), remoteFile.getAbsolutePath());
        } else {
            finish();
        }
    }

    private void onFileLoaded() {
        onFinished();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_OPEN_PROGRESS:
                // No dialog is built before the remote file is known or while finishing.
                if (mRemoteFile == null || isFinishing()) {
                    break;
                }
                LayoutInflater inflater = getLayoutInflater();
                View layout = inflater.inflate(
                        R.layout.download_progress_dlg_content, null);

                ProgressBar progressBar = (ProgressBar) layout
                        .findViewById(R.id.progress_bar);
                TextView fileSize = (TextView) layout.findViewById(R.id.file_size);
                TextView curProgress = (TextView) layout
                        .findViewById(R.id.current_progress);
                TextView message = (TextView) layout.findViewById(R.id.message);

                // On a network that is neither Wi-Fi nor mobile, the message keeps the layout's
                // own text.
                if (NetworkHelper.isWifi(this)) {
                    message.setText(R.string.downloading_in_wifi);
                } else if (NetworkHelper.isMobile(this)) {
                    message.setText(R.string.downloading_in_3g);
                }
                progressBar.setMax(100);

                // The title is the remote file's name and the size is its size column, formatted
                // for display.
                String fn = new File(mRemoteFile.getPath()).getName();
                curProgress.setText(getString(R.string.download_current_progress, 0));
                fileSize.setText(MiuiFormatter.formatFileSize(this,
                        mRemoteFile.getLong("size")));

                dialog = new AlertDialog.Builder(this)
                        .setTitle(fn)
                        .setView(layout)
                        .setPositiveButton(getString(R.string.background),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mHandler.sendEmptyMessage(MSG_ID_BACKGROUND);
                                    }

                                })
                        .setNegativeButton(getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mHandler.sendEmptyMessage(MSG_ID_CANCEL);
                                    }

                                }).create();
                // Not cancelable, so only Background or Cancel can leave it.
                dialog.setCancelable(false);
                break;
            // Download fetches the server copy, Upload sends the changed cached copy, and
            // dismissing the dialog cancels the activity.
            case DIALOG_FILE_CONFLICT:
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.open_changed_file_title)
                        .setMessage(getString(R.string.open_changed_file_message))
                        .setPositiveButton(R.string.file_change_btn_download,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mHandler.sendEmptyMessage(MSG_ID_DOWNLOAD);
                                    }

                                })
                        .setNeutralButton(getString(R.string.file_change_btn_upload),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mHandler.sendEmptyMessage(MSG_ID_UPLOAD);
                                    }

                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                onCanceled();
                            }
                        }).create();
                break;
            // Confirming lets the download use mobile data; Cancel or dismissal leaves with
            // RESULT_CANCELED.
            case DIALOG_DOWNLOAD_CONFIRM:
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.system_alert)
                        .setMessage(R.string.trans_mobile_network_message)
                        .setPositiveButton(R.string.confirm,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mNetType = ITransDef.NET_TYPE_ALL;
                                        mHandler.sendEmptyMessage(MSG_ID_DOWNLOAD);
                                    }
                                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onCanceled();
                            }

                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                onCanceled();
                            }
                        }).create();
                break;
            // Shown when the connection leaves Wi-Fi on a Wi-Fi-only row; confirm allows mobile
            // data and reruns doDownload on the same row, cancel deletes it.
            case DIALOG_NETWORK_CHANGE:
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.system_alert).setCancelable(false)
                        .setMessage(R.string.change_mobile_network_message)
                        .setPositiveButton(R.string.confirm,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mNetType = ITransDef.NET_TYPE_ALL;
                                        mHandler.sendEmptyMessage(MSG_ID_DOWNLOAD);
                                    }
                                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mHandler.sendEmptyMessage(MSG_ID_CANCEL);
                            }

                        }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        switch (id) {
            case DIALOG_OPEN_PROGRESS:
                if (args != null) {
                    // A missing progress key keeps the last percentage, as for title-only updates
                    // from onNetChanged.
                    mCurProgress = args.getInt(EXTRA_PROGRESS, mCurProgress);
                    ProgressBar progressBar = (ProgressBar) dialog
                            .findViewById(R.id.progress_bar);
                    progressBar.setProgress(mCurProgress);
                    TextView curProgress = (TextView) dialog
                            .findViewById(R.id.current_progress);
                    curProgress.setText(getString(R.string.download_current_progress,
                            mCurProgress));
                    // The title is a string resource id and is applied only when given.
                    if (args.containsKey(EXTRA_TITLE)) {
                        TextView message = (TextView) dialog.findViewById(R.id.message);
                        message.setText(args.getInt(EXTRA_TITLE));
                    }
                }
                break;
            default:
                // Other dialogs fall back to the two-argument version, which gets no args.
                super.onPrepareDialog(id, dialog);
        }
    }

    /**
     * Queries the file provider for mPath's metadata off the main thread and hands the first row,
     * or null, to onPostExecute.
     */
    class FileInfoTask extends AsyncTask<String, Integer, MiFile> {

        @Override
        protected MiFile doInBackground(String... params) {
            Cursor c = null;
            MiFile file = null;
            try {
                Uri req = FileReq.generateAllUri(mPath, 0,
                        0,
                        FileReq.FileType.ALL, -1,
                        null, FileReq.ActionRule.NOT_DO, false,
                        false);
                c = getContentResolver().query(
                        req, null, null, null, null);
                // Only the first row is read; an empty cursor leaves the result null.
                if (c.moveToNext()) {
                    file = new MiFile(c);
                }
            } finally {
                // Closed in finally, so the cursor is released even if the query or parsing
                // throws.
                MoreCloseables.closeQuietly(LOG_TAG, c);
            }
            return file;
        }

        @Override
        protected void onPostExecute(MiFile result) {
            // No metadata row means the remote file is missing: a toast is shown and the activity
            // ends.
            if (result == null) { // 文件不存在
                showToast(R.string.file_not_exist);
                finish();
            } else {
                // mRemoteFile is set before the service call, so dialogs and onNetChanged can use
                // it once the SHA-1 check runs.
                mRemoteFile = result;
                ServiceCaller.call(geServiceCallback(),
                        CALL_ID_CHECK_FILES);
            }
        }
    }

}
