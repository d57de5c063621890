/*
 * Shows one folder of a remote drive as a list and lets the user open folders and files, jump back
 * through a path bar, and run menu actions such as paste, upload, new folder and refresh. Changing
 * folder goes setCurrentPath, refreshFileList, refreshDirectory, which restarts a loader;
 * onLoadFinished then swaps the new cursor into the adapter. Batch copy, move and delete first
 * fill mMultiOperationFilePaths. A START message then opens a progress dialog, and each NEXT
 * message sends one path to OperationHelper. The matching done handler posts the next NEXT on
 * success or END on failure. Three broadcast receivers are registered in initView, tracked by flag
 * bits, and unregistered in onDestroyView. Quota and VIP data are fetched on a worker thread and
 * come back through EventBus to update the menu.
 */
package com.android.midrive.fragment;

import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.midrive.IConstants;
import com.android.midrive.R;
import com.android.midrive.activity.ImageSlideActivity;
import com.android.midrive.adapter.DelayedCursorLoader;
import com.android.midrive.adapter.FileCursorAdapter;
import com.android.midrive.adapter.FileModeCallBack;
import com.android.midrive.adapter.TransCursorLoader;
import com.android.midrive.api.MiDriveApi;
import com.android.midrive.model.FileInfo;
import com.android.midrive.model.PasteFileHelper;
import com.android.midrive.model.PathItem;
import com.android.midrive.model.PathItemHelper;
import com.android.midrive.model.QuotaInfoEvent;
import com.android.midrive.model.Settings;
import com.android.midrive.model.Util;
import com.android.midrive.model.VipInfoEvent;
import com.android.midrive.notification.TaskIntentService;
import com.android.midrive.operation.IOperationListener;
import com.android.midrive.operation.OpenFileActivity;
import com.android.midrive.operation.OperationHelper;
import com.android.midrive.operation.OperationHub;
import com.android.midrive.provider.MiDriveProvider;
import com.android.midrive.provider.data.ITransDef;
import com.android.midrive.provider.file.FileProvider;
import com.android.midrive.provider.file.FileReq;
import com.android.midrive.provider.file.MiFile;
import com.android.midrive.provider.transport.TransReq;
import com.android.midrive.util.CustomThreadPool;
import com.android.midrive.util.FileUtils;
import com.android.midrive.util.NetworkHelper;
import com.android.midrive.util.TimeUtils;
import com.android.midrive.util.UnitUtil;
import com.android.midrive.widget.PathGallery;
import com.xiaomi.drivesdk.MiDriveMaster;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import miui.R.drawable;
import miui.app.Activity;
import miui.cloud.sync.MiCloudStatusInfo;
import miui.cloud.sync.VipInfo;
import miui.os.Build;
import miui.widget.EditableListView;

import org.apache.http.util.LangUtils;

/**
 * Acts as its own listener for taps, path-bar clicks, file operations, cursor loads and adapter
 * edit mode, so all of them share mCurrentPath, the adapter and the handlers below.
 */
