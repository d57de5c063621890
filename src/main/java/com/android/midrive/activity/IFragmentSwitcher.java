/*
 * Single-method contract taking a node name and an argument Bundle, returning a boolean.
 */
package com.android.midrive.activity;

import android.os.Bundle;

/**
 * 切换fragment的时，需要bridge通知activity，由activiy负责切换
 */
public interface IFragmentSwitcher {
	public boolean switchFragment(String node, Bundle args);
	
}
