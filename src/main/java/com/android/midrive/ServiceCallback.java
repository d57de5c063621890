/*
 * Forwards a ServiceManager readiness notice to a Callbackable along with a caller-chosen id and
 * arguments, reusing instances from a static free list capped at 20. Obtain pops a pooled instance
 * or allocates one, and onServiceReady calls the target and then recycles. All pool access is
 * guarded by sPoolSync.
 */
package com.android.midrive;

import com.android.midrive.service.ServiceManager;

public class ServiceCallback implements ServiceManager.Callback {
    private static final int MAX_POOL_SIZE = 20;
    private static ServiceCallback sPool = null;
    private static final Object sPoolSync = new Object();
    private static int sPoolSize = 0;
    private Object[] mArgs;
    private Callbackable mCallback;
    private int mId;
    private ServiceCallback next;

    public interface Callbackable {
        void onServiceReady(ServiceManager serviceManager, int id, Object... args);
    }

    public static ServiceCallback obtain(Callbackable callback, int id, Object... args) {
        synchronized (sPoolSync) {
            if (sPool != null) {
                ServiceCallback m = sPool;
                // Pops the head of the singly linked free list and unlinks it from the chain.
                sPool = sPool.next;
                m.next = null;
                sPoolSize--;
                m.mCallback = callback;
                m.mId = id;
                m.mArgs = args;
                return m;
            }
        }
        return new ServiceCallback(callback, id, args);
    }

    public void recycle() {
        clearForRecycle();
        synchronized (sPoolSync) {
            if (sPoolSize < MAX_POOL_SIZE) {
                this.next = sPool;
                sPool = this;
                sPoolSize++;
            }
        }
    }

    private ServiceCallback(Callbackable callback, int id, Object... args) {
        this.mCallback = callback;
        this.mId = id;
        this.mArgs = args;
    }

    @Override // com.android.midrive.service.ServiceManager.Callback
    public void onServiceReady(ServiceManager sm) {
        if (this.mCallback != null) {
            try {
                this.mCallback.onServiceReady(sm, this.mId, this.mArgs);
            } finally {
                recycle();
            }
        }
    }

    private void clearForRecycle() {
        // Dropping these references keeps pooled objects from holding callbacks or args alive.
        this.mCallback = null;
        this.mId = 0;
        this.mArgs = null;
    }
}