public class FileFragment extends BaseFragment implements View.OnClickListener,
        PathGallery.IPathItemClickListener, IConstants, IOperationListener,
        LoaderManager.LoaderCallbacks<Cursor>, FileCursorAdapter.OnEditModeListener {

    public static final String LOG_TAG = "MiDriveFileFragment";

    /**
     * Sort order passed to the folder loader and to the image slide screen, so both list files in
     * the same order: by type, then by name with localized collation.
     */
    private static String ORDER_TYPE = "type,name COLLATE LOCALIZED";

    private MiDriveApi mMiDriveApi;

    private EditableListView mFileListView;

    private FileCursorAdapter mAdapter;

    private TextView mTransportText;

    // for batch operation dialog box
    private ProgressDialog mMultiOperationDlg;

    /**
     * Total number of paths at the start of a batch, read from the queue size when the dialog is
     * built. Progress is this value minus the paths still queued.
     */
    private int mMultiOperationFileCount;

    /**
     * Set only by the dialog's cancel button and checked before each NEXT step. The operation
     * already handed to OperationHelper still finishes, and the batch stops at the following step.
     */
    private boolean mMultiOperationCanceled;

    /**
     * Path with the mRoot display prefix. getCurrentPath strips the prefix to get the drive path.
     * If mRoot were "Root", then "Root/docs" maps to "/docs", and "Root" itself maps to "/".
     */
    private String mCurrentPath;

    private String mLoginedAccount;

    private PathGallery mPathGallery;

    private View mNavigationBar;

    private View mUploadView;

    /**
     * Display label used as the top of every path in mCurrentPath. setCurrentPath falls back to it
     * for any path that doesn't start with it.
     */
    private String mRoot;

    private OperationHelper mOperationHelper;

    private OperationHub mOperationHub;

    /**
     * Message codes for RefreshDataHandler. Each one only chooses the empty-view text;
     * REFRESH_NOTIFY_DATA_CHANGED also refreshes the adapter.
     */
    private static final int REFRESH_NOTIFY_DATA_CHANGED = 100;

    private static final int REFRESH_DATA_START = 101;

    private static final int REFRESH_DATA_SUCCESS = 102;

    private static final int REFRESH_DATA_FAILED = 103;

    /**
     * Codes for OtherOperationHandler. For each batch kind, the order is START once, NEXT once per
     * path, then END.
     */
    private static final int MSG_SHOW_SOFT_KEYBOARD = 3;

    private static final int MSG_UPDATE_TRANSPORT_MSG_TV = 5;

    // multi operation handle message
    private static final int MSG_COPY_END = 6;

    /**
     * Every NEXT after the first comes from a done handler 100 ms after a successful result, so at
     * most one operation of a batch runs at a time.
     */
    private static final int MSG_COPY_NEXT = 7;

    private static final int MSG_COPY_START = 8;

    private static final int MSG_DELETE_END = 9;

    private static final int MSG_DELETE_NEXT = 10;

    private static final int MSG_DELETE_START = 11;

    private static final int MSG_MOVE_END = 12;

    private static final int MSG_MOVE_NEXT = 13;

    private static final int MSG_MOVE_START = 14;

    /**
     * Stack of folders entered from the list, each with its scroll position. backParentFolder pops
     * the entry for the folder it returns to.
     */
    private PathItemHelper mPathSelectHelper;

    /**
     * Bits in mRegisterReceiverFlag that record which receivers were registered, so onDestroyView
     * unregisters only those.
     */
    private static final int FLAG_REGISTER_SDCARD_STATE_CHANGE_RECEIVER = 0x2;

    private static final int FLAG_REGISTER_REFRESH_CALLBACK_REVEIVER = 0x4;

    private static final int FLAG_REGISTER_TRANS_TASK_CALLBACK_REVEIVER = 0x8;

    private int mRegisterReceiverFlag = 0x0;

    /**
     * The one queue shared by copy, move and delete. It is replaced, not appended to, when a batch
     * starts, and NEXT steps consume it from the front.
     */
    private ArrayList<String> mMultiOperationFilePaths = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMiDriveApi = new MiDriveApi(mActivity);
        mOperationHub = new OperationHub(mActivity, this);
        // mFileOperationCallback is set by a field initializer, which runs before onCreate, so
        // OperationHelper gets a non-null handler here.
        mOperationHelper = new OperationHelper(mFileOperationCallback, mActivity);
        mPathSelectHelper = new PathItemHelper();
        // Registering turns on the two onEventMainThread methods for quota and VIP events.
        // onDestroy unregisters, so no events are delivered after that.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public int getThemeId() {
        return R.style.midrive_view_fragment_style;
    }

    @Override
    public int getRootViewId() {
        return R.layout.midrive_file_explorer;
    }

    @Override
    public void initView(View root) {

        // On tablets the action bar holds the navigation bar, so the lookups below use its custom
        // view.
        initActionBar(Build.IS_TABLET, getString(R.string.category_midrive));

        mUploadView = root.findViewById(R.id.btn_upload);
        mUploadView.setOnClickListener(this);

        mNavigationBar = root.findViewById(R.id.navi_bar);

        // On tablets the navigation bar of the action bar is used instead
        if (Build.IS_TABLET) {
            mNavigationBar.setVisibility(View.GONE);
            // From here on, mNavigationBar points to the action bar's bar. The path gallery, the
            // root label and showPathGallery all use that view.
            mNavigationBar = getActionBar().getCustomView().findViewById(R.id.navigation_bar);
        }

        mPathGallery = (PathGallery) mNavigationBar.findViewById(R.id.path_gallery);
        mPathGallery.setPathItemClickListener(this);

        TextView firstPath = (TextView) mNavigationBar.findViewById(R.id.first_path);
        firstPath.setText(R.string.wangpan_root_path);

        mTransportText = (TextView) root.findViewById(R.id.upload_message);
        mTransportText.setOnClickListener(this);

        // Read once per view creation and passed to the adapter, the slide screen and the task
        // service intents.
        mLoginedAccount = mMiDriveApi.getAccountName();

        setHasOptionsMenu(true);

        mFileListView = (EditableListView) root.findViewById(android.R.id.list);
        mFileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // Forwards to onListItemClick, which removes the header offset before reading the
                // adapter.
                FileFragment.this.onListItemClick(parent, view, position, id);
            }
        });

        mFileListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The adapter is created only after this listener is set, so the provider call and
                // the scroll flag are skipped until it exists.
                if (mAdapter != null) {
                    // tell the provider whether the list is idle or scrolling
                    String call = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE ?
                            "status_idle" : "status_busy";
                    MiDriveProvider.call(mActivity.getContentResolver(),
                            MiDriveProvider.getCallUri(), call, null, null);

                    // Tells the adapter whether the list is moving. Touch scroll and fling both
                    // count as moving, and only idle clears the flag.
                    switch (scrollState) {
                        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                            mAdapter.setScrollState(false);
                            break;
                        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                            mAdapter.setScrollState(true);
                            break;
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
            }

        });

        // Builds a new adapter when none exists or when a recreated list has lost it, then sets
        // this fragment as its edit-mode listener.
        if (mAdapter == null || mFileListView.getAdapter() == null) {
            mAdapter = new FileCursorAdapter(mActivity, mLoginedAccount);
            mAdapter.setEditModeListener(this);
            mFileListView.setAdapter(mAdapter);
        }

        // The multi-choice callback works on the same list, adapter and operation hub, so a batch
        // action it starts ends in the do* methods of this fragment.
        mFileListView.setMultiChoiceModeListener(new FileModeCallBack(
                mActivity, this, mFileListView, mAdapter, mOperationHub));

        // Each register call sets its flag bit. Without these bits onDestroyView would skip the
        // matching unregister.
        doRegisterRefreshReceiver();
        doRegisterTransDataReceiver();
        doRegisterSDcardStateReceiver();

        // updateUI sets the root path, which starts the first folder load and the transfer count
        // query.
        updateUI();

        setupAccountInfo();
    }

    @Override
    public void onEditModeChange(boolean editMode) {
        // Hides the upload button while items are being selected and shows it again when selection
        // ends.
        mUploadView.setVisibility(editMode ? View.GONE : View.VISIBLE);
    }

    private void setupAccountInfo() {
        // Quota and VIP requests run only when the network is up. Both run on worker threads and
        // report back through EventBus.
        if (NetworkHelper.isNetworkAvailable(mActivity)) {
            requestQuotaInfo();
            requestVipInfo();
        }
    }

    private void doRegisterRefreshReceiver() {
        IntentFilter refreshCallBackIntentFilter = FileProvider.getSyncBroadcastFilter();
        mActivity.registerReceiver(mRefreshCallBackReceiver,
                refreshCallBackIntentFilter);
        mRegisterReceiverFlag |= FLAG_REGISTER_REFRESH_CALLBACK_REVEIVER;
    }

    private void doRegisterTransDataReceiver() {
        IntentFilter transStateChangedFilter =
                new IntentFilter("TRANS_STATE_CHANGED");
        mActivity.registerReceiver(mStateChangedReceiver,
                transStateChangedFilter);
        mRegisterReceiverFlag |= FLAG_REGISTER_TRANS_TASK_CALLBACK_REVEIVER;
    }

    private void doRegisterSDcardStateReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFilter.addDataScheme("file");
        mActivity.registerReceiver(mSDcardStateChangedReceiver,
                intentFilter);
        mRegisterReceiverFlag |= FLAG_REGISTER_SDCARD_STATE_CHANGE_RECEIVER;
    }

    /**
     * Runs from initView and again on every media broadcast. Each run sets the path back to the
     * root, reloads the list and recounts transfers.
     */
    private void updateUI() {
        View frameListView = mRootView.findViewById(R.id.frameLayout_listView);
        frameListView.setVisibility(View.VISIBLE);
        setRootPath(getString(R.string.wangpan_root_path));

        refreshTransingCount();
        updateTaskNotification("init_task_notification");

        showPathGallery(true);

        mFileListView.setVisibility(View.VISIBLE);

        Intent intent = mActivity.getIntent();
        if (intent != null) {
            String action = intent.getAction();
            // A share intent (single or multiple) makes the menu be prepared again.
            if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                invalidateOptionsMenu();
            }
        }
    }

    private void showPathGallery(boolean show) {
        if (mNavigationBar != null) {
            mNavigationBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public void addCurrentPathItem() {
        // Saves the current folder and its scroll state before the list changes. The first visible
        // row and the top offset of the first child are recorded; the offset is 0 when the list
        // has no children.
        View v = mFileListView.getChildAt(0);
        int top = v == null ? 0 : v.getTop();
        if (mCurrentPath != null) {
            mPathSelectHelper.addPathItem(new PathItem(mCurrentPath, mFileListView
                    .getFirstVisiblePosition(), top));
        }

    }

    public PathItem getLastPathItem() {
        return mPathSelectHelper.getLastPathItem();
    }

    public void deletePathItemByPath(String path) {
        mPathSelectHelper.deletePathItemByPath(path);
    }

    public void clearPathItem() {
        mPathSelectHelper.clearPathItem();
    }

    public void setRootPath(String rootDir) {
        mRoot = rootDir;
        setCurrentPath(mRoot);
    }

    public void setCurrentPath(String openDir) {
        // Any path not starting with mRoot is replaced by the root. openDir must be non-null,
        // because startsWith is called on it. Each call reloads the list, even when the path is
        // the same as before.
        mCurrentPath = !openDir.startsWith(mRoot) ? mRoot : openDir;
        if (mPathGallery != null) {
            mPathGallery.setPath(getDisplayPath(mCurrentPath));
        }
        refreshFileList();
    }

    public boolean isMiDrRootDir() {
        // True only when the current path equals the root label itself.
        return LangUtils.equals(mCurrentPath, mRoot);
    }

    private void refreshFileList() {
        // Clears any selection and shows the loading view before the new load is started.
        mFileListView.clearChoices();
        showLoadingView(mRootView, true);
        refreshDirectory(false);
    }

    private void refreshDirectory(boolean immediately) {
        // A forced refresh (menu refresh) uses ActionRule.FORCE, and normal navigation uses AUTO.
        // The URI holds the drive path, not the display path.
        Uri uri = FileReq.generateUri(getCurrentPath(), 1, 1, FileReq.FileType.ALL, -1,
                null, immediately ? FileReq.ActionRule.FORCE : FileReq.ActionRule.AUTO, true,
                false);
        Bundle data = new Bundle();
        data.putParcelable("load_data_uri", uri);
        data.putString("load_data_order", FileFragment.ORDER_TYPE);
        // restartLoader replaces any running load for this id, so results from the previous folder
        // are not delivered. The toast below only reports that there is no network; the load still
        // starts.
        getLoaderManager().restartLoader(LOADER_ID_FILE_INFO, data, this);
        if (!NetworkHelper.isNetworkAvailable(mActivity)) {
            showToast(R.string.no_network);
        }
    }

    private void refreshTransingCount() {
        String account = mMiDriveApi.getAccountName();
        // Counts file transfers of this account that are waiting, running or paused, at all three
        // priorities. The selection below further keeps only rows with _order greater than 0.
        Uri transingUri = TransReq.generateNoPathUri(account, -1, ITransDef.FILE_TYPE_FILE,
                new int[] {
                ITransDef.STATE_WAITING, ITransDef.STATE_RUNNING, ITransDef.STATE_PAUSED
        }, null, new int[] {
                ITransDef.PRIORITY_HIGH, ITransDef.PRIORITY_NORMAL, ITransDef.PRIORITY_LOW
        });
        Bundle data = new Bundle();
        data.putParcelable("load_data_uri", transingUri);
        data.putString("load_data_selection", "_order>?");
        data.putStringArray("load_data_selection_args", new String[] {
                    "0"
                });
        // Its result arrives in onLoadFinished, which reads getRunningCount from the
        // TransCursorLoader.
        getLoaderManager().restartLoader(LOADER_ID_TRANSPORT_FILE_COUNT, data, this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Logged out: goes back to the root. Logged in: re-checks the empty view and sets the menu
        // and upload button from the pending paste state. A pending download paste leaves both
        // unchanged.
        if (!mMiDriveApi.isLogined()) {
            if (!isMiDrRootDir()) {
                setCurrentPath(mRoot);
            }
        } else {
            onDataChanged();
            boolean hasPaste = PasteFileHelper.getInstance().hasPasteInfos();
            boolean toDownload = PasteFileHelper.getInstance().isDownload();
            if (!toDownload) {
                setImmersionMenuEnabled(!hasPaste);
                mUploadView.setVisibility(hasPaste ? View.GONE : View.VISIBLE);
            }
        }
    }

    public void onDataChanged() {
        // Posting the success message makes the empty view re-checked on the handler, after the
        // adapter change below.
        mRefreshDataHandler.obtainMessage(REFRESH_DATA_SUCCESS).sendToTarget();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        // Same paste-state toggle as onResume, applied only while the fragment is resumed.
        if (isResumed()) {
            boolean hasPaste = PasteFileHelper.getInstance().hasPasteInfos();
            boolean toDownload = PasteFileHelper.getInstance().isDownload();
            if (!toDownload) {
                setImmersionMenuEnabled(!hasPaste);
                mUploadView.setVisibility(hasPaste ? View.GONE : View.VISIBLE);
            }
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.midrive_menu, menu);
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        boolean hasPaste = PasteFileHelper.getInstance().hasPasteInfos();
        // Paste confirm and cancel are shown only while PasteFileHelper holds items. The confirm
        // item's title and icon switch between upload and paste.
        Util.makeMenuItemVisible(menu, R.id.paste_confirm, hasPaste);
        Util.makeMenuItemVisible(menu, R.id.paste_cancel, hasPaste);
        Util.makeMenuItemVisible(menu, R.id.new_folder, true);
        Util.makeMenuItemVisible(menu, R.id.refresh, true);
        Util.makeMenuItemVisible(menu, R.id.task_manager, !Build.IS_TABLET);
        boolean isUpload = PasteFileHelper.getInstance().isUpload();
        Util.makeMenuItemTitle(menu, R.id.paste_confirm, isUpload ?
                R.string.operation_upload : R.string.operation_paste);
        Util.makeMenuItemIcon(menu, R.id.paste_confirm, isUpload ?
                drawable.action_button_update_light : drawable.action_button_paste_light);

        MenuItem quotaItem =
                menu.findItem(R.id.quota_info);
        if (quotaItem != null) {
            long total = Settings.getTotalSpace();
            long used = Settings.getUsedSpace();
            long rest = total - used;
            // The quota item stays hidden while the stored total is not positive. Available space
            // is clamped at zero: with total 5 GB and used 6 GB it shows 0 of 5 GB.
            if (total <= 0) {
                quotaItem.setVisible(false);
            } else {
                quotaItem.setVisible(true);
                String totalSpace = UnitUtil.convertStorage(total);
                String availableSpace = UnitUtil.convertStorage(rest > 0 ? rest : 0);
                quotaItem.setTitle(getString(R.string.quota_info, availableSpace, totalSpace));
            }
        }

        MenuItem vipItem = menu.findItem(R.id.vip_info);
        if (vipItem != null) {
            String vip = Settings.getVipName();
            // The VIP item is shown only when a VIP name has been stored by the VIP event.
            if (TextUtils.isEmpty(vip)) {
                vipItem.setVisible(false);
            } else {
                vipItem.setVisible(true);
                vipItem.setTitle(getString(R.string.vip_info, vip));
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.paste_confirm:
                // Confirm and cancel both restore the menu and the upload button first, and then
                // let the hub finish or drop the pending operation.
                setImmersionMenuEnabled(true);
                mUploadView.setVisibility(View.VISIBLE);
                mOperationHub.onOperationButtonConfirm();
                invalidateOptionsMenu();
                break;
            case R.id.paste_cancel:
                setImmersionMenuEnabled(true);
                mUploadView.setVisibility(View.VISIBLE);
                mOperationHub.onOperationButtonCancel();
                invalidateOptionsMenu();
                break;
            case R.id.vip_info:
                // Any exception from starting the purchase screen is caught and ignored, so the
                // menu stays usable.
                try {
                    MiDriveMaster.getInstance(mActivity).startBuyVipActivity(mActivity);
                } catch (Exception e) {
                }
                break;
            case R.id.quota_info:
                // Any exception while opening the storage page, such as no app handling the URI,
                // is caught and ignored.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri uri = Uri.parse("micloud://com.xiaomi.cloudservice/storage");
                    intent.setData(uri);
                    startActivity(intent);
                } catch (Exception e) {
                }
                break;
            case R.id.new_folder:
                mOperationHub.onOperationCreateFolder();
                break;
            case R.id.refresh:
                // Passes true, so the directory loads with the FORCE rule.
                refreshDirectory(true);
                break;
            case R.id.task_manager: {
                switchFragment("drive:trans_tab", null);
                break;
            }
        }
        // Returns true for every item, handled or not.
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Tapping the transfer count text opens the transfer tab with an empty bundle.
            case R.id.upload_message: {
                Bundle bundle = new Bundle();
                switchFragment("drive:trans_tab", bundle);
                break;
            }
            case R.id.btn_upload:
                pickUploadFile();
                break;
        }
    }

    private void pickUploadFile() {
        // Asks the file explorer package for a multi-file pick. The result comes back in
        // onResultUpload, and any failure to launch shows a toast.
        try {
            Intent intent = new Intent("miui.intent.action.PICK_MULTIPLE");
            intent.putExtra("device_index", SDCARD_INDEX);
            intent.setPackage("com.android.fileexplorer");
            startActivityForResult(intent, REQUEST_CODE_PICK_UPLOAD);
        } catch (Exception e) {
            showToast(R.string.pick_from_fileexplor_failed);
        }
    }

    @Override
    public boolean onPathItemClick(String path) {
        // Maps the clicked display path back to a stored path and reloads only if it differs from
        // the current one. Always returns false.
        String clickContent = getRealPath(path);
        if (!mCurrentPath.equals(clickContent)) {
            setCurrentPath(clickContent);
        }
        return false;
    }

    public void onListItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mFileListView != null) {
            // Header rows are subtracted so the position indexes the adapter. A tap on a header
            // gives a negative value and is ignored.
            position -= mFileListView.getHeaderViewsCount();
        }
        if (position < 0) {
            return;
        }
        FileInfo data = mAdapter.getItemByPosition(position);
        if (data == null || TextUtils.isEmpty(data.filePath)) {
            Log.e(LOG_TAG, "file does not exist on position:" + position);
            return;
        }
        // The scroll position is recorded for files as well as folders, before either action.
        addCurrentPathItem();
        if (!data.isDirectory) {
            doClickFile(data);
        } else {
            // Opens the subfolder by adding the item's name to the current display path.
            setCurrentPath(getAbsoluteName(mCurrentPath, data.fileName));
        }
    }

    public String getAbsoluteName(String currentPath, String selected) {
        // Adds a separator only when needed: "Root/docs" with "a.txt" gives "Root/docs/a.txt", and
        // "Root/" with "a.txt" gives "Root/a.txt".
        String file = currentPath.endsWith("/") ? currentPath :
                currentPath + File.separator;
        return file + selected;
    }

    private String getDisplayPath(String path) {
        // Builds the display form of getCurrentPath() by taking off one segment at a time from the
        // end and putting "/name" in front of the buffer, stopping at the leading slash. For
        // "/a/b": "/b" is added, then "/a", giving mRoot + "/a/b". For "/", getName is empty, so
        // the result is mRoot + "/".
        StringBuffer sb = new StringBuffer();
        String drivePath = getCurrentPath();
        while (true) {
            int sep = drivePath.lastIndexOf('/');
            if (sep == -1)
                break;
            File f = new File(drivePath);
            sb.insert(0, "/" + f.getName());
            if (sep != 0)
                drivePath = drivePath.substring(0, sep);
            else
                break;
        }
        return mRoot + sb.toString();
    }

    public String getRealPath(String path) {
        // If the clicked path is a prefix of the current path, such as "Root/a" while in
        // "Root/a/b", it is returned as is. Otherwise parents of the current path are tried
        // against the display form until one matches or the parent becomes empty.
        String tempCurrentPath = mCurrentPath;
        if (tempCurrentPath.startsWith(path)) {
            return path;
        }
        do {
            if (TextUtils.equals(path, getDisplayPath(tempCurrentPath))) {
                return tempCurrentPath;
            }
            File currentPath = new File(tempCurrentPath);
            tempCurrentPath = currentPath.getParent();
        } while (!TextUtils.isEmpty(tempCurrentPath));
        return tempCurrentPath;
    }

    public String getCurrentPath() {
        return getMiDrivePath(mCurrentPath);
    }

    private String getMiDrivePath(String path) {
        // Strips the mRoot prefix to get the drive path. A null, empty or root path becomes "/".
        return !TextUtils.isEmpty(path) && !path.equals(mRoot) ?
                path.substring(mRoot.length()) : "/";
    }

    @Override
    public boolean onBackPressed() {
        boolean backAvaliable = true;

        // While in selection mode, back only clears the selection. Otherwise it goes up one
        // folder. When going up is not possible, the activity finishes. Returns true in every
        // case.
        if (mFileListView.isInActionMode()) {
            mFileListView.clearChoices();
        } else {
            backAvaliable = backParentFolder();
        }

        if (!backAvaliable) {
            mActivity.finish();
        }

        return true;
    }

    private boolean backParentFolder() {
        // Goes to the parent folder and then removes the stack entry for that folder, which
        // addCurrentPathItem saved when the child was opened. At the root, a pending paste is
        // dropped instead and the normal menu comes back.
        if (!isMiDrRootDir()) {
            setCurrentPath(new File(mCurrentPath).getParent());
            deletePathItemByPath(mCurrentPath);
            return true;
        } else {
            boolean hasPaste = PasteFileHelper.getInstance().hasPasteInfos();
            if (hasPaste) {
                PasteFileHelper.getInstance().clearPasteInfos();
                setImmersionMenuEnabled(true);
                invalidateOptionsMenu();
                mUploadView.setVisibility(View.VISIBLE);
                return true;
            }
        }
        return false;
    }

    @Override
    public void doDownload(boolean paste, String localPath,
            ArrayList<FileInfo> fileInfos) {
        // Works in two phases. Without paste, a folder picker is launched, and its result comes
        // back through onResultDownload, which calls this method again with paste true and the
        // picked path. All files are then queued as download tasks in one call.
        if (!paste) {
            try {
                Intent intent = new Intent("miui.intent.action.PICK_FOLDER");
                intent.putExtra("device_index", SDCARD_INDEX);
                intent.setPackage("com.android.fileexplorer");
                startActivityForResult(intent, REQUEST_CODE_PICK_DOWNLOAD);
            } catch (Exception e) {
                showToast(R.string.pick_from_fileexplor_failed);
            }
        } else {
            // Nothing is queued for an empty list or a missing target folder.
            if (fileInfos == null || fileInfos.size() <= 0 || TextUtils.isEmpty(localPath)) {
                return;
            }
            ArrayList<String> downloadFilePaths = new ArrayList<String>();
            for (FileInfo f : fileInfos) {
                downloadFilePaths.add(f.filePath);
            }
            if (downloadFilePaths.size() != 0) {
                showProgress(R.string.adding_download_tasks);
                // Done is reported as OPERATION_ADD_DOWNLOAD_TASK_DONE to FileOperationHandler,
                // which also closes this progress dialog.
                mOperationHelper.doAddDownloadTask(localPath,
                        downloadFilePaths.toArray(new String[] {}), true);
            }
        }
    }

    @Override
    public void doUpload(ArrayList<FileInfo> fileInfos) {
        if (fileInfos == null || fileInfos.size() <= 0) {
            return;
        }
        // The full-space flag comes from the last quota event. Files are uploaded into the current
        // drive folder.
        if (Settings.isSpaceFull()) {
            showToast(R.string.space_full);
        } else {
            ArrayList<String> uploadFilePaths = new ArrayList<String>();
            for (FileInfo f : fileInfos) {
                uploadFilePaths.add(f.filePath);
            }
            if (uploadFilePaths.size() != 0) {
                showProgress(R.string.adding_upload_tasks);
                mOperationHelper.doAddUploadTask(getCurrentPath(),
                        uploadFilePaths.toArray(new String[] {}), true);
            }
        }
    }

    @Override
    public void doCopy(boolean paste, ArrayList<FileInfo> fileInfos) {
        // Without paste, it only enters paste mode by disabling the immersion menu and redrawing
        // the menu. With paste, the files are copied into the current folder.
        if (!paste) {
            setImmersionMenuEnabled(false);
            invalidateOptionsMenu();
        } else {
            if (fileInfos == null || fileInfos.size() <= 0) {
                return;
            }
            if (Settings.isSpaceFull()) {
                showToast(R.string.space_full);
                return;
            }
            int size = fileInfos.size();
            String[] filePaths = new String[size];
            long copySize = 0;
            for (int i = 0; i < size; i++) {
                filePaths[i] = fileInfos.get(i).filePath;
                copySize += fileInfos.get(i).fileSize;
            }
            // The size check runs only when a total is known. With total 100, used 90 and 15 to
            // copy, 15 is more than 10 free, so the copy is refused.
            long total = Settings.getTotalSpace();
            long used = Settings.getUsedSpace();
            if (total > 0 && (copySize > total - used)) {
                showToast(R.string.no_more_space);
            } else {
                // The queue must be filled before MSG_COPY_START, because initMultiOperationDlg
                // reads its size as the batch total.
                addAllMultiOperationFilePath(Arrays.asList(filePaths));
                mOtherOperationHandler.sendEmptyMessage(MSG_COPY_START);
            }
        }
    }

    @Override
    public void doMove(boolean paste, ArrayList<FileInfo> fileInfos) {
        if (!paste) {
            setImmersionMenuEnabled(false);
            invalidateOptionsMenu();
        } else {
            if (fileInfos == null || fileInfos.size() <= 0) {
                return;
            }
            ArrayList<String> moveFilePaths = new ArrayList<String>();
            for (FileInfo f : fileInfos) {
                // Skips files whose parent already equals the current drive folder, so nothing is
                // moved onto itself. If every file is skipped, no batch starts.
                if (TextUtils.equals(this.getCurrentPath(), new File(f.filePath).getParent())) {
                    continue;
                }
                moveFilePaths.add(f.filePath);
            }
            if (moveFilePaths.size() > 0) {
                addAllMultiOperationFilePath(moveFilePaths);
                mOtherOperationHandler.sendEmptyMessage(MSG_MOVE_START);
            }
        }
    }

    @Override
    public void doRename(FileInfo fileInfo, String newName) {
        // Surrounding spaces are removed, so "  b.txt " becomes "b.txt", and a name that is only
        // spaces is refused. The existence check and the rename both use the current folder as the
        // file's folder.
        newName = newName.trim();
        if (TextUtils.isEmpty(newName)) {
            showToast(getString(R.string.file_name_empty));
            return;
        }
        String newPath = new File(this.getCurrentPath(), newName).getPath();
        boolean exist = OperationHub.isFileExist(getActivity(), newPath);
        if (exist) {
            showToast(getString(R.string.rename_failed, fileInfo.fileName));
        } else {
            showProgress(R.string.operation_renaming);
            mOperationHelper.doRename(this.getCurrentPath(), fileInfo.filePath, newName, true);
        }
    }

    @Override
    public void doDelete(ArrayList<FileInfo> fileInfos, boolean withProgress) {
        if (fileInfos == null || fileInfos.size() <= 0) {
            return;
        }

        // The queue is replaced in both branches. Only the progress branch goes through the dialog
        // chain. The other branch asks for every delete at once, with the progress flag off.
        int count = fileInfos.size();
        if (count == 0) {
            mAdapter.notifyDataSetChanged();
            return;
        }

        String[] filePaths = new String[count];
        for (int i = 0; i < count; i++) {
            filePaths[i] = fileInfos.get(i).filePath;
        }
        addAllMultiOperationFilePath(Arrays.asList(filePaths));
        if (withProgress) {
            mOtherOperationHandler.sendEmptyMessage(MSG_DELETE_START);
        } else {
            for (String filePath : filePaths) {
                mOperationHelper.doDelete(filePath, false);
            }
        }
    }

    public void doClickFile(FileInfo fileInfo) {
        // File taps do nothing while a copy, move or upload is waiting to be pasted.
        boolean hasPaste = PasteFileHelper.getInstance().hasPasteInfos();
        if (!hasPaste) {
            openOrPickFile(fileInfo);
        }
    }

    private void openOrPickFile(FileInfo f) {
        if (f.fileName == null) {
            return;
        }
        // The extension is the text after the last dot, in lower case, so "Photo.JPG" opens the
        // image slider and "README" with no dot opens through OpenFileActivity.
        int extIndex = f.fileName.lastIndexOf(".");
        if (extIndex >= 0) {
            String ext = f.fileName.substring(extIndex + 1).toLowerCase();
            if (Arrays.asList("png,jpg,bmp,jpeg,gif,jpe".split(",")).contains(ext)) {
                Intent intent = new Intent(getActivity(), ImageSlideActivity.class);
                // The slider gets the folder, the tapped file, the sort order and the account, so
                // it lists the same images in the same order. Its result scrolls this list in
                // onResultSlideImage.
                intent.putExtra("path", getCurrentPath());
                intent.putExtra("current_file", f.filePath);
                intent.putExtra("order", ORDER_TYPE);
                intent.putExtra("extra_account", mLoginedAccount);
                startActivityForResult(intent, REQUEST_CODE_SLIDE_IMAGE);
                return;
            }
        }
        // Other files go through OpenFileActivity. Its result carries a local path that
        // onResultOpenRemoteFile opens.
        Intent intent = OpenFileActivity.getOperationIntent(false, getActivity(), f.filePath);
        startActivityForResult(intent, REQUEST_OPEN_REMOTE_FILE);
    }

    @Override
    public void doRefresh() {
        refreshFileList();
    }

    @Override
    public void doCreateFolder(String folderName) {
        // The trimmed name is checked for existence in the current drive folder first. A clash
        // shows a toast and nothing is created.
        String path = new File(this.getCurrentPath(), folderName.trim()).getAbsolutePath();
        boolean exist = OperationHub.isFileExist(getActivity(), path);
        if (exist) {
            showToast(getString(R.string.folder_exist));
        } else {
            showProgress(R.string.operation_creating_folder);
            mOperationHelper.doCreateNewFolder(this.getCurrentPath(), folderName.trim(), true);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Returns null if the fragment is detached, and also for an unknown id.
        if (!isAdded()) {
            return null;
        }

        // Removing a pending START first leaves at most one queued, so the empty view shows the
        // loading text once per load.
        mRefreshDataHandler.removeMessages(REFRESH_DATA_START);
        mRefreshDataHandler.sendEmptyMessage(REFRESH_DATA_START);

        Loader<Cursor> loader = null;
        switch (id) {
            case LOADER_ID_FILE_INFO:
                // Both loaders read the same Bundle keys. Keys that refreshDirectory never sets,
                // such as projection and selection, come back as null.
                loader = new DelayedCursorLoader(mActivity,
                        args.getParcelable("load_data_uri"),
                        args.getStringArray("load_data_projection"),
                        args.getString("load_data_selection"),
                        args.getStringArray("load_data_selection_args"),
                        args.getString("load_data_order"));
                break;
            case LOADER_ID_TRANSPORT_FILE_COUNT:
                loader = new TransCursorLoader(mActivity,
                        args.getParcelable("load_data_uri"),
                        args.getStringArray("load_data_projection"),
                        args.getString("load_data_selection"),
                        args.getStringArray("load_data_selection_args"),
                        args.getString("load_data_order"));
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (!isAdded()) {
            return;
        }

        if (data == null) {
            return;
        }

        switch (loader.getId()) {
            case LOADER_ID_FILE_INFO:
                // swapCursor installs the new rows. The empty view appears when the cursor is
                // closed or has no rows.
                mAdapter.swapCursor(data);
                boolean showEmptyView = false;
                if (data == null || data.isClosed() || data.getCount() < 1) {
                    showEmptyView = true;
                }
                showEmptyView(showEmptyView, R.string.upload_file_to_midrive);
                break;
            case LOADER_ID_TRANSPORT_FILE_COUNT:
                int uploadingCount = ((TransCursorLoader) loader).getRunningCount();
                // Any queued count update is removed so that only the latest count is shown. The
                // count travels in arg1.
                mOtherOperationHandler.removeMessages(MSG_UPDATE_TRANSPORT_MSG_TV);
                Message msg = mOtherOperationHandler.obtainMessage(MSG_UPDATE_TRANSPORT_MSG_TV);
                msg.arg1 = uploadingCount;
                msg.sendToTarget();
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

    }

    private void initMultiOperationDlg(int titleId, int msgId) {
        // Closes any earlier batch dialog first. The total comes from the queue, so it must be
        // filled before START. The message starts at 0 of N.
        dismissMultiOperationDlg();
        mMultiOperationFileCount = getSelected().size();
        mMultiOperationDlg = new ProgressDialog(mActivity);
        mMultiOperationDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mMultiOperationDlg.setTitle(titleId);
        mMultiOperationDlg.setMessage(getString(msgId, 0, mMultiOperationFileCount));
        mMultiOperationDlg.setMax(mMultiOperationFileCount);
        mMultiOperationCanceled = false;
        // Back cannot close the dialog. Its one button only raises the cancel flag, which NEXT
        // checks.
        mMultiOperationDlg.setCancelable(false);
        mMultiOperationDlg.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.cancel),
                new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mMultiOperationCanceled = true;
            }
        });
        mMultiOperationDlg.show();
    }

    private void dismissMultiOperationDlg() {
        if (mMultiOperationDlg != null) {
            mMultiOperationDlg.dismiss();
            mMultiOperationDlg = null;
        }
    }

    private void addAllMultiOperationFilePath(List<String> filePath) {
        // Replaces rather than appends, so starting a batch drops any paths left from an earlier
        // one.
        mMultiOperationFilePaths.clear();
        mMultiOperationFilePaths.addAll(filePath);
    }

    private ArrayList<String> getSelected() {
        // Returns the live queue, not a copy, so remove(0) in the handler uses up the batch.
        return mMultiOperationFilePaths;
    }

    private Handler mRefreshDataHandler = new RefreshDataHandler(this);

    /**
     * Holds the fragment through a WeakReference, and messages arriving after it is gone are
     * dropped. Nothing happens unless the SD card is ready. Every case decides the empty view from
     * the adapter count, and START shows the loading text.
     */
    static class RefreshDataHandler extends Handler {
        WeakReference<FileFragment> mFragmentRef;
        public RefreshDataHandler(FileFragment f){
            mFragmentRef = new WeakReference<FileFragment>(f);
        }

        @Override
        public void handleMessage(Message msg) {
            FileFragment f = mFragmentRef.get();
            if (f != null && Util.isSDCardReady()) {
                boolean emptyView = f.mAdapter.getCount() == 0;
                switch (msg.what) {
                    case REFRESH_NOTIFY_DATA_CHANGED:
                        f.showEmptyView(emptyView,
                                R.string.upload_file_to_midrive);
                        f.mAdapter.notifyDataSetChanged();
                        break;
                    case REFRESH_DATA_START:
                        f.showEmptyView(emptyView, R.string.file_loading);
                        break;
                    case REFRESH_DATA_FAILED:
                        f.showEmptyView(emptyView,
                                R.string.upload_file_to_midrive);
                        break;
                    case REFRESH_DATA_SUCCESS:
                        f.showEmptyView(emptyView,
                                R.string.upload_file_to_midrive);
                        break;
                    default:
                        super.handleMessage(msg);
                        break;
                }
            }
        }
    };

    private final Handler mOtherOperationHandler = new OtherOperationHandler(this);
    /**
     * Runs the batch state machine and the transfer count label. Each NEXT takes the front path
     * and starts one operation. With N = 3, the first NEXT leaves 2 queued and shows 1 of 3. An
     * empty queue or a set cancel flag turns NEXT into END, which closes the dialog.
     */
    static class OtherOperationHandler extends Handler {
        WeakReference<FileFragment> mFragmentRef;
        public OtherOperationHandler(FileFragment f){
            mFragmentRef = new WeakReference<FileFragment>(f);
        }
        @Override
        public void handleMessage(Message msg) {
            FileFragment f = mFragmentRef.get();
            // Messages are ignored once the fragment is gone or detached.
            if (f == null || !f.isAdded()) {
                return;
            }
            switch (msg.what) {
                case MSG_UPDATE_TRANSPORT_MSG_TV:
                    // A count of zero hides the label. Other counts use a plural string with the
                    // count.
                    if (msg.arg1 == 0) {
                        f.mTransportText.setVisibility(View.GONE);
                    } else {
                        f.mTransportText.setVisibility(View.VISIBLE);
                        String showMsg = f.getResources().getQuantityString(
                                R.plurals.ui_bar_txt_transport_progress, msg.arg1,
                                msg.arg1);
                        f.mTransportText.setText(showMsg);
                    }
                    break;
                case MSG_SHOW_SOFT_KEYBOARD:
                    InputMethodManager m = (InputMethodManager) f.mActivity
                            .getSystemService("input_method");
                    m.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    break;
                case MSG_COPY_START:
                    f.initMultiOperationDlg(R.string.operation_copying,
                            R.string.operation_copying_detail);
                    f.mOtherOperationHandler.sendEmptyMessage(MSG_COPY_NEXT);
                    break;
                case MSG_DELETE_START:
                    f.initMultiOperationDlg(R.string.operation_deleting, R.string.operation_deleting_detail);
                    f.mOtherOperationHandler.sendEmptyMessage(MSG_DELETE_NEXT);
                    break;
                case MSG_MOVE_START:
                    f.initMultiOperationDlg(R.string.operation_moving, R.string.operation_moving_detail);
                    f.mOtherOperationHandler.sendEmptyMessage(MSG_MOVE_NEXT);
                    break;
                case MSG_COPY_NEXT:
                    if (!f.mMultiOperationCanceled && f.getSelected().size() != 0) {
                        String filePath = f.getSelected().remove(0);
                        f.mOperationHelper.doCopy(filePath, f.getCurrentPath(), true);
                        f.mMultiOperationDlg.setMessage(f.getString(R.string.operation_copying_detail,
                                        f.mMultiOperationFileCount - f.getSelected().size(),
                                        f.mMultiOperationFileCount));
                        f.mMultiOperationDlg.setProgress(f.mMultiOperationFileCount - f.getSelected().size());
                    } else {
                        f.mOtherOperationHandler.sendEmptyMessage(MSG_COPY_END);
                    }
                    break;
                case MSG_DELETE_NEXT:
                    if (!f.mMultiOperationCanceled && f.getSelected().size() != 0) {
                        String filePath = f.getSelected().remove(0);
                        f.mOperationHelper.doDelete(filePath, true);
                        f.mMultiOperationDlg.setMessage(f.getString(R.string.operation_deleting_detail,
                                        f.mMultiOperationFileCount - f.getSelected().size(), f.mMultiOperationFileCount));
                        f.mMultiOperationDlg.setProgress(f.mMultiOperationFileCount - f.getSelected().size());
                    } else {
                        f.mOtherOperationHandler.sendEmptyMessage(MSG_DELETE_END);
                    }
                    break;
                case MSG_MOVE_NEXT:
                    if (!f.mMultiOperationCanceled && f.getSelected().size() != 0) {
                        String filePath = f.getSelected().remove(0);
                        f.mOperationHelper.doMove(f.getCurrentPath(), filePath, true);
                        f.mMultiOperationDlg.setMessage(f.getString(R.string.operation_moving_detail,
                                        f.mMultiOperationFileCount - f.getSelected().size(), f.mMultiOperationFileCount));
                        f.mMultiOperationDlg.setProgress(f.mMultiOperationFileCount - f.getSelected().size());
                    } else {
                        f.mOtherOperationHandler.sendEmptyMessage(MSG_MOVE_END);
                    }
                    break;
                case MSG_COPY_END:
                    f.dismissMultiOperationDlg();
                    break;
                case MSG_DELETE_END:
                    f.dismissMultiOperationDlg();
                    break;
                case MSG_MOVE_END:
                    f.dismissMultiOperationDlg();
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters only receivers whose flag bit is set. Each bit was set by a register call in
        // initView.
        Activity activity = mActivity;
        if (activity != null) {
            if ((mRegisterReceiverFlag & FLAG_REGISTER_SDCARD_STATE_CHANGE_RECEIVER) > 0) {
                activity.unregisterReceiver(mSDcardStateChangedReceiver);
            }
            if ((mRegisterReceiverFlag & FLAG_REGISTER_REFRESH_CALLBACK_REVEIVER) > 0) {
                activity.unregisterReceiver(mRefreshCallBackReceiver);
            }
            if ((mRegisterReceiverFlag & FLAG_REGISTER_TRANS_TASK_CALLBACK_REVEIVER) > 0) {
                activity.unregisterReceiver(mStateChangedReceiver);
            }
        }
    }

    private Handler mFileOperationCallback = new FileOperationHandler(this);

    /**
     * Receives results from OperationHelper on the main thread and closes the single progress
     * dialog before routing by message code. arg1 holds OPERATION_SUCCESS or OPERATION_FAILED.
     */
    static class FileOperationHandler extends Handler {
        WeakReference<FileFragment> mFragmentRef;
        public FileOperationHandler(FileFragment f){
            mFragmentRef = new WeakReference<FileFragment>(f);
        }
        @Override
        public void handleMessage(Message msg) {
            FileFragment f = mFragmentRef.get();
            if (f != null && f.isAdded()) {
                f.dismissProgress();
                switch (msg.what) {
                    case OperationHelper.OPERATION_DELETE_DONE:
                        f.doneDeleteOperation(msg);
                        break;
                    case OperationHelper.OPERATION_RENAME_DONE:
                        f.doneRenameOperation(msg);
                        break;
                    case OperationHelper.OPERATION_MOVE_DONE:
                        f.doneMoveOperation(msg);
                        break;
                    case OperationHelper.OPERATION_CREATE_NEW_FOLDER_DONE:
                        f.doneCreateNewFolderOperation(msg);
                        break;
                    case OperationHelper.OPERATION_COPY_DONE:
                        f.doneCopyOperation(msg);
                        break;
                    case OperationHelper.OPERATION_ADD_UPLOAD_TASK_DONE:
                        f.doneAddUploadTask(msg);
                        break;
                    case OperationHelper.OPERATION_ADD_DOWNLOAD_TASK_DONE:
                        f.doneAddDownloadTask(msg);
                        break;
                }
            }
        }
    };

    /**
     * Reacts only to sync broadcasts whose URI path equals the current drive folder. State 0 shows
     * the loading view, and any other state, including a missing extra (-1), hides it.
     */
    private final BroadcastReceiver mRefreshCallBackReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final Uri uri = intent.getData();
            String path = FileReq.parserPath(uri);
            if (!TextUtils.equals(path, getCurrentPath())) {
                return;
            }
            int flag = intent.getIntExtra("state", -1);
            switch (flag) {
                case 0:
                    showLoadingView(mRootView, true);
                    break;
                default:
                    showLoadingView(mRootView, false);
                    break;
            }
        }

    };

    /**
     * Recounts active transfers when a task starts waiting, fails, completes or is deleted.
     * Running and paused changes don't change the count here.
     */
    private final BroadcastReceiver mStateChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Uri uri = intent.getParcelableExtra("extra_uri");
            if (uri == null) {
                return;
            }
            int state = intent.getIntExtra("extra_state", -1);
            switch (state) {
                case ITransDef.STATE_WAITING:
                case ITransDef.STATE_FAILED:
                case ITransDef.STATE_COMPLETED:
                case ITransDef.STATE_DELETED:
                    refreshTransingCount();
                    break;
                default:
                    break;
            }
        }
    };

    private final BroadcastReceiver mSDcardStateChangedReceiver = new BroadcastReceiver() {
        // Same four actions as the filter in doRegisterSDcardStateReceiver. Each of them rebuilds
        // the UI at the root.
        List<String> actions = Arrays.asList(Intent.ACTION_MEDIA_MOUNTED,
                Intent.ACTION_MEDIA_REMOVED, Intent.ACTION_MEDIA_BAD_REMOVAL,
                Intent.ACTION_MEDIA_UNMOUNTED);

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (actions.contains(action)) {
                updateUI();
            }
        }
    };

    private void doneCreateNewFolderOperation(Message ret) {
        switch (ret.arg1) {
            // Only failure shows anything: a toast naming the folder, taken from the callback
            // extras.
            case OperationHelper.OPERATION_SUCCESS:
                break;
            case OperationHelper.OPERATION_FAILED:
                String errorString = getString(R.string.create_new_folder_failed,
                        ret.getData().getString(
                        "extra_call_back_name"));
                showToast(errorString);
                break;
        }
    }

    private void doneCopyOperation(Message ret) {
        switch (ret.arg1) {
            case OperationHelper.OPERATION_SUCCESS:
                // The 100 ms delay spaces out the copies. On failure the rest of the queue is
                // dropped and the chain ends.
                mOtherOperationHandler.sendEmptyMessageDelayed(MSG_COPY_NEXT, 100L);
                break;
            case OperationHelper.OPERATION_FAILED:
                Bundle bundle = ret.getData();
                if (bundle != null) {
                    int error = bundle
                            .getInt("extra_error_code");
                    long retryTime = bundle.getLong("extra_retry_time");
                    // A 503 with a positive retry time shows when to try again, formatted by
                    // TimeUtils. Any other failure shows the plain copy-failed text.
                    if (error == 503 && retryTime > 0) {
                        showToast(getString(R.string.copy_failed_retry,
                                TimeUtils.formatInterval(mActivity, retryTime)));
                    } else {
                        showToast(getString(R.string.copy_failed));
                    }
                    mMultiOperationFilePaths.clear();
                    mOtherOperationHandler.sendEmptyMessage(MSG_COPY_END);
                }
                break;
        }
    }

    private void doneAddUploadTask(Message ret) {
        switch (ret.arg1) {
            case OperationHelper.OPERATION_SUCCESS:
                refreshTransingCount();
                updateTaskNotification("add_task");
                break;
        }
        // Posts MSG_COPY_NEXT whatever the result. With an empty queue this goes straight to
        // COPY_END, which closes a batch dialog if one is open.
        mOtherOperationHandler.sendEmptyMessage(MSG_COPY_NEXT);
    }

    private void doneAddDownloadTask(Message ret) {
        switch (ret.arg1) {
            case OperationHelper.OPERATION_SUCCESS:
                refreshTransingCount();
                updateTaskNotification("add_task");
                break;
        }
        // Same follow-up as doneAddUploadTask.
        mOtherOperationHandler.sendEmptyMessage(MSG_COPY_NEXT);
    }

    private void doneDeleteOperation(Message ret) {
        switch (ret.arg1) {
            case OperationHelper.OPERATION_SUCCESS:
                // Works like doneCopyOperation, for deletes: the next delete after 100 ms, or on
                // failure a toast, a cleared queue and DELETE_END.
                mOtherOperationHandler.sendEmptyMessageDelayed(MSG_DELETE_NEXT,
                        100L);
                break;
            case OperationHelper.OPERATION_FAILED:
                Bundle bundle = ret.getData();
                if (bundle != null) {
                    int error = bundle
                            .getInt("extra_error_code");
                    long retryTime = bundle.getLong("extra_retry_time");
                    if (error == 503 && retryTime > 0) {
                        showToast(getString(R.string.delete_failed_retry,
                                TimeUtils.formatInterval(mActivity, retryTime)));
                    } else {
                        showToast(getString(R.string.delete_failed));
                    }
                    mMultiOperationFilePaths.clear();
                    mOtherOperationHandler.sendEmptyMessage(MSG_DELETE_END);
                }
                break;
        }
    }

    private void doneMoveOperation(Message ret) {
        switch (ret.arg1) {
            case OperationHelper.OPERATION_SUCCESS:
                // Works like doneCopyOperation, for moves: the next move after 100 ms, or on
                // failure a toast, a cleared queue and MOVE_END.
                mOtherOperationHandler.sendEmptyMessageDelayed(MSG_MOVE_NEXT,
                        100L);
                break;
            case OperationHelper.OPERATION_FAILED:
                Bundle bundle = ret.getData();
                if (bundle != null) {
                    int error = bundle
                            .getInt("extra_error_code");
                    long retryTime = bundle.getLong("extra_retry_time");
                    if (error == 503 && retryTime > 0) {
                        showToast(getString(R.string.move_failed_retry,
                                TimeUtils.formatInterval(mActivity, retryTime)));
                    } else {
                        showToast(getString(R.string.move_failed));
                    }
                    mMultiOperationFilePaths.clear();
                    mOtherOperationHandler.sendEmptyMessage(MSG_MOVE_END);
                }
                break;
        }
    }

    private void doneRenameOperation(Message ret) {
        switch (ret.arg1) {
            // Only failure gives feedback: a toast with the name from the callback extras.
            case OperationHelper.OPERATION_SUCCESS:
                break;
            case OperationHelper.OPERATION_FAILED:
                String errorString = getString(R.string.rename_failed, ret
                        .getData().getString("extra_call_back_name"));
                showToast(errorString);
                break;
        }
    }

    private void updateTaskNotification(String key) {
        // Starts TaskIntentService with a boolean extra named by key, "init_task_notification" or
        // "add_task", together with the account.
        Context context = mActivity;
        if (context != null) {
            Intent intent = new Intent(context, TaskIntentService.class);
            intent.putExtra(key, true);
            intent.putExtra("account", mLoginedAccount);
            context.startService(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result without an Intent is dropped here before any handler sees it.
        if (data == null) {
            return;
        }
        switch (requestCode) {
            case REQUEST_CODE_PICK_DOWNLOAD:
                onResultDownload(resultCode, data);
                break;
            case REQUEST_CODE_PICK_UPLOAD:
                onResultUpload(resultCode, data);
                break;
            case REQUEST_CODE_SLIDE_IMAGE:
                onResultSlideImage(resultCode, data);
                break;
            case REQUEST_OPEN_REMOTE_FILE:
                onResultOpenRemoteFile(resultCode, data);
                break;
        }
    }

    private void onResultDownload(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        Uri uri = data.getData();
        // A missing folder URI gives a null path, and doDownload then returns without adding
        // tasks. The paste list is cleared either way.
        doDownload(true, uri == null ? null : uri.getPath(), PasteFileHelper.getInstance()
                .getPasteInfos());
        // Runs after doDownload, so the paste list is cleared whether tasks were added or not.
        PasteFileHelper.getInstance().clearPasteInfos();
    }

    private void onResultUpload(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        // Nothing is uploaded here. The picked URIs are stored in PasteFileHelper as a pending
        // paste.
        ArrayList<Uri> uris = data.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        PasteFileHelper.getInstance().setUploadInfos(uris);
    }

    private void onResultSlideImage(int resultCode, Intent data) {
        if (mAdapter == null) {
            return;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        String path = data.getStringExtra("selected_path");
        Cursor cursor = mAdapter.getCursor();
        if (cursor == null || cursor.isClosed()) {
            return;
        }
        // Goes back to before the first row and scans every row, comparing each file's path with
        // the one the slider last showed. The list scrolls only if a row matches.
        cursor.moveToPosition(-1);
        int index = -1;
        while (cursor.moveToNext()) {
            MiFile file = new MiFile(cursor);
            if (TextUtils.equals(file.getPath(), path)) {
                index = cursor.getPosition();
                break;
            }
        }

        if (index >= 0) {
            mFileListView.smoothScrollToPosition(index);
        }
    }

    private void onResultOpenRemoteFile(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        // The result carries the local copy of the remote file. A toast is shown when no app can
        // open it.
        String path = data.getStringExtra("extra_dest_path");
        File file = new File(path);
        if (!FileUtils.openFile(mActivity, file)) {
            showToast(R.string.no_app_found_to_open_file);
        }
    }

    private void requestQuotaInfo() {
        // Runs off the main thread. A user id of -1 means no login and skips the request. A failed
        // request is logged. An event is posted in every case, even with null info.
        CustomThreadPool.asyncWork(new Runnable() {

            @Override
            public void run() {
                MiCloudStatusInfo.QuotaInfo info = null;
                long userId = mMiDriveApi.getUserId();
                boolean isLogined = userId != -1L;
                if (isLogined) {
                    try {
                        info = mMiDriveApi.getQuotaInfo(userId);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "getQuotaInfo error", e);
                    }
                }
                EventBus.getDefault().post(new QuotaInfoEvent(info));
            }
        });
    }

    public void onEventMainThread(QuotaInfoEvent event) {
        // Delivered on the main thread. Null info is ignored, and the values stored in Settings
        // stay as they were. Otherwise the space values are saved and the menu is prepared again
        // to show them.
        if (!isAdded() || event == null || event.info == null) {
            return;
        }
        Settings.setSpaceFull(event.info.isSpaceFull());
        Settings.setTotalSpace(event.info.getTotal());
        Settings.setUsedSpace(event.info.getUsed());
        invalidateOptionsMenu();
    }

    private void requestVipInfo() {
        // Same pattern as requestQuotaInfo, for the VIP name.
        CustomThreadPool.asyncWork(new Runnable() {

            @Override
            public void run() {
                VipInfo info = null;
                long userId = mMiDriveApi.getUserId();
                boolean isLogined = userId != -1L;
                if (isLogined) {
                    try {
                        info = mMiDriveApi.getVipInfo(userId);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "getVipInfo error", e);
                    }
                }
                EventBus.getDefault().post(new VipInfoEvent(info));
            }
        });
    }

    public void onEventMainThread(VipInfoEvent event) {
        // Saves the VIP name and redraws the menu. onPrepareOptionsMenu shows the VIP item only
        // when this name is not empty.
        if (!isAdded() || event == null || event.info == null) {
            return;
        }
        Settings.setVipName(event.info.vipName);
        invalidateOptionsMenu();
    }
}
