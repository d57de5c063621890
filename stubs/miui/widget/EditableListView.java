/* Stand-in for the host framework's miui.widget.EditableListView: only the members this app calls. */
package miui.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

/**
 * A list that enters an edit (action) mode on a long press: a ListView in multiple-choice modal
 * mode. While the action mode is on, each row's android.R.id.checkbox is shown with the row's
 * checked state; otherwise it is hidden. Clearing the choices also leaves the action mode.
 */
public class EditableListView extends ListView {

    private ActionMode mActionMode;

    public EditableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setChoiceMode(CHOICE_MODE_MULTIPLE_MODAL);
    }

    /**
     * Whether the edit (action) mode is on.
     */
    public boolean isInActionMode() {
        return mActionMode != null;
    }

    /**
     * Whether every item (header and footer views aside) is checked.
     */
    public boolean isAllItemsChecked() {
        return getCheckedItemCount() == getCount() - getHeaderViewsCount() - getFooterViewsCount();
    }

    @Override
    public void clearChoices() {
        super.clearChoices();
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    @Override
    public void setMultiChoiceModeListener(MultiChoiceModeListener listener) {
        super.setMultiChoiceModeListener(new ActionModeTracker(listener));
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter != null ? new CheckBoxAdapter(adapter) : null);
    }

    /**
     * Shows or hides the row's check box for the current mode and sets its checked state.
     * position is the row's position in the list. The check box only shows the state: taps go to
     * the row, which toggles it.
     */
    private void updateCheckBox(View row, int position) {
        CheckBox checkBox = (CheckBox) row.findViewById(android.R.id.checkbox);
        if (checkBox != null) {
            checkBox.setFocusable(false);
            checkBox.setClickable(false);
            checkBox.setVisibility(mActionMode != null ? View.VISIBLE : View.GONE);
            checkBox.setChecked(isItemChecked(position));
        }
    }

    private void updateVisibleCheckBoxes() {
        int first = getFirstVisiblePosition();
        for (int i = 0; i < getChildCount(); i++) {
            updateCheckBox(getChildAt(i), first + i);
        }
    }

    /**
     * Hands the action-mode calls on to the app's listener and keeps track of the action mode.
     */
    private class ActionModeTracker implements MultiChoiceModeListener {

        private final MultiChoiceModeListener mListener;

        ActionModeTracker(MultiChoiceModeListener listener) {
            mListener = listener;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            boolean created = mListener.onCreateActionMode(mode, menu);
            if (created) {
                mActionMode = mode;
            }
            return created;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return mListener.onPrepareActionMode(mode, menu);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return mListener.onActionItemClicked(mode, item);
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Cleared first, so a clearChoices() from the listener does not finish the mode again.
            mActionMode = null;
            mListener.onDestroyActionMode(mode);
            updateVisibleCheckBoxes();
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
                boolean checked) {
            mListener.onItemCheckedStateChanged(mode, position, id, checked);
            updateVisibleCheckBoxes();
        }
    }

    /**
     * Hands everything on to the app's adapter and sets up each row's check box after the app's
     * adapter has bound it.
     */
    private class CheckBoxAdapter implements WrapperListAdapter {

        private final ListAdapter mAdapter;

        CheckBoxAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return mAdapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = mAdapter.getView(position, convertView, parent);
            updateCheckBox(row, position + getHeaderViewsCount());
            return row;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return mAdapter.isEmpty();
        }
    }
}
