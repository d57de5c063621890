/*
 * Start screen with two entries: tapping the drive entry switches to the file list and tapping the
 * transport entry switches to the transfer tabs, both through switchFragment with no arguments.
 */
package com.android.midrive.fragment;

import android.view.View;

import com.android.midrive.R;

public class CategoryFragment extends BaseFragment implements View.OnClickListener {

	@Override
	public int getRootViewId() {
		return R.layout.midrive_category;
	}

	@Override
	public void initView(View rootView) {
		initActionBar(false, getString(R.string.app_name));
		setupViewClick(rootView, R.id.category_midrive);
		setupViewClick(rootView, R.id.category_transport);
	}

	/**
	 * Returns the found view, or null when the root or the id is missing; clicks on it are routed
	 * to onClick.
	 */
	private View setupViewClick(View rootView, int resId) {
		View view = null;
		if (rootView != null) {
			view = rootView.findViewById(resId);
			if (view != null) {
				view.setOnClickListener(this);
			}
		}
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.category_midrive:
			switchFragment(FragmentFactory.TAG_FILE_LIST, null);
			break;
		case R.id.category_transport:
			switchFragment(FragmentFactory.TAG_TRANS_TAB, null);
			break;
		}
	}

}
