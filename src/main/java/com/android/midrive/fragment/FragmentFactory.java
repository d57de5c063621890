/*
 * Creates the fragment named by one of the TAG constants and attaches its arguments.
 */
package com.android.midrive.fragment;

import android.os.Bundle;
import android.text.TextUtils;

import miui.app.Fragment;

public class FragmentFactory {
	public static final String TAG_FILE_LIST = "drive:file_list";
	public static final String TAG_LOGIN = "drive:login";
	public static final String TAG_TRANS = "drive:trans";
	public static final String TAG_TRANS_TAB = "drive:trans_tab";
	public static final String TAG_PAD_CATEGORY = "drive:pad_category";

	/**
	 * An unknown or null tag returns null. Created fragments always get a Bundle: the caller's own
	 * Bundle object when given, otherwise a new empty one, so getArguments is not null for them.
	 */
	public static Fragment create(String tag, Bundle arguments) {
		Fragment fragment = null;
		if (TextUtils.equals(tag, TAG_FILE_LIST)) {
			fragment = new FileFragment();
		} else if (TextUtils.equals(tag, TAG_LOGIN)) {
			fragment = new LoginFragment();
		} else if (TextUtils.equals(tag, TAG_TRANS_TAB)) {
		    fragment = new TransTabFragment();
		} else if (TextUtils.equals(tag, TAG_TRANS)) {
		    fragment = new TransFragment();
		} else if (TextUtils.equals(tag, TAG_PAD_CATEGORY)) {
		    fragment = new CategoryFragment();
		}
		Bundle params = new Bundle();
		if (arguments != null) {
			params = arguments;
		}
		if (fragment != null) {
			fragment.setArguments(params);
		}
		return fragment;
	}
}
