/*
 * Runs short background jobs on one process-wide executor.
 */
package com.android.midrive.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One shared pool of background threads for short jobs started from the screens.
 */
public class CustomThreadPool {

    /**
     * Cached pool: threads are made as needed, idle ones reused, with no upper bound.
     */
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

    /**
     * Runs the work on a pool thread; returns at once.
     */
    public static void asyncWork(Runnable work) {
        sExecutor.execute(work);
    }
}
