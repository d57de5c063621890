/*
 * Declares a single back-press hook that returns a boolean to its caller.
 */
package com.android.midrive.activity;

public interface IBackPressed {
	public boolean onBackPressed();

}
