/* Stand-in for the host framework's miui.app.ActionBar: only the members this app calls. */
package miui.app;

import android.view.View;

/**
 * The action bar of a host-framework activity, as {@link Fragment#getActionBar()} returns it.
 * Hands every call on to the activity's own android.app.ActionBar; tabs are android.app.ActionBar
 * tabs.
 */
public class ActionBar {

    private final android.app.ActionBar mActionBar;

    ActionBar(android.app.ActionBar actionBar) {
        mActionBar = actionBar;
    }

    public void setCustomView(View view, android.app.ActionBar.LayoutParams layoutParams) {
        mActionBar.setCustomView(view, layoutParams);
    }

    public View getCustomView() {
        return mActionBar.getCustomView();
    }

    public void setDisplayShowCustomEnabled(boolean showCustom) {
        mActionBar.setDisplayShowCustomEnabled(showCustom);
    }

    public void setDisplayShowTitleEnabled(boolean showTitle) {
        mActionBar.setDisplayShowTitleEnabled(showTitle);
    }

    /**
     * One of android.app.ActionBar's NAVIGATION_MODE_* values.
     */
    public void setNavigationMode(int mode) {
        mActionBar.setNavigationMode(mode);
    }

    public android.app.ActionBar.Tab newTab() {
        return mActionBar.newTab();
    }

    public void addTab(android.app.ActionBar.Tab tab) {
        mActionBar.addTab(tab);
    }

    public android.app.ActionBar.Tab getTabAt(int index) {
        return mActionBar.getTabAt(index);
    }

    public void selectTab(android.app.ActionBar.Tab tab) {
        mActionBar.selectTab(tab);
    }

    public void removeAllTabs() {
        mActionBar.removeAllTabs();
    }
}
