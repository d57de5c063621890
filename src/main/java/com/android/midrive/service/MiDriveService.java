/*
 * Android service that hosts four sub-services, built by reflection from SERVICE_MAP, each holding
 * a reference to this host. Start-command intents (actions) are queued on a shared event thread
 * and handed to the single listener registered for the action, falling back to this service.
 * Internal events go to every listener registered for their action, or only to the sub-service
 * whose class name matches the event's component. Sub-service binders are collected in a
 * ServiceManager, whose binder is given to clients that bind with "bindServiceManager". After
 * actions, unbinds and low memory, a delayed stop check asks the sub-services whether to keep
 * running, and stopSelf is called only when none of them needs to.
 */
package com.android.midrive.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.android.midrive.service.impl.FileInfoService;
import com.android.midrive.service.impl.FileOperService;
import com.android.midrive.service.impl.LocalIndexService;
import com.android.midrive.service.impl.TransportService;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

public class MiDriveService extends Service implements IMiDriveService,
		IDriveServDef {
	private static final String LOG_TAG = "MiDriveService";

	private ServiceManager mServiceManager;
	/**
	 * Counts binds made with the "bindServiceManager" action; while it is above zero,
	 * needKeepService returns -1 and the stop check never stops the service.
	 */
	private int mServiceBindCount = 0;
	/**
	 * Worker thread behind runOnApiThread and getApiLooper; it is created in onCreate, quit in
	 * onDestroy, and read and written under this object's lock.
	 */
	private HandlerThread mApiThread;
	private Handler mApiHandler;
	/**
	 * Keeps onCreate and onDestroy from running twice; dispatchEvent drops events while it is
	 * false.
	 */
	private boolean mInitialized = false;

	/**
	 * Static, so every instance and every CommonHandler shares one event thread; getLooper
	 * recreates it when it is null or has died.
	 */
	private static HandlerThread sCommonThread;
	private MainHandler mCommonHandler;

	/**
	 * Sub-service instances by SERVICE_MAP key; filled by initSubService and emptied by
	 * destroySubService.
	 */
	private final HashMap<String, IMiDriveService> mSubServices = new HashMap<String, IMiDriveService>();

	/**
	 * Each class here must have a public constructor that takes a MiDriveService, or
	 * createSubService throws.
	 */
	private static final HashMap<String, Class<? extends IMiDriveService>> SERVICE_MAP = new HashMap<String, Class<? extends IMiDriveService>>();
	static {
		SERVICE_MAP.put(SERVICE_FILEINFO, FileInfoService.class);
		SERVICE_MAP.put(SERVICE_FILEOPER, FileOperService.class);
		SERVICE_MAP.put(SERVICE_TRANSPORT, TransportService.class);
		SERVICE_MAP.put(SERVICE_LOCAL_FILE, LocalIndexService.class);
	}

	private static final int MSG_SEND_EVENT = 2000;
	private static final int MSG_RECEIVE_ACTION = 2100;
	/**
	 * Base delay in milliseconds before a stop check; it is also added to any positive keep time
	 * that a sub-service reports.
	 */
	private static final long ACTION_DISPATCH_TIMEOUT = 2000;

	/**
	 * One listener per action; the first registration wins and later ones are only logged.
	 */
	private final HashMap<String, IMiDriveService> mActionMap = new HashMap<String, IMiDriveService>();
	/**
	 * LinkedHashSet keeps delivery in registration order and ignores a listener registered twice
	 * for one action.
	 */
	private final HashMap<String, Set<IMiDriveService>> mEventMap = new HashMap<String, Set<IMiDriveService>>();

	/**
	 * Lets other code post work to the shared event thread that MainHandler also uses; the name is
	 * only a label.
	 */
	public static class CommonHandler extends Handler {
		public final String name;

		public CommonHandler(String name) {
			this(name, null);
		}

		public CommonHandler(String name, Callback callback) {
			super(MiDriveService.getLooper(), callback);
			this.name = name;
		}
	}

	/**
	 * Bound to the shared event thread, so queued events and actions run one at a time in the
	 * order they were sent.
	 */
	private class MainHandler extends Handler {
		public MainHandler() {
			super(MiDriveService.this.getLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Unpacks what sendEvent stored: the sender in obj and the event in the data Bundle
			// under EXTRA_INTENT.
			case MSG_SEND_EVENT: {
				IMiDriveService sender = (IMiDriveService) msg.obj;
				Intent event = msg.getData().getParcelable(EXTRA_INTENT);
				dispatchEvent(sender, event);
			}
				break;
			case MSG_RECEIVE_ACTION: {
				Intent action = (Intent) msg.obj;
				dispatchAction(action);
			}
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * Synchronized on the class so concurrent callers get one thread; a thread that has quit, for
	 * example after destroyEventSystem, is replaced by a fresh one.
	 */
	private synchronized static Looper getLooper() {
		HandlerThread ht = sCommonThread;
		if (ht == null || !ht.isAlive()) {
			ht = new HandlerThread("MiDriveService Event thread");
			ht.setPriority(Thread.NORM_PRIORITY);
			ht.start();
			sCommonThread = ht;
		}

		return ht.getLooper();
	}

	/**
	 * Returns null after onDestroy; HandlerThread.getLooper may block until the thread's looper is
	 * ready.
	 */
	public final Looper getApiLooper() {
		HandlerThread at = null;
		synchronized (this) {
			at = mApiThread;
		}
		return at == null ? null : at.getLooper();
	}

	/**
	 * Runs the action inline when already on the API thread, otherwise posts it there; after
	 * onDestroy the action is dropped with a warning.
	 */
	public final void runOnApiThread(Runnable action) {
		Thread at = null;
		synchronized (this) {
			at = mApiThread;
		}
		if (Thread.currentThread() == at) {
			action.run();
			return;
		}
		synchronized (this) {
			if (mApiHandler != null) {
				mApiHandler.post(action);
			} else {
				Log.w(LOG_TAG, "Service has been destroyed.");
			}
		}
	}

	/**
	 * initEventSystem clears mEventMap, so it must run before registerSelfAction, or those
	 * registrations would be wiped; initSubService comes last because it queues EVENT_START
	 * through the handler.
	 */
	public void onCreate() {
		super.onCreate();

		if (mInitialized) {
			return;
		}

		mInitialized = true;
		synchronized (this) {
			mApiThread = new HandlerThread("Api common Thread");
			mApiThread.start();
			mApiHandler = new Handler(mApiThread.getLooper());
		}

		mServiceManager = new ServiceManager(this);

		initEventSystem();
		registerSelfAction();

		initSubService();
	}

	public void onStart() {
	}

	/**
	 * A null intent only schedules a stop check. Any other intent is queued to the event thread,
	 * and if there is no handler or the send fails, it is dispatched right away on the calling
	 * thread.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			tryStop();
		} else {
			boolean handlerSend = false;
			if (mCommonHandler != null) {
				final Message msg = mCommonHandler.obtainMessage(
						MSG_RECEIVE_ACTION, intent);
				handlerSend = mCommonHandler.sendMessage(msg);
			}

			if (!handlerSend) {
				Log.w(LOG_TAG, "Failed send Action by handler.");
				dispatchAction(intent);
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private void initEventSystem() {
		if (mCommonHandler == null) {
			mCommonHandler = new MainHandler();
		}
		mEventMap.clear();
	}

	/**
	 * Sends these platform and account actions to this service's onReceiveAction, which re-sends
	 * them as events; EVENT_START is what makes the sub-services start.
	 */
	private void registerSelfAction() {
		registerActionListener(ConnectivityManager.CONNECTIVITY_ACTION, this);
		registerActionListener(Intent.ACTION_MEDIA_MOUNTED, this);
		registerActionListener(Intent.ACTION_MEDIA_EJECT, this);
		registerActionListener(EVENT_ACCOUNT_LOGINED, this);
		registerActionListener(EVENT_ACCOUNT_LOGOUT, this);

		registerEventListener(EVENT_START, this);
		registerEventListener(EVENT_TRY_STOP, this);
	}

	/**
	 * Each sub-service is created, its onCreate is run, and its binder, or the object itself if it
	 * is a binder, is added to the manager; HashMap key order is not fixed. Because EVENT_START is
	 * only queued, every onStart runs later, after all sub-services exist.
	 */
	private void initSubService() {
		for (String key : SERVICE_MAP.keySet()) {
			IMiDriveService subServ = createSubService(key);
			if (subServ != null) {
				Log.v(LOG_TAG, "Add SubService: " + key);
				mSubServices.put(key, subServ);
				subServ.onCreate();

				IBinder binder = subServ.getBinder();
				if (binder != null) {
					mServiceManager.addService(binder);
				} else if (subServ instanceof IBinder) {
					mServiceManager.addService((IBinder) subServ);
				}
			}
		}

		final Intent intent = new Intent(EVENT_START);
		sendEvent(this, intent);
	}

	/**
	 * Throws IllegalStateException when the key is unknown or construction fails, with the
	 * reflection failure as the cause; it never returns null.
	 */
	private IMiDriveService createSubService(String key) {
		IMiDriveService service = null;
		Class<? extends IMiDriveService> clazz = SERVICE_MAP.get(key);
		if (clazz != null) {
			Exception err = null;
			try {
				Constructor<? extends IMiDriveService> constructor = clazz
						.getConstructor(MiDriveService.class);
				service = constructor.newInstance(this);
			} catch (Exception e) {
				err = e;
			}
			if (service == null) {
				throw new IllegalStateException(String.format(
						"Failed create subservice by: public %s(%s service)",
						clazz.getSimpleName(),
						MiDriveService.class.getSimpleName()), err);
			}
		} else {
			throw new IllegalStateException(
					"Can't find subservice class in Map:" + key);
		}
		return service;
	}

	/**
	 * quitSafely still handles messages that are already due but drops delayed ones, so pending
	 * stop checks are lost; clearing the static field makes the next getLooper start a new thread.
	 */
	private void destroyEventSystem() {
		if (mCommonHandler != null) {
			final Looper looper = mCommonHandler.getLooper();
			if (looper != null) {
				looper.quitSafely();
			}
			mCommonHandler = null;
			sCommonThread = null;
		}

		mEventMap.clear();
	}

	/**
	 * A failing onDestroy is logged and does not keep the other sub-services from being destroyed.
	 */
	private void destroySubService() {
		for (IMiDriveService subServ : mSubServices.values()) {
			try {
				subServ.onDestroy();
			} catch (Exception t) {
				Log.w(LOG_TAG, "Meet exception when destroy subservice - "
						+ subServ.getClass().getName(), t);
			}
		}

		mSubServices.clear();

		mServiceManager.cleanAll();
	}

	/**
	 * Unchecked cast: a wrong type argument fails only where the result is used; an unknown key
	 * returns null.
	 */
	public <T extends IMiDriveService> T getSubService(String key) {
		return (T) mSubServices.get(key);
	}

	@Override
	public IBinder getBinder() {
		return mServiceManager.getNative().asBinder();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Only binds with the "bindServiceManager" action are counted and get a binder; all others
		// get null.
		IBinder binder = null;
		if (TextUtils.equals(intent.getAction(), "bindServiceManager")
				&& mServiceManager != null) {
			mServiceBindCount++;
			binder = getBinder();
		}

		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		if (TextUtils.equals(intent.getAction(), "bindServiceManager")
				&& mServiceManager != null) {
			mServiceBindCount--;
			// When the last counted client leaves, foreground state is dropped and a stop check is
			// scheduled.
			if (mServiceBindCount <= 0) {
				stopForeground(true);
				tryStop();
			}
		}
		return super.onUnbind(intent);
	}

	/**
	 * The API thread quits first, then the event thread, then the sub-services are destroyed and
	 * the manager is cleared.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (!mInitialized) {
			return;
		}

		mInitialized = false;

		synchronized (this) {
			if (mApiHandler != null) {
				final Looper looper = mApiHandler.getLooper();
				if (looper != null) {
					looper.quit();
				}
				mApiHandler = null;
				mApiThread = null;
			}
		}

		destroyEventSystem();

		destroySubService();

		mServiceManager = null;
		mServiceBindCount = 0;
	}

	public void onLowMemory() {
		super.onLowMemory();

		tryStop();
	}

	private void tryStop() {
		tryStop(ACTION_DISPATCH_TIMEOUT);
	}

	/**
	 * Posts doTryStop after the delay on the event thread; with no handler, or if the post fails,
	 * it runs at once on the caller's thread.
	 */
	private void tryStop(long delay) {
		boolean handlerSend = false;
		if (mCommonHandler != null) {
			handlerSend = mCommonHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					doTryStop();
				}
			}, delay);
		}

		if (!handlerSend) {
			doTryStop();
		}
	}

	/**
	 * A result of 0 stops the service, a positive one schedules another check, and a negative one
	 * keeps the service without scheduling a check. For example, a keep time of 5000 ms leads to a
	 * next check in 2000 + 5000 = 7000 ms.
	 */
	private void doTryStop() {
		long keepTime = needKeepService();
		Log.d(LOG_TAG, "doTryStop(): " + keepTime);
		if (keepTime >= 0) {
			if (keepTime == 0) {
				stopSelf();
			} else {
				tryStop(ACTION_DISPATCH_TIMEOUT + keepTime);
			}
		}
	}

	/**
	 * Any bound client gives -1. Otherwise the largest sub-service value is kept, and -1 wins at
	 * once. Values 0, 3000 and -2 give 3000; an empty map, or values that are all -2 or lower,
	 * give 0. An exception keeps the best value found before it.
	 */
	@Override
	public long needKeepService() {
		long bestTime = 0;
		if (mServiceBindCount > 0) {
			bestTime = -1;
		} else {
			bestTime = -2;
			try {
				for (IMiDriveService service : mSubServices.values()) {
					long time = service.needKeepService();
					if (time == -1) {
						bestTime = time;
						break;
					} else {
						bestTime = Math.max(bestTime, time);
					}
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "need keep service error", e);
			}

			if (bestTime == -2) {
				bestTime = 0;
			}
		}

		return bestTime;
	}

	/**
	 * A listener may register for many actions; registering the same pair again has no effect.
	 */
	public void registerEventListener(String action, IMiDriveService sender) {
		Set<IMiDriveService> set = mEventMap.get(action);
		if (set == null) {
			set = new LinkedHashSet<IMiDriveService>();
			mEventMap.put(action, set);
		}
		set.add(sender);
	}

	public void unregisterEventListener(String action, IMiDriveService sender) {
		Set<IMiDriveService> set = mEventMap.get(action);
		if (set != null) {
			set.remove(sender);
		}
	}

	public void sendEvent(IMiDriveService sender, Intent event) {
		sendEvent(sender, event, 0);
	}

	/**
	 * Drops the event when the sender or event is null, when the service has stopped, or when it
	 * has neither action nor component; otherwise it is queued on the event thread after delay
	 * milliseconds.
	 */
	public void sendEvent(IMiDriveService sender, Intent event, long delay) {
		if (sender == null || event == null) {
			return;
		}

		if (mCommonHandler == null) {
			Log.w(LOG_TAG, "MiDriveService has been stopped.");
			return;
		}

		boolean emptyAction = TextUtils.isEmpty(event.getAction());
		if (event.getComponent() == null && emptyAction) {
			Log.e(LOG_TAG,
					"An event without action & component has been sent by "
							+ sender.getClass().getName(), new Exception());
			return;
		}

		final Message msg = mCommonHandler.obtainMessage(MSG_SEND_EVENT,
				sender);
		final Bundle data = new Bundle();
		data.putParcelable(EXTRA_INTENT, event);
		msg.setData(data);
		mCommonHandler.sendMessageDelayed(msg, delay);
	}

	public void sendEmptyEvent(IMiDriveService sender, String action) {
		if (!TextUtils.isEmpty(action)) {
			sendEvent(sender, new Intent(action));
		}
	}

	public void sendEmptyEvent(IMiDriveService sender, String action,
			long delay) {
		if (!TextUtils.isEmpty(action)) {
			sendEvent(sender, new Intent(action), delay);
		}
	}

	/**
	 * Delivers on the caller's thread without queuing; it throws on the main thread, and unlike
	 * sendEvent it accepts a null sender.
	 */
	public void syncSendEvent(IMiDriveService sender, Intent event) {
		if (event == null) {
			return;
		}

		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new IllegalStateException(
					"Not enable send an event in sync mode.");
		}

		dispatchEvent(sender, event);
	}

	/**
	 * Events with a component go only to the first sub-service whose class name equals the
	 * component's class, and only when its package is this app's; events without one go by action
	 * to every registered listener. A listener's exception is logged so the others still run.
	 */
	private void dispatchEvent(IMiDriveService sender, Intent event) {
		if (!mInitialized) {
			Log.w(LOG_TAG, "Service has been stoped. Discard event: " + event);
			return;
		}

		ComponentName cmp = event.getComponent();
		// Only a non-null sender that set HAS_RESULT is told through onEventSent once delivery is
		// done.
		boolean hasResult = sender == null ? false : event.getBooleanExtra(
				EXTRA_HAS_RESULT, false);

		{
			String debugStr = "Receive event: " + event;
			if (sender != null) {
				debugStr += ", from " + sender.getClass().getSimpleName();
			}
			Log.v(LOG_TAG, debugStr);
		}

		if (cmp != null) {
			if (TextUtils.equals(cmp.getPackageName(), getPackageName())) {
				final String className = cmp.getClassName();
				Collection<IMiDriveService> services = mSubServices.values();
				for (IMiDriveService service : services) {
					if (!TextUtils.equals(service.getClass().getName(),
							className)) {
						continue;
					}
					try {
						service.onReceiveEvent(sender, event);
					} catch (Exception t) {
						Log.e(LOG_TAG,
								"Exception in onReceiveEvent() on service:"
										+ className, t);
					}
					break;
				}
				// Reported even when no sub-service class matched the component.
				if (hasResult) {
					sender.onEventSent(event);
				}
			}

			return;
		}

		final String action = event.getAction();
		if (TextUtils.isEmpty(action)) {
			if (sender != null) {
				Log.w(LOG_TAG,
						"Event not special define action or component. event: "
								+ event + ", Sender: "
								+ sender.getClass().getName());
			}
			return;
		}

		final Set<IMiDriveService> services = mEventMap.get(action);
		if (services == null) {
			return;
		}

		for (IMiDriveService service : services) {
			try {
				service.onReceiveEvent(sender, event);
			} catch (Exception t) {
				Log.e(LOG_TAG, "Exception in onReceiveEvent() on service:"
						+ String.valueOf(service.getClass()), t);
			}
		}

		if (hasResult) {
			sender.onEventSent(event);
		}
	}

	/**
	 * Empty actions are ignored, and an action already held keeps its first listener.
	 */
	public void registerActionListener(String action, IMiDriveService listener) {
		if (!TextUtils.isEmpty(action)) {
			final IMiDriveService oldService = mActionMap.get(action);
			if (oldService != null) {
				Log.w(LOG_TAG, "Service action is hold by service"
						+ String.valueOf(oldService.getClass()));
			} else {
				mActionMap.put(action, listener);
			}
		}
	}

	public void unregisterActionListener(String action) {
		mActionMap.remove(action);
	}

	/**
	 * Unknown or empty actions fall back to this service. A listener's exception is logged, and
	 * the stop check still follows unless TRY_STOP is false.
	 */
	private void dispatchAction(Intent action) {
		final String actionStr = action.getAction();
		final boolean tryStop = action.getBooleanExtra(EXTRA_TRY_STOP, true);

		IMiDriveService service = null;
		if (!TextUtils.isEmpty(actionStr)) {
			service = mActionMap.get(actionStr);
		}
		if (service == null) {
			service = MiDriveService.this;
		}

		if (service != null) {
			try {
				Log.v(LOG_TAG,
						"Receive Action: " + action + " to "
								+ service.getClass().getSimpleName());
				service.onReceiveAction(action);
			} catch (Exception t) {
				if (service != null) {
					Log.e(LOG_TAG,
							"Exception in onReceiveAction() on service:"
									+ service.getClass().getName(), t);
				}
			}
		}

		if (tryStop) {
			tryStop();
		}
	}

	@Override
	public void onReceiveAction(Intent action) {
		final String actionStr = action.getAction();
		if (TextUtils.equals(actionStr, ConnectivityManager.CONNECTIVITY_ACTION)) {
			final Intent event = new Intent(action);
			event.setAction(EVENT_NET_CHANGED);
			event.putExtra(EXTRA_ORG_ACTION, actionStr);
			event.setComponent(null);
			sendEvent(this, event);
		}

		if (TextUtils.equals(actionStr, Intent.ACTION_MEDIA_MOUNTED)
				|| TextUtils.equals(actionStr, Intent.ACTION_MEDIA_EJECT)) {
			final Intent event = new Intent(action);
			event.setAction(EVENT_MOUNTED_STATE_CHANGED);
			event.putExtra(EXTRA_ORG_ACTION, actionStr);
			event.setComponent(null);
			sendEvent(this, event);
		}

		if (TextUtils.equals(actionStr, EVENT_ACCOUNT_LOGOUT)
				|| TextUtils.equals(actionStr, EVENT_ACCOUNT_LOGINED)) {
			final Intent event = new Intent(action);
			event.setComponent(null);
			sendEvent(this, event);
		}
	}

	@Override
	public void onReceiveEvent(IMiDriveService sender, Intent event) {
		if (sender == this && TextUtils.equals(event.getAction(), EVENT_START)) {
			for (IMiDriveService subServ : mSubServices.values()) {
				subServ.onStart();
			}
		}
	}

	@Override
	public void onEventSent(Intent event) {
	}

}
