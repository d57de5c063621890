/*
 * Shows one list of the account's file transfers, either the unfinished ones (waiting, running,
 * paused or failed) or the completed ones, as chosen by the EXTRA_IS_TRANSING argument that
 * initView reads. initView builds the helper, the API and the query URI, then starts a delayed
 * cursor loader whose results fill the adapter and toggle the empty view. Tapping an item's state
 * control goes through changedTransItemClick, which may ask for confirmation on a mobile network
 * before doChangedTransItem writes the new state off the UI thread. In multi-choice mode,
 * TransItemStateChangedAsyncTask applies one state to the checked rows. Both background jobs share
 * the progress dialog and the mOperationCancel flag.
 */
package com.android.midrive.fragment;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.DialogInterface;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.midrive.IConstants;
import com.android.midrive.R;
import com.android.midrive.adapter.DelayedCursorLoader;
import com.android.midrive.adapter.TransCursorAdapter;
import com.android.midrive.adapter.TransModeCallBack;
import com.android.midrive.api.MiDriveApi;
import com.android.midrive.operation.TransportHelper;
import com.android.midrive.provider.data.ITransDef;
import com.android.midrive.provider.transport.TransItem;
import com.android.midrive.provider.transport.TransReq;
import com.android.midrive.service.impl.TransportService;
import com.android.midrive.util.FileUtils;
import com.android.midrive.util.NetworkHelper;

import java.io.File;

import miui.widget.EditableListView;

