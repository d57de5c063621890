/*
 * Forwards connectivity-change broadcasts to MiDriveService as a start command, but only while
 * that service is already running, so a network change never starts it by itself. When the
 * broadcast reports no connectivity, TRY_STOP is set to true so a stop check follows the dispatch.
 */
package com.android.midrive.service;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import java.util.List;

public class NetChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();

		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)
				&& isServiceRunning(context)) {
			final Intent servIntent = new Intent(intent);
			servIntent.setClass(context, MiDriveService.class);
			final boolean noConnection = intent.getBooleanExtra(
					ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			if (noConnection) {
				servIntent.putExtra(IDriveServDef.EXTRA_TRY_STOP, true);
			}
			context.startService(servIntent);
		}
	}

	/**
	 * Scans every running service the system reports and returns true if any class name equals
	 * MiDriveService's; a null list gives false.
	 */
	private boolean isServiceRunning(Context context) {
		boolean isRun = false;
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningServiceInfo> list = am.getRunningServices(Integer.MAX_VALUE);
		if (list != null) {
			String serviceName = MiDriveService.class.getName();
			for (RunningServiceInfo info : list) {
				if (TextUtils.equals(info.service.getClassName(), serviceName)) {
					isRun = true;
				}
			}
		}

		return isRun;
	}
}
