/* Stand-in for the host framework's miui.app.Fragment: only the members this app calls. */
package miui.app;

import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The host framework's fragment. Subclasses build their view in
 * {@link #onInflateView(LayoutInflater, ViewGroup, Bundle)}, which gets an inflater themed with
 * the theme set by {@link #setThemeRes(int)}, and their options menu in the one-argument
 * {@link #onCreateOptionsMenu(Menu)}.
 */
public class Fragment extends android.app.Fragment {

    private int mThemeRes;
    private boolean mImmersionMenuEnabled;

    /**
     * The theme the fragment's view is inflated with; 0 keeps the activity's theme. Takes effect
     * for views inflated after the call.
     */
    public void setThemeRes(int resId) {
        mThemeRes = resId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        if (mThemeRes != 0) {
            inflater = inflater.cloneInContext(
                    new ContextThemeWrapper(inflater.getContext(), mThemeRes));
        }
        return onInflateView(inflater, container, savedInstanceState);
    }

    /**
     * Builds the fragment's view; null means no view.
     */
    public View onInflateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return null;
    }

    /**
     * The action bar of the activity this fragment is attached to, or null when it has none.
     */
    public ActionBar getActionBar() {
        android.app.ActionBar actionBar = getActivity().getActionBar();
        return actionBar != null ? new ActionBar(actionBar) : null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        onCreateOptionsMenu(menu);
    }

    /**
     * Fills the fragment's options menu (when setHasOptionsMenu(true) was called); inflate with
     * {@link #getMenuInflater()}.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    public MenuInflater getMenuInflater() {
        return getActivity().getMenuInflater();
    }

    /**
     * Rebuilds the options menu: onCreateOptionsMenu and onPrepareOptionsMenu run again.
     */
    public void invalidateOptionsMenu() {
        getActivity().invalidateOptionsMenu();
    }

    /**
     * The host framework can show the options menu as an "immersion" pop-up menu instead of the
     * action bar's menu. Here the options menu is always shown the plain Android way (action bar
     * and overflow); a change of the setting only rebuilds the menu.
     */
    public void setImmersionMenuEnabled(boolean enabled) {
        if (mImmersionMenuEnabled != enabled) {
            mImmersionMenuEnabled = enabled;
            invalidateOptionsMenu();
        }
    }

    /**
     * Called when the fragment is shown or hidden (FragmentTransaction show/hide).
     */
    public void onVisibilityChanged(boolean visible) {
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        onVisibilityChanged(!hidden);
    }
}