public class TransFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, IConstants, ITransDef,
        TransCursorAdapter.ChangeTransItemStateListener,
        AdapterView.OnItemClickListener, TransModeCallBack.OnCheckedTransClickListener {

    private TextView mEmptyView;
    private TransportHelper mHelper;
    private MiDriveApi mApi;
    /**
     * Built once in initView from mIsTransing and reused by the loader and by select-all updates.
     */
    private Uri mTransUri;
    private TransCursorAdapter mAdapter;
    /**
     * Read from the arguments in initView; it picks the state filter, loader id and sort order,
     * and decides whether tapping a row opens its file.
     */
    private boolean mIsTransing;
    private EditableListView mListView;

    public static final String EXTRA_IS_TRANSING = "extra_is_transing";

    @Override
    public int getThemeId() {
        return miui.R.style.Theme_Light_NoTitle;
    }

    @Override
    public int getRootViewId() {
        return R.layout.trans_list_layout;
    }

    @Override
    public void initView(View root) {
        // getArguments() is null when no bundle was set, so this fragment must be created with
        // arguments; getTransUri depends on this value being read first.
        mIsTransing = getArguments().getBoolean(EXTRA_IS_TRANSING);
        mHelper = new TransportHelper(mActivity.getContentResolver());
        mApi = new MiDriveApi(mActivity);
        // Must follow the mApi assignment, since the URI is built from the account name.
        mTransUri = getTransUri();

        mListView = (EditableListView) root.findViewById(android.R.id.list);
        mListView.setOnItemClickListener(this);
        mEmptyView = (TextView) root.findViewById(android.R.id.empty);
        // Starts with no cursor; onLoadFinished supplies one.
        mAdapter = new TransCursorAdapter(mActivity, null);
        mAdapter.setChangeTransItemStateListener(this);
        mListView.setAdapter(mAdapter);
        mListView.setMultiChoiceModeListener(new TransModeCallBack(mActivity, mListView, mAdapter,
                mIsTransing, this));
        // restartLoader discards any earlier loader with this id, so each initView queries afresh;
        // the id reflects the mode and is checked again in onLoadFinished.
        getLoaderManager().restartLoader(mIsTransing ? LOADER_ID_TRANSING : LOADER_ID_NORMAL,
                null, this);
    }

    /**
     * Both URIs pass -1 and FILE_TYPE_FILE; only the state list differs, with four unfinished
     * states when transing and only STATE_COMPLETED otherwise.
     */
    protected Uri getTransUri() {
        Uri uri;
        if (mIsTransing) {
            uri = TransReq.generateNoPathUri(mApi.getAccountName(), -1, FILE_TYPE_FILE,
                    new int[] {STATE_WAITING, STATE_RUNNING, STATE_PAUSED, STATE_FAILED},
                    null, null);
        } else {
            uri = TransReq.generateNoPathUri(mApi.getAccountName(), -1, FILE_TYPE_FILE,
                    new int[] {STATE_COMPLETED}, null, null);
        }
        return uri;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Unfinished transfers follow the _order column; finished ones show the newest finish_time
        // first.
        String orderBy = mIsTransing ? "_order"
                : "finish_time DESC ";
        return new DelayedCursorLoader(mActivity, mTransUri, null, null, null, orderBy);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The cursor is used only when the loader's id matches this fragment's mode. A null or
        // empty cursor shows the empty view.
        if (mIsTransing == (loader.getId() == LOADER_ID_TRANSING)) {
            mAdapter.swapCursor(data);
            if (data == null || data.getCount() < 1) {
                mEmptyView.setVisibility(View.VISIBLE);
            } else {
                mEmptyView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor so the adapter stops reading one the loader is releasing.
        mAdapter.swapCursor(null);
    }

    /**
     * Set when the user cancels the progress dialog. The batch loop stops before its next row, but
     * writes already made remain; the single-item job does not check it.
     */
    private boolean mOperationCancel;

    private void showTransProgress() {
        // A new operation starts uncancelled
        mOperationCancel = false;
        showProgress(R.string.operating, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mOperationCancel = true;
            }
        });
    }

    /**
     * On a mobile network, actions that would start or resume a transfer (paused, failed, or
     * waiting for Wi-Fi) need confirmation first. A running item, by contrast, is paused at once.
     */
    @Override
    public void changedTransItemClick(TransItem item) {
        int state = item.getState();
        int netType = item.getInt("net_type");
        if (NetworkHelper.isMobile(mActivity)
                && (state == STATE_PAUSED || state == STATE_FAILED
                || (state == STATE_WAITING && netType == NET_TYPE_WIFI))) {
            showMobileNetDialog(item);
        } else {
            doChangedTransItem(item);
        }
    }

    /**
     * Cancel only closes the dialog, leaving the item's state as it was.
     */
    private void showMobileNetDialog(final TransItem item) {
        new AlertDialog.Builder(mActivity).setTitle(R.string.system_alert)
                .setMessage(R.string.trans_mobile_network_message)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        doChangedTransItem(item);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create().show();
    }

    /**
     * A null item does nothing. The state write runs on the thread pool, with the progress dialog
     * shown before it and dismissed after it.
     */
    private void doChangedTransItem(final TransItem item) {
        if (item != null) {
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected void onPreExecute() {
                    showTransProgress();
                }

                @Override
                protected void onPostExecute(Void result) {
                    dismissProgress();
                }

                @Override
                protected Void doInBackground(Void... params) {
                    // Paused or failed becomes waiting. Running becomes paused. An item waiting
                    // for Wi-Fi has its net type widened to NET_TYPE_ALL and is set waiting again,
                    // so it may run on mobile; other waiting items are paused. Any other state is
                    // left alone.
                    int state = item.getState();
                    switch (state) {
                        case STATE_PAUSED:
                        case STATE_FAILED:
                            mHelper.setState(item.getUri(), STATE_WAITING, null, null);
                            break;
                        case STATE_RUNNING:
                            mHelper.setState(item.getUri(), STATE_PAUSED, null, null);
                            break;
                        case STATE_WAITING:
                            if (item.getWait(mActivity) == TransportService.Wait.wifi) {
                                mHelper.setNetType(item.getUri(), NET_TYPE_ALL, null, null);
                                mHelper.setState(item.getUri(), STATE_WAITING, null, null);
                            } else {
                                mHelper.setState(item.getUri(), STATE_PAUSED, null, null);
                            }
                            break;
                    }
                    return null;
                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the finished list opens files; a missing local file or a file that no app can open
        // each shows its own toast.
        if (!mIsTransing) {
            Cursor c = (Cursor) mAdapter.getItem(position);
            TransItem item = new TransItem(c);
            String path = item.getLocal();
            File file = new File(path);
            if (!new File(path).exists()) {
                showToast(R.string.file_not_exist);
            } else if (!FileUtils.openFile(mActivity, file)) {
                showToast(R.string.no_app_found_to_open_file);
            }
        }
    }

    /**
     * The chosen state reaches doInBackground as params[0].
     */
    @Override
    public void onCheckedTransStateChanged(int state) {
        new TransItemStateChangedAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, state);
    }

    /**
     * In multi-choice mode, back only clears the selection and is consumed; otherwise false leaves
     * back to the caller.
     */
    @Override
    public boolean onBackPressed() {
        if (mListView.isInActionMode()) {
            mListView.clearChoices();
            return true;
        }
        return false;
    }

    /**
     * Applies one state either to every row that the list's URI matches or to each checked row, on
     * the thread pool under the shared progress dialog.
     */
    private class TransItemStateChangedAsyncTask extends AsyncTask<Integer, Void, Void> {

        // The selection and its rows are read on the UI thread when the task is made, before edit
        // mode ends and clears it or the list swaps its cursor.
        private final boolean mSelectAll = mListView.isAllItemsChecked();
        private final SparseBooleanArray mSelected = mListView.getCheckedItemPositions().clone();
        private final SparseArray<TransItem> mItems = new SparseArray<TransItem>();
        {
            for (int index = 0; index < mSelected.size(); index++) {
                int keyAt = mSelected.keyAt(index);
                mItems.put(keyAt, mAdapter.getItemByPosition(keyAt));
            }
        }

        @Override
        protected Void doInBackground(Integer... params) {
            // Select-all writes once against the list URI, so every row that the state filter
            // matches changes in one call.
            if (mSelectAll) {
                mHelper.setState(mTransUri, params[0], null, null);
            }  else {
                if (mSelected == null) {
                    return null;
                }
                // Positions stored with a false value are skipped, and mOperationCancel is checked
                // before each row.
                for (int index = 0; index < mSelected.size() && !mOperationCancel; index++) {
                    int keyAt = mSelected.keyAt(index);
                    boolean isChecked = mSelected.get(keyAt);
                    if (isChecked) {
                        TransItem item = mItems.get(keyAt);
                        if (item != null) {
                            mHelper.setState(item.getUri(), params[0], null, null);
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            dismissProgress();
        }

        @Override
        protected void onPreExecute() {
            showTransProgress();
        }

    }
}
