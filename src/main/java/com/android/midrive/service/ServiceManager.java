/*
 * Connects a process to a registry of named binder services and hands out typed interfaces for
 * them. The public constructor binds to MiDriveService. When the connection arrives,
 * onServiceConnected stores the registry, clears the binder cache, tells the connect callback,
 * runs the callbacks queued by callAfterReady and wakes threads in waitReady. getService looks a
 * binder up by interface class name, caches it until it dies, and wraps it with that interface's
 * Stub.asInterface. The package-private constructor skips binding and uses an in-process
 * ServiceManagerNative map, which is what addService and cleanAll act on.
 */
package com.android.midrive.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.util.Log;

import com.android.midrive.service.aidl.IServiceManager;
import com.android.midrive.util.JavaCalls;

import java.util.HashMap;
import java.util.LinkedList;

public class ServiceManager {
    private final Context mContext;
    /**
     * Binders keyed by interface class name; cleared on every connect and disconnect so a binder
     * from an earlier connection is not handed out.
     */
    private final HashMap<String, IBinder> mCache = new HashMap<>();
    /**
     * Callbacks waiting for a connection; they are added and drained under this instance's lock
     * and run in the order they were added.
     */
    private final LinkedList<Callback> mFunCallbacks = new LinkedList<>();
    /**
     * Null whenever no registry is connected; volatile because waitReady, release and
     * getIServiceManager read it without the lock.
     */
    private volatile IServiceManager mIServiceManager;
    private ServiceConnectCallback mConnectCallback;
    /**
     * True after the connection was lost or its binder was found dead, which tells callAfterReady
     * to bind again; it starts false, so the constructor's own bind is not repeated.
     */
    private boolean mDisconnected;

