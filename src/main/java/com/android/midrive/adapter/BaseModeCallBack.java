/*
 * Drives the multi-choice action mode of an EditableListView. The mode's lifetime is tied to the
 * adapter's check mode: enterCheckMode when it is created, exitCheckMode when it is destroyed.
 * Every check change recounts the title, relabels the select-all item and invalidates the mode, so
 * the subclasses' onPrepareActionMode runs after each change. Subclasses add their own items and
 * call the null-tolerant menu helpers to enable, show or retitle them.
 */
package com.android.midrive.adapter;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;

import com.android.midrive.R;

import miui.app.Activity;
import miui.widget.EditableListView;

/**
 * Base of the list action-mode callbacks. It puts the adapter into check mode while the action
 * mode lives, keeps the title at the number of checked items, offers select all / deselect all
 * and menu helpers to the subclasses, which inflate their menus and handle their items.
 */
public class BaseModeCallBack<T> implements AbsListView.MultiChoiceModeListener {

    protected Activity mContext;
    protected EditableListView mListView;
    /**
     * The adapter is told only about entering and leaving check mode; the checked positions
     * themselves are kept by mListView.
     */
    protected IEditableAdapter<T> mAdapter;

    public BaseModeCallBack(Activity context, EditableListView listView,
            IEditableAdapter<T> adapter) {
        mContext = context;
        mListView = listView;
        mAdapter = adapter;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Select all (deselect all once everything is checked), beside the subclass's actions.
        menu.add(Menu.NONE, android.R.id.selectAll, Menu.NONE, R.string.action_mode_select_all);
        // The adapter switches before the title is computed, so the first title already reflects
        // the list's checked count.
        mAdapter.enterCheckMode();
        updateTitle(mode);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework the menu was not changed; subclasses override this
        // to update their items after each invalidate.
        return false;
    }

    /**
     * Select all checks every item, or unchecks them all when all are checked (which ends the
     * edit mode). Other items the subclasses do not handle are not consumed.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() != android.R.id.selectAll) {
            return false;
        }
        // Toggle: with 3 of 5 items checked, check is true and all 5 get checked; with all 5
        // checked, check is false and all 5 are unchecked.
        boolean check = !mListView.isAllItemsChecked();
        for (int i = 0; i < mListView.getCount(); i++) {
            mListView.setItemChecked(i, check);
        }
        // Select all is consumed here so subclasses can call this first and treat a false result
        // as "not handled yet".
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        mAdapter.exitCheckMode();
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
            boolean checked) {
        updateTitle(mode);
        // The label follows the list state, so after the last item is checked it reads deselect
        // all.
        setMenuItemTitle(mode.getMenu(), android.R.id.selectAll, mListView.isAllItemsChecked()
                ? R.string.action_mode_deselect_all : R.string.action_mode_select_all);
        // The subclasses set their menu states in onPrepareActionMode.
        mode.invalidate();
    }

    private void updateTitle(ActionMode mode) {
        int count = mListView.getCheckedItemCount();
        // Count serves both as the plural quantity and as the format argument, e.g. 3 selects the
        // "other" form filled with 3.
        mode.setTitle(mContext.getResources().getQuantityString(R.plurals.numSelectedFile,
                count, count));
    }

    public void exitEditMode(ActionMode mode) {
        mode.finish();
    }

    /**
     * All three helpers do nothing when the menu has no item with that id, so subclasses can call
     * them for items they may not have added.
     */
    public void setMenuEnabled(Menu menu, int id, boolean enabled) {
        MenuItem item = menu.findItem(id);
        if (item != null) {
            item.setEnabled(enabled);
        }
    }

    public void setMenuVisible(Menu menu, int id, boolean visible) {
        MenuItem item = menu.findItem(id);
        if (item != null) {
            item.setVisible(visible);
        }
    }

    public void setMenuItemTitle(Menu menu, int id, int resId) {
        MenuItem item = menu.findItem(id);
        if (item != null) {
            item.setTitle(resId);
        }
    }
}
