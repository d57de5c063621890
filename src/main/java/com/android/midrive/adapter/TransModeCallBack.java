/*
 * Runs the contextual action bar for multi-selecting transfer tasks in an EditableListView.
 * onPrepareActionMode shows pause or resume and enables delete based on the checked rows, reading
 * each row's state through the adapter's getItemByPosition. A menu click becomes a target state
 * (deleted, paused or waiting) that is passed to OnCheckedTransClickListener, after which edit
 * mode ends. The isTransing flag selects the in-progress variant, which shows pause and resume and
 * asks before deleting; otherwise both are hidden and deletion is immediate.
 */
package com.android.midrive.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.android.midrive.R;
import com.android.midrive.provider.data.ITransDef;
import com.android.midrive.provider.transport.TransItem;
import com.android.midrive.service.impl.TransportService;

import miui.app.Activity;
import miui.widget.EditableListView;

public class TransModeCallBack extends BaseModeCallBack<TransItem> {

    private final boolean mIsTransing;
    
    /**
     * May be null; then menu actions only end edit mode.
     */
    private final OnCheckedTransClickListener mClickListener;
    public TransModeCallBack(Activity context, EditableListView listView,
            IEditableAdapter<TransItem> adapter, boolean isTransing, OnCheckedTransClickListener listener) {
        super(context, listView, adapter);
        this.mIsTransing = isTransing;
        this.mClickListener = listener;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mContext.getMenuInflater(); 
        inflater.inflate(R.menu.transing_task_menu, menu);
        return super.onCreateActionMode(mode, menu);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        
        int checkedCount = mListView.getCheckedItemCount();
        // With nothing checked, pause and resume are hidden and delete is disabled.
        if (checkedCount == 0) {
            setMenuVisible(menu, R.id.action_resume, false);
            setMenuVisible(menu, R.id.action_pause, false);
            setMenuEnabled(menu, R.id.action_delete, false);
        } else {
            setMenuEnabled(menu, R.id.action_delete, true);
            if (mIsTransing) {
                updateActionMenu(menu);
            } else {
                setMenuVisible(menu, R.id.action_resume, false);
                setMenuVisible(menu, R.id.action_pause, false);
            }
        }
        
        return true;
    }

    /**
     * Counts each checked row as doing (running, or waiting for anything but Wi-Fi) or as waiting
     * (paused, failed, or waiting for Wi-Fi). Completed rows and rows the adapter cannot supply
     * count as neither.
     */
    private void updateActionMenu(Menu menu) {
        int doingCount = 0;
        int waitCount = 0;
        final SparseBooleanArray checkedItem = mListView.getCheckedItemPositions();
        for (int i = 0; i < checkedItem.size(); i++) {
            int position = checkedItem.keyAt(i);
            // Positions whose value is false were unchecked and are skipped.
            if (checkedItem.get(position)) {
                TransItem trans = mAdapter == null ? null : mAdapter.getItemByPosition(position);
                if (trans != null) {
                    switch (trans.getState()) {
                    case ITransDef.STATE_WAITING:
                        // tasks waiting for wifi count as paused
                        if (trans.getWait(mContext) == TransportService.Wait.wifi) {
                            waitCount++;
                            break;
                        } else {
                            doingCount++;
                            break;
                        }
                    case ITransDef.STATE_PAUSED:
                    case ITransDef.STATE_FAILED:
                        waitCount++;
                        break;
                    case ITransDef.STATE_RUNNING:
                        doingCount++;
                        break;
                     }
                }
            }
        }
        // Pause appears only when every counted row is doing; otherwise resume appears. Two
        // running rows show pause titled pause all, while one running and one paused row show
        // resume titled resume all.
        setMenuVisible(menu, R.id.action_pause, waitCount == 0 && doingCount > 0);
        setMenuVisible(menu, R.id.action_resume, !(waitCount == 0 && doingCount > 0));
        setMenuEnabled(menu, R.id.action_delete, true);
        if (waitCount == 0 && doingCount > 0) {
            if (doingCount == 1) {
                setMenuItemTitle(menu, R.id.action_pause, R.string.operation_pause);
            } else {
                setMenuItemTitle(menu, R.id.action_pause, R.string.operation_pause_all);
            }
        } else if (waitCount > 0 && doingCount == 0){
            if (waitCount == 1) {
                setMenuItemTitle(menu, R.id.action_resume, R.string.operation_resume);
            } else {
                setMenuItemTitle(menu, R.id.action_resume, R.string.operation_resume_all);
            }
        } else {
            // When neither count is positive, resume shows with whatever title it already had.
            if (waitCount > 0 && doingCount > 0) {
                setMenuItemTitle(menu, R.id.action_resume, R.string.operation_resume_all);
            }
        }        
    }
    
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
        case R.id.action_delete:
            if (mIsTransing) {
                showDeleteDialog(mode);
            } else {
                // The non-transing list deletes without asking for confirmation.
                doChangeState(mode, ITransDef.STATE_DELETED);
            }
            break;
        case R.id.action_pause:
            doChangeState(mode, ITransDef.STATE_PAUSED);
            break;
        case R.id.action_resume:
            // Resume requests the waiting state, not the running state.
            doChangeState(mode, ITransDef.STATE_WAITING);
            break;
        default:
            super.onActionItemClicked(mode, item);
        }
        // Returns true even for items handed to the base class.
        return true;
    }
    
    private void showDeleteDialog(final ActionMode mode) {
        new AlertDialog.Builder(mContext)
        .setTitle(R.string.operation_delete_title)
        .setMessage(R.string.operation_delete_selected_tasks)
        .setPositiveButton(R.string.operation_delete, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                doChangeState(mode, ITransDef.STATE_DELETED);
            }
        })
        .setNegativeButton(R.string.operation_cancel, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling also ends edit mode, which drops the selection.
                exitEditMode(mode);
            }
        })
        .create().show();
    }
    
    /**
     * The listener hears of the change while the selection is still there. Edit mode, which
     * clears the selection, ends after. The listener receives only the target state.
     */
    private void doChangeState(ActionMode mode, int newState) {
        if (mClickListener != null) {
            mClickListener.onCheckedTransStateChanged(newState);
        }
        exitEditMode(mode);
    }
    
    public interface OnCheckedTransClickListener {
        /**
         * Called with STATE_DELETED, STATE_PAUSED or STATE_WAITING from the menu actions.
         */
        public void onCheckedTransStateChanged(int newStat);
    }
}
