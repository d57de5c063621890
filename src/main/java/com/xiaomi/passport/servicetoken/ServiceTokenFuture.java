/*
 * Lets one thread wait for a token result that another thread sets. setServerData stores the
 * result, opens the latch and then calls the callback on the setting thread, while get blocks on
 * the latch.
 */
package com.xiaomi.passport.servicetoken;

import java.util.concurrent.CountDownLatch;

/**
 * A service token result that is filled in later, possibly on another thread.
 */
public class ServiceTokenFuture {

    /**
     * Told once the result is set.
     */
    public interface Callback {
        void onResult(ServiceTokenFuture future);
    }

    private final Callback mCallback;

    /**
     * One-shot: once the first setServerData has run, isDone stays true; a second call replaces
     * the result and calls the callback again.
     */
    private final CountDownLatch mDone = new CountDownLatch(1);

    private volatile ServiceTokenResult mResult;

    public ServiceTokenFuture(Callback callback) {
        mCallback = callback;
    }

    public void setServerData(ServiceTokenResult result) {
        // Written before countDown, so a thread released from await sees the result.
        mResult = result;
        mDone.countDown();
        if (mCallback != null) {
            mCallback.onResult(this);
        }
    }

    public boolean isDone() {
        return mDone.getCount() == 0;
    }

    /**
     * Blocks until the result is set. If the thread is interrupted while waiting, the interrupt
     * flag is set again and null is returned.
     */
    public ServiceTokenResult get() {
        try {
            mDone.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return mResult;
    }
}
