/*
 * Static entry point that wraps a callback, call id and arguments in a ServiceCallback and hands
 * it to the application's ServiceManager to run once ready.
 */
package com.android.midrive.api;

import com.android.midrive.MiDriveApplication;
import com.android.midrive.ServiceCallback;
import com.android.midrive.service.ServiceManager;

public class ServiceCaller {
	private static ServiceManager mServiceManager;

	public static void call(ServiceCallback.Callbackable callback, int callId, Object... args) {
		if (mServiceManager == null) {
			mServiceManager = MiDriveApplication.getInstance().getServiceManager();
		}
		mServiceManager.callAfterReady(ServiceCallback.obtain(callback, callId, args));
	}
}
