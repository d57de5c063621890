/*
 * Action-mode callback for the file list that turns the checked rows into FileInfo objects and
 * passes the chosen operation to the OperationHub. Each click rebuilds the checked list from the
 * list view before acting. Each action handled here then leaves edit mode. Menu items are enabled
 * according to how many rows are checked.
 */
package com.android.midrive.adapter;

import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.android.midrive.R;
import com.android.midrive.fragment.FileFragment;
import com.android.midrive.model.FileInfo;
import com.android.midrive.operation.OperationHub;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import miui.app.Activity;
import miui.widget.EditableListView;

public class FileModeCallBack extends BaseModeCallBack<FileInfo> {

	private ArrayList<FileInfo> mCheckedInfos = new ArrayList<FileInfo>();
	private OperationHub mOperationHub;
	/**
	 * Held weakly so that the callback does not keep the fragment alive. If the fragment is gone,
	 * addCurrentPathItem is skipped.
	 */
	private WeakReference<FileFragment> mFragmentRef;

	public FileModeCallBack(Activity activity, FileFragment fragment,
			EditableListView listView, IEditableAdapter<FileInfo> adapter,
			OperationHub opHub) {
		super(activity, listView, adapter);
		mOperationHub = opHub;
		mFragmentRef = new WeakReference<FileFragment>(fragment);
	}

	private void initCheckedInfos() {
		mCheckedInfos.clear();
		SparseBooleanArray checkStates = mListView.getCheckedItemPositions();
		if (checkStates != null) {
			// Entries whose value is false, and positions that map to no row, are skipped.
			for (int i = 0; i < checkStates.size(); i++) {
				int key = checkStates.keyAt(i);
				boolean value = checkStates.get(key);
				if (value && mAdapter.getItemByPosition(key) != null) {
					mCheckedInfos.add(mAdapter.getItemByPosition(key));
				}
			}
		}
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		initCheckedInfos();
		boolean consumed = true;
		switch (item.getItemId()) {
		case R.id.action_download:
			mOperationHub.onOperationDownload(mCheckedInfos);
			exitEditMode(mode);
			break;
		case R.id.action_delete:
			mOperationHub.onOperationDelete(mCheckedInfos);
			exitEditMode(mode);
			break;
		case R.id.action_rename:
			// Rename acts only when exactly one item is checked. Edit mode is exited in either
			// case.
			if (mCheckedInfos.size() == 1) {
				mOperationHub.onOperationRename(mCheckedInfos.get(0));
			}
			exitEditMode(mode);
			break;
		case R.id.action_copy:
			mOperationHub.onOperationCopy(mCheckedInfos);
			exitEditMode(mode);
			break;
		case R.id.action_move:
			mOperationHub.onOperationMove(mCheckedInfos);
			exitEditMode(mode);
			break;
		default:
			// Unknown items are left to the base callback.
			consumed = super.onActionItemClicked(mode, item);
			break;
		}
		return consumed;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		MenuInflater inflater = mContext.getMenuInflater();
		inflater.inflate(R.menu.operation_menu, menu);
		FileFragment fragment = mFragmentRef.get();
		if (fragment != null) {
			fragment.addCurrentPathItem();
		}

		return super.onCreateActionMode(mode, menu);
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		int checkCount = mListView.getCheckedItemCount();
		// Example: with 0 checked, every action is disabled. With 2 checked, all are enabled
		// except rename.
		boolean disable = checkCount == 0;
		setMenuEnabled(menu, R.id.action_download, !disable);
		setMenuEnabled(menu, R.id.action_copy, !disable);
		setMenuEnabled(menu, R.id.action_move, !disable);
		setMenuEnabled(menu, R.id.action_delete, !disable);
		setMenuEnabled(menu, R.id.action_rename, checkCount == 1);
		return true;
	}

}
