/*
 * Keeps one lowest-priority HandlerThread for database work. startThread replaces a dead instance
 * with a new one, since a finished thread cannot be started again, and then starts it.
 */
package com.android.midrive.provider.file;

import android.os.HandlerThread;
import android.os.Process;

public class DBThread extends HandlerThread {

    private static DBThread sInstance;

    private DBThread() {
        super("MiFile DB Handle Thread", Process.THREAD_PRIORITY_LOWEST);
    }

    public static DBThread startThread() {
        if (sInstance == null || !sInstance.isAlive()) {
            sInstance = new DBThread();
        }

        if (!sInstance.isAlive()) {
            sInstance.start();
        }
        return sInstance;
    }

}
