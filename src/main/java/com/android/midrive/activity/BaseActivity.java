/*
 * Base activity that creates a MiDriveApi bound to itself in onCreate and exposes it and its
 * account name to subclasses. It posts toasts onto the UI thread and passes service call ids and
 * arguments to ServiceCaller, with this activity as the callback target. onServiceReady does
 * nothing here, so subclasses override it to handle their ids.
 */
package com.android.midrive.activity;

import android.os.Bundle;
import android.widget.Toast;

import com.android.midrive.IConstants;
import com.android.midrive.ServiceCallback;
import com.android.midrive.api.MiDriveApi;
import com.android.midrive.api.ServiceCaller;
import com.android.midrive.service.ServiceManager;

import miui.app.Activity;

public class BaseActivity extends Activity implements IConstants,
		ServiceCallback.Callbackable {

	private MiDriveApi mApi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mApi stays null until onCreate runs, so getApi returns null and getAccount throws
		// NullPointerException if either is called earlier.
		mApi = new MiDriveApi(this);
	}

	public Activity getActivityContext(){
		return this;
	}
	
	public MiDriveApi getApi(){
		return mApi;
	}
	
	public String getAccount(){
		return mApi.getAccountName();
	}
	
	public void showToast(final int resid){
		showToast(getResources().getText(resid));
	}

	public void showToast(final CharSequence msg) {
		// Duration 0 is Toast.LENGTH_SHORT.
		showToast(msg, 0);
	}
	
	protected void showToast(final CharSequence msg, final int duration) {
		// Posting through runOnUiThread lets callers on binder or worker threads request a toast.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(getActivityContext(), msg, duration).show();
			}
		});
	}
	
	public void callAfterReady(int id, Object... args){
		ServiceCaller.call(this, id, args);
	}
	
	@Override
	public void onServiceReady(ServiceManager serviceManager, int id,
			Object... args) {
	}

}
