/*
 * Keeps the transfer threads, with every public method synchronized on the container. Stopped
 * threads stay in the list until cancel, reset or size walks it and prunes them, so the list can
 * briefly hold finished threads. cancel returns how many live threads accepted the given ids, and
 * reset runs onReset on each live thread.
 */
package com.android.midrive.service.impl.trans;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

public class ThreadContainer {
    public LinkedList<AbsThread> mThreads = new LinkedList<AbsThread>();

    public synchronized void putAndStart(AbsThread t) {
        // Start and add happen under the same lock, so other container methods never see a started
        // thread that is not yet listed.
        t.start();
        mThreads.add(t);
    }

    public synchronized int cancel(Set<Integer> ids) {
        int size = 0;
        AbsThread t;
        Iterator<AbsThread> iterator = mThreads.iterator();
        while (iterator.hasNext()) {
            t = iterator.next();
            if (t.isStopped()) {
                iterator.remove();
            } else {
                if (t.cancelIfHas(ids)) {
                    size++;
                }
            }
        }
        return size;
    }

    public synchronized void reset() {
        AbsThread t;
        Iterator<AbsThread> iterator = mThreads.iterator();
        while (iterator.hasNext()) {
            t = iterator.next();
            if (t.isStopped()) {
                iterator.remove();
            } else {
                t.onReset();
            }
        }
    }

    /**
     * Stops every thread, interrupting the item it runs.
     */
    public synchronized void quitAll() {
        for (AbsThread t : mThreads) {
            t.quit(true);
        }
    }

    public synchronized int size() {
        removeNotAliveThread();
        return mThreads.size();
    }

    public synchronized void remove(AbsThread t) {
        mThreads.remove(t);
    }

    /**
     * Not synchronized itself; its only caller, size, already holds the lock.
     */
    private void removeNotAliveThread() {
        AbsThread t;
        Iterator<AbsThread> iterator = mThreads.iterator();
        while (iterator.hasNext()) {
            t = iterator.next();
            if (t.isStopped()) {
                iterator.remove();
            }
        }
    }
}
