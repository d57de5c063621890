/*
 * Hosts the two transfer lists as pages of a ViewPager, the unfinished list first and the finished
 * list second, with matching action bar tabs. initView creates the tabs, then creates or reuses
 * the two child fragments, then attaches the pager. The tab listener and the page listener keep
 * tab and page selection in step. Back and the home button first let the current page handle back,
 * then switch to the file list on phones or finish the activity on tablets.
 */
package com.android.midrive.fragment;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.android.midrive.R;
import com.android.midrive.activity.IBackPressed;

import java.util.ArrayList;
import java.util.List;

import miui.os.Build;
import miui.v5.android.support.app.FragmentPagerAdapter;
import miui.v5.android.support.view.ViewPager;

public class TransTabFragment extends BaseFragment implements ViewPager.OnPageChangeListener,
        ActionBar.TabListener {

    private ViewPager mViewPager;
    private miui.app.ActionBar mActionBar;
    /**
     * Filled in tab order by setupFragmentTab. TabsAdapter serves pages from it, so it must be
     * filled before the adapter is set.
     */
    private List<Fragment> mFragments = new ArrayList<Fragment>();
    private static final String TAG_TRANSING = "transing";
    private static final String TAG_FINISHED = "finished";
    /**
     * Tab labels; its length sets both the tab count and the page count.
     */
    private int[] TAB_TEXT = new int[] {
        R.string.transing, R.string.finished
    };

    private TabsAdapter mTabsAdapter;

    @Override
    public int getRootViewId() {
        return R.layout.midrive_taskmanager;
    }

    @Override
    public void initView(View root) {
        // Fragments must exist before the pager adapter is attached, so these calls come first.
        initActionBarTabs();
        setupFragmentTab();

        mViewPager = (ViewPager) root.findViewById(R.id.view_pager);
        mTabsAdapter = new TabsAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mTabsAdapter);
        mViewPager.setOnPageChangeListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressLint("NewApi")
    private void initActionBarTabs() {
        // With no action bar, no tabs are made, but the pages are still set up. Removing old tabs
        // first keeps a repeated initView from doubling them.
        mActionBar = getActionBar();
        if (mActionBar != null) {
            mActionBar.removeAllTabs();
            if (Build.IS_TABLET) {
                mActionBar.setDisplayShowTitleEnabled(false);
            }
            mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            for (int i = 0; i < TAB_TEXT.length; i++) {
                ActionBar.Tab tab = mActionBar.newTab();
                tab.setText(TAB_TEXT[i]);
                // Index 0 is the transing tab.
                tab.setTag(i == 0 ? TAG_TRANSING : TAG_FINISHED);
                tab.setTabListener(this);
                mActionBar.addTab(tab);
            }
        }
    }

    @SuppressLint("NewApi")
    private void setupFragmentTab() {
        mFragments.clear();
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        for (int i = 0; i < TAB_TEXT.length; i++) {
            // The tag is the one the pager adapter gives page i, so the adapter finds the page
            // added here instead of adding it again. Fragments already restored under their tag
            // are reused, so recreation does not add duplicates. Only index 0 gets the transing
            // flag.
            String tag = "android:switcher:" + R.id.view_pager + ":" + i;
            Fragment fragment = fm.findFragmentByTag(tag);
            if (fragment == null) {
                Bundle args = new Bundle();
                args.putBoolean(TransFragment.EXTRA_IS_TRANSING, (i == 0));
                fragment = FragmentFactory.create("drive:trans", args);
                ft.add(R.id.view_pager, fragment, tag);
            }
            mFragments.add(fragment);
        }
        // The adds run at once, so the fragments are attached before the pager asks for them, and
        // the commit still goes ahead after state has been saved.
        ft.commitAllowingStateLoss();
        fm.executePendingTransactions();
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // The first addTab can select its tab and call here before the pager exists, hence the
        // null check.
        if (mViewPager != null) {
            mViewPager.setCurrentItem(tab.getPosition());
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Mirrors swipes onto the tabs; the tab listener then sets the same position on the pager,
     * which is already current.
     */
    @Override
    public void onPageSelected(int position) {
        if (mActionBar != null) {
            mActionBar.selectTab(mActionBar.getTabAt(position));
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Always consumes back. On phones, a page that handles back itself (such as a list leaving
     * multi-choice mode) stops the switch; tablets finish without asking the page.
     */
    @Override
    public boolean onBackPressed() {
        if (!Build.IS_TABLET) {
            int index = mViewPager.getCurrentItem();
            Fragment item = mTabsAdapter.getItem(index);

            if (item != null && item instanceof IBackPressed) {
                if (((IBackPressed) item).onBackPressed()) return true;
            }
            switchFragment("drive:file_list", null);
        } else {
            getActivity().finish();
        }
        return true;
    }

    private class TabsAdapter extends FragmentPagerAdapter {

        TabsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // Returns the prebuilt fragment for the position rather than creating one.
            return mFragments.get(i);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }
    }
}
