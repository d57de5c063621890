package com.android.midrive.service;

import android.content.Intent;
import android.os.IBinder;

public interface IMiDriveService {

	void onCreate();

	void onStart();
	
	void onDestroy();

	void onReceiveAction(Intent action);

	void onReceiveEvent(IMiDriveService sender, Intent event);

	/**
	 * Called on the sender after dispatch, only when the event carries EXTRA_HAS_RESULT set to
	 * true.
	 */
	void onEventSent(Intent event);

	IBinder getBinder();

	/*
	 * @return - >0 keep the service, the value is the milliseconds to delay.<br>
	 * -1 keep the service. <br>
	 * -2 Unknown, means Miss implementation, not supported.<br>
	 * 0 The service can stop.
	 */
	long needKeepService();
}
