package com.android.midrive.util;

import android.os.SystemClock;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Records the bytes moved for one host (one transfer) with the time of each record, so that the
 * rate over the last few seconds can be read.
 */
public class SpeedMonitor {

    private final String mHost;
    private final long mStartTime;
    /** {time, bytes} pairs, oldest first. */
    private final LinkedList<long[]> mRecords = new LinkedList<long[]>();

    SpeedMonitor(String host) {
        mHost = host;
        mStartTime = SystemClock.elapsedRealtime();
    }

    public String getHost() {
        return mHost;
    }

    /**
     * Records that bytes were moved just now.
     */
    public synchronized void record(long bytes) {
        mRecords.add(new long[] {SystemClock.elapsedRealtime(), bytes});
    }

    /**
     * Bytes per second over the last seconds seconds, or over the time since this monitor was
     * made when that is shorter (at least one second). Records older than the window are
     * dropped.
     */
    synchronized long getAverageSpeed(int seconds) {
        long now = SystemClock.elapsedRealtime();
        long window = seconds * 1000L;
        long total = 0;
        Iterator<long[]> iter = mRecords.iterator();
        while (iter.hasNext()) {
            long[] record = iter.next();
            if (now - record[0] > window) {
                iter.remove();
            } else {
                total += record[1];
            }
        }
        long span = Math.max(Math.min(window, now - mStartTime), 1000L);
        return total * 1000L / span;
    }
}