    public static final String ACTION_BIND_SERVICE = "bindServiceManager";
    private static final String LOG_TAG = "ServiceManager";

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(LOG_TAG, "ServiceManager disconnected");
            synchronized (ServiceManager.this) {
                mDisconnected = true;
                mIServiceManager = null;
            }
            mCache.clear();
            if (mConnectCallback != null) {
                mConnectCallback.onServiceDisconnected();
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(LOG_TAG, "ServiceManager connected");
            synchronized (ServiceManager.this) {
                mCache.clear();
                mIServiceManager = IServiceManager.Stub.asInterface(service);
                // The connect callback and the queued callbacks run on the thread delivering the
                // connection while the lock is held, so a callAfterReady on another thread waits
                // until the queue is empty.
                if (mConnectCallback != null) {
                    mConnectCallback.onServiceConnected();
                }
                while (!mFunCallbacks.isEmpty()) {
                    Callback callback = mFunCallbacks.removeFirst();
                    callback.onServiceReady(ServiceManager.this);
                }
            }
            // Wakes threads sleeping in waitReady so they need not wait out their 50 ms poll.
            synchronized (ServiceManager.this) {
                ServiceManager.this.notifyAll();
            }
        }
    };

    private IServiceManager getIServiceManager() {
        // Reads the volatile field once, so the object that is checked is the object that is
        // returned.
        IServiceManager serv = mIServiceManager;
        checkBindState(serv);
        return serv;
    }

    private void checkBindState(IServiceManager serv) {
        if (serv == null) {
            throw new IllegalStateException("ServiceManagerService not conneceted.");
        }
        IBinder binder = serv.asBinder();
        if (binder == null || !binder.isBinderAlive()) {
            throw new IllegalStateException("ServiceManager has dead. binder is " +
                    (binder == null ? "null" : "not alive"));
        }
    }

    IServiceManager getNative() {
        return getIServiceManager();
    }

    ServiceManager(Context context) {
        mContext = context;
        mConnectCallback = null;
        // In-process mode: no binding happens, and release will not unbind because the registry is
        // a ServiceManagerNative.
        mIServiceManager = new ServiceManagerNative();
    }

    public ServiceManager(Context context, ServiceConnectCallback callback) {
        mContext = context;
        mConnectCallback = callback;
        Intent intent = new Intent(context, MiDriveService.class);
        intent.setAction(ACTION_BIND_SERVICE);
        // Binding is asynchronous; mIServiceManager stays null until onServiceConnected runs.
        context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Blocks with no timeout until a registry is set, rechecking every 50 ms or when woken; it
     * does not check that the binder is alive.
     */
    public void waitReady() throws InterruptedException {
        try {
            IServiceManager serv = mIServiceManager;
            while (serv == null) {
                synchronized (this) {
                    wait(50L);
                }
                serv = mIServiceManager;
            }
        } catch (InterruptedException e) {
            Log.e(LOG_TAG, "Meet exception in waitReady.", e);
            throw e;
        }
    }

    /**
     * A registry whose binder has died is dropped and marked disconnected here, so the caller sees
     * null and rebinds.
     */
    private synchronized IServiceManager getValidServiceManager() {
        IServiceManager serv = mIServiceManager;
        if (serv != null) {
            IBinder binder = serv.asBinder();
            if (binder == null || !binder.isBinderAlive()) {
                mDisconnected = true;
                mIServiceManager = serv = null;
            }
        }
        return serv;
    }

    /**
     * A null callback is ignored. With a live connection the callback runs at once on the calling
     * thread; otherwise it is queued, and a rebind starts only if the connection had been lost.
     * The check and the queueing hold the lock onServiceConnected drains the queue under.
     */
    public void callAfterReady(Callback callback) {
        if (callback != null) {
            IServiceManager serv;
            synchronized (this) {
                serv = getValidServiceManager();
                if (serv == null) {
                    // Only the first call after a loss rebinds; the flag is reset, so later calls
                    // made while waiting just queue.
                    if (mDisconnected) {
                        Intent intent = new Intent(mContext, MiDriveService.class).setAction(
                                ACTION_BIND_SERVICE);
                        mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
                        mDisconnected = false;
                    }
                    mFunCallbacks.add(callback);
                }
            }
            if (serv != null) {
                // The binder can die between leaving the lock and this point, in which case this
                // throws IllegalStateException instead of running the callback.
                checkBindState(serv);
                callback.onServiceReady(this);
            }
        }
    }

    public synchronized void cancelCallback(Callback callback) {
        mFunCallbacks.remove(callback);
    }

    /**
     * The key is the binder's interface descriptor; for the interfaces here it equals the fully
     * qualified interface name that getServiceBinder looks up. Throws IllegalStateException when
     * not connected; a RemoteException is only logged.
     */
    void addService(IBinder service) {
        try {
            getIServiceManager().addService(service.getInterfaceDescriptor(), service);
        } catch (RemoteException e) {
            Log.e(LOG_TAG, "error in addService", e);
        }
    }

    void cleanAll() {
        IServiceManager servMgr = getIServiceManager();
        if (servMgr instanceof ServiceManagerNative) {
            ((ServiceManagerNative) servMgr).clearAll();
        } else {
            throw new UnsupportedOperationException("Only call this method in Service Porcess");
        }
    }

    /**
     * 获取服务
     *
     * @param <T>  接口类型
     * @param clasz 接口类的Class
     * @return 如果没有这个服务返回null，否则返回相应的的接口
     */
    public <T extends IInterface> T getService(Class<T> clasz) {
        if (clasz == null) {
            return null;
        }
        IBinder binder = getServiceBinder(clasz);
        if (binder != null) {
            // 利用asInterface获得并不是每次都重新创建一个新对象，而是必要时才会创建
            return (T) JavaCalls.callStaticMethod(clasz.getName() + "$Stub", "asInterface", binder);
        }
        return null;
    }

    private <T extends IInterface> IBinder getServiceBinder(Class<T> clazz) {
        IBinder binder = null;
        if (clazz != null) {
            try {
                String name = clazz.getName();
                binder = mCache.get(name);
                // A cached binder whose process has died is treated as missing and fetched again.
                if (binder != null && !binder.isBinderAlive()) {
                    binder = null;
                }
                if (binder == null) {
                    binder = getIServiceManager().getService(name);
                    // A null answer is stored too, but since null counts as a miss the next call
                    // asks the registry again. Not being connected throws IllegalStateException; a
                    // RemoteException leaves the result null.
                    mCache.put(name, binder);
                }
            } catch (RemoteException e) {
                Log.e(LOG_TAG, "error in getService", e);
            }
        }
        return binder;
    }

    public void release() {
        // Skips unbinding for the in-process registry, which never bound; otherwise it unbinds,
        // including while the connection is lost.
        if ((mIServiceManager == null) || (!(mIServiceManager instanceof ServiceManagerNative))) {
            mContext.unbindService(mServiceConnection);
        }
    }

    public interface ServiceConnectCallback {
        void onServiceConnected();

        void onServiceDisconnected();
    }

    public interface Callback {
        void onServiceReady(ServiceManager serviceManager);
    }

    /**
     * 这个类仅用于 servicemanager 的服务进程时使用
     */
    class ServiceManagerNative extends IServiceManager.Stub {

        /**
         * Registered binders keyed by interface descriptor, held in this process.
         */
        private final HashMap<String, IBinder> mServices = new HashMap<>();

        public ServiceManagerNative() {
        }

        public IBinder getService(String name) throws RemoteException {
            return mServices.get(name);
        }

        public void addService(String name, IBinder service) throws RemoteException {
            this.mServices.put(name, service);
        }

        public void removeService(String name) {
            mServices.remove(name);
        }

        public void clearAll() {
            mServices.clear();
        }

    }
}
