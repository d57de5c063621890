/*
 * Throttles forced reloads of a cursor query so that they start at most once per delay window and
 * never overlap. onForceLoad queues a single start message on the handler, either at once or after
 * the rest of the window. The handler then calls _onForceLoad, which starts the real load only
 * while no load is running. The loading flag is shared between the handler thread and the
 * background load thread through synchronized accessors.
 */
package com.android.midrive.adapter;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class DelayedCursorLoader extends CursorLoader {

	/**
	 * Default throttle window in milliseconds.
	 */
	private static final int FORCE_LOAD_DELAY_DURATION = 1000;
	private int mDelayDuration = FORCE_LOAD_DELAY_DURATION;
	private long mLastLoadTime;
	
	private final static int MSG_START_LOAD = 1000;
	private boolean mLoadingFlag;

	/**
	 * Created without a Looper argument, so it is bound to the constructing thread's looper, and
	 * _onForceLoad runs on that thread.
	 */
	Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_START_LOAD:
				_onForceLoad();
				break;
			default:
				break;
			}
		}
		
	};

	public DelayedCursorLoader(Context context, Uri uri,
			String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {

		super(context.getApplicationContext(), uri, projection, selection, selectionArgs,
				sortOrder);

	}

	public void setDelayDuration(int duration) {
		// Negative values are ignored. Zero makes every request post immediately.
		if (duration >= 0)
			mDelayDuration = duration;
	}

	@Override
	protected Cursor onLoadInBackground() {
		// A failing query is logged and null is returned, and the finally block clears the flag so
		// that later requests are not blocked forever.
		Cursor cursor = null;
		try {
			cursor = super.onLoadInBackground();
		} catch (Exception e) {
			Log.e("DelayedCursorLoader", getContext().getPackageName(), e);
		} finally {
			setLoading(false);
		}
		return cursor;
	}

	@Override
	public void onCanceled(Cursor cursor) {
		super.onCanceled(cursor);
		// A load cancelled before it started never reaches onLoadInBackground.
		setLoading(false);
	}

	@Override
	protected void onForceLoad() {

		// While a start message is already queued, further requests merge into it.
		if (!mHandler.hasMessages(MSG_START_LOAD)) {
			long now = System.currentTimeMillis();
			long sinceLastLoad = now - mLastLoadTime;
			// Example: with a window of 1000 and the last start at t=0, a request at t=300 posts
			// the message 700 ms later, and a request at t=1200 posts it at once.
			if (sinceLastLoad >= mDelayDuration)
				mHandler.sendEmptyMessage(MSG_START_LOAD); // load
			else
				mHandler.sendEmptyMessageDelayed(MSG_START_LOAD, mDelayDuration
						- sinceLastLoad); // start delayed job
		}
	}

	private synchronized boolean isLoading() {
		return mLoadingFlag;
	}

	protected synchronized void setLoading(boolean b) {
		mLoadingFlag = b;
	}

	protected void _onForceLoad() {
		// While a load is running, further requests are skipped. The flag is cleared once the
		// background load returns, fails or is cancelled.
		if (!isLoading()) {
			setLoading(true);
			mLastLoadTime = System.currentTimeMillis();
			super.onForceLoad();
		}
	}

}
