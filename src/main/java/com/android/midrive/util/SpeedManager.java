package com.android.midrive.util;

/**
 * Keeps the SpeedMonitor of each host, at most maxMonitors of them (the least recently used one
 * is dropped), and reads their average speeds.
 */
public class SpeedManager {

    private final ObjectCache<String, SpeedMonitor> mMonitors;

    public SpeedManager(int maxMonitors) {
        mMonitors = new ObjectCache<String, SpeedMonitor>(maxMonitors);
    }

    /**
     * The monitor of the host, made on first use.
     */
    public synchronized SpeedMonitor getMonitor(String host) {
        SpeedMonitor monitor = mMonitors.get(host);
        if (monitor == null) {
            monitor = new SpeedMonitor(host);
            mMonitors.put(host, monitor);
        }
        return monitor;
    }

    /**
     * The host's speed in bytes per second over the last seconds seconds; 0 for an unknown host.
     */
    public long getAverageSpeed(String host, int seconds) {
        SpeedMonitor monitor = mMonitors.get(host);
        return monitor == null ? 0 : monitor.getAverageSpeed(seconds);
    }
}
