/*
 * Application entry point. In attachBaseContext, before onCreate, it records itself as a static
 * singleton, initializes ContextUtils and works out whether it runs in the main process. onCreate
 * then calls MiDriveProvider.init and builds the ServiceManager at once only in the main process.
 * Other processes build it on the first getServiceManager call, with this object receiving connect
 * and disconnect callbacks, which only log.
 */
package com.android.midrive;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.raldemex.android.utils.ContextUtils;

import com.android.midrive.provider.MiDriveProvider;
import com.android.midrive.service.ServiceManager;
import com.android.midrive.service.ServiceManager.ServiceConnectCallback;

import java.util.List;

import miui.external.ApplicationDelegate;

public class MiDriveApplication extends ApplicationDelegate implements ServiceConnectCallback {

    private static final String LOG_TAG = "MiDriveApplication";

    /**
     * Set in attachBaseContext and never cleared in this class.
     */
    private static MiDriveApplication sInstance = null;

    /**
     * True only when this process's name equals the package name; set once in attachBaseContext.
     */
    private boolean mRunInUIProcess = false;

    private ServiceManager mServiceManager;

    /**
     * Throws if called before attachBaseContext has run.
     */
    public static MiDriveApplication getInstance() {
        if (sInstance == null) {
            throw new RuntimeException("Not support calling this, before create app or after terminate app.");
        }

        return sInstance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Set before the other setup steps, so code run from here on can use getInstance.
        sInstance = this;
        ContextUtils.init(this);
        // Runs here, before onCreate, so isUIProcess is already correct when onCreate checks it.
        checkRunningProcess();
    }

    @Override
    public void onCreate() {
        Log.v(LOG_TAG, "Application Created.");

        super.onCreate();

        // init mi drive provider
        MiDriveProvider.init(sInstance, MiDriveProvider.class);

        // Only the UI process connects at startup, with no callback; other processes connect
        // lazily through getServiceManager with this as callback.
        if (isUIProcess()) {
            mServiceManager = new ServiceManager(this, null);
        }
    }

    protected boolean isUIProcess() {
        return mRunInUIProcess;
    }

    public ServiceManager getServiceManager() {
        // The main process already has the field filled by onCreate, so this creates one only in
        // other processes, or before onCreate has run.
        if (mServiceManager == null) {
            mServiceManager = new ServiceManager(this, this);
        }
        return mServiceManager;
    }

    /**
     * Outside the UI process this returns null until getServiceManager has been called; otherwise
     * it blocks until the service is ready.
     */
    public ServiceManager getSyncServiceManager() throws InterruptedException {
        if (mServiceManager != null) {
            mServiceManager.waitReady();
        }
        return mServiceManager;
    }

    @Override
    public void onServiceConnected() {
        Log.d(LOG_TAG, "MiDrive Service connected");
    }

    @Override
    public void onServiceDisconnected() {
        Log.d(LOG_TAG, "MiDrive Service disconnected");
    }

    /**
     * The main process is named after the package, while extra processes use "package:name"; the
     * flag stays false if no entry matches this pid.
     */
    private void checkRunningProcess() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> list = am.getRunningAppProcesses();
        RunningAppProcessInfo info = null;

        int pid = android.os.Process.myPid();

        for (RunningAppProcessInfo process : list) {
            if (process.pid == pid) {
                info = process;
                break;
            }
        }

        if (info != null) {
            // TextUtils.equals accepts nulls; a process named after the package with a ":sync"
            // suffix does not match and counts as non-UI.
            mRunInUIProcess = TextUtils.equals(info.processName, getPackageName());
            Log.v(LOG_TAG, "Process: " + info.processName + " started");
        }
    }

}
