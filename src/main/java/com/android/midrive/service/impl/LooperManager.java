/*
 * Shares one HandlerThread looper per type string among many holder objects, counting holders
 * through weak references so that a type's looper is quit once its last holder is released or
 * garbage collected. holdLooper starts the thread on first use and records the holder twice: in
 * mHolders, which maps a type to its references, and in mHolderMap, which maps a reference back to
 * its type. unholdLooper, and collected references drained from mQueue, remove those entries and
 * quit the looper when a type's list empties. Both public methods are synchronized and drain the
 * queue first, so stale holders are purged on every call.
 */
package com.android.midrive.service.impl;

import android.os.HandlerThread;
import android.os.Looper;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class LooperManager {
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile LooperManager sInstance = null;
    /**
     * Every holder reference is registered with this queue, so a collected holder's reference
     * shows up here for cleanUp.
     */
    private final ReferenceQueue<Object> mQueue = new ReferenceQueue<>();
    private final HashMap<String, Looper> mLoopers = new HashMap<>();
    /**
     * Maps each weak reference back to its type so unhold can work from a reference alone;
     * WeakReference compares by identity, so lookups need the exact reference object.
     */
    private final HashMap<WeakReference<?>, String> mHolderMap = new HashMap<>();
    private final HashMap<String, ArrayList<WeakReference<?>>> mHolders =
            new HashMap<>();

    public static LooperManager getInstance() {
        if (sInstance == null) {
            synchronized (LooperManager.class) {
                if (sInstance == null) {
                    sInstance = new LooperManager();
                }
            }
        }
        return sInstance;
    }

    private LooperManager() {
    }

    /**
     * Releases every holder collected since the last call; runs inside the synchronized public
     * methods and in finalize.
     */
    private void cleanUp() {
        Reference<?> ref;
        while ((ref = mQueue.poll()) != null) {
            unhold(ref);
        }
    }

    /**
     * A reference no longer in mHolderMap is ignored, so handling the same reference twice is
     * harmless; removing the last reference of a type also drops and quits that type's looper.
     */
    private void unhold(Reference<?> ref) {
        final String type = mHolderMap.remove(ref);
        if (type == null) {
            return;
        }
        final ArrayList<WeakReference<?>> refs = mHolders.get(type);
        if (refs == null) {
            return;
        }
        refs.remove(ref);
        if (refs.isEmpty()) {
            mHolders.remove(type);
            final Looper looper = mLoopers.remove(type);
            closeLooper(looper);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        cleanUp();
        mHolders.clear();
        mHolderMap.clear();
        Collection<Looper> loopers = mLoopers.values();
        for (Looper looper : loopers) {
            closeLooper(looper);
        }
        mLoopers.clear();
        super.finalize();
    }

    /**
     * Each call adds a new weak reference even for a holder already counted, so holding twice
     * needs no extra release: unholdLooper drops every matching reference at once.
     */
    public synchronized Looper holdLooper(Object holder, String type) {
        cleanUp();
        if (holder == null) {
            throw new NullPointerException("Holder can't be null.");
        }
        Looper looper = mLoopers.get(type);
        if (looper == null) {
            looper = makeLooper(type);
            mLoopers.put(type, looper);
        }
        // The reference is weak, so holding a looper does not keep the holder alive; if the holder
        // is collected without unholdLooper, the next cleanUp releases it.
        final WeakReference<?> ref = new WeakReference<>(holder, mQueue);
        ArrayList<WeakReference<?>> refs = mHolders.get(type);
        if (refs == null) {
            refs = new ArrayList<>();
            mHolders.put(type, refs);
        }

        refs.add(ref);
        mHolderMap.put(ref, type);

        return looper;
    }

    /**
     * Removes every reference whose referent equals holder, compared with equals rather than
     * identity. The scan runs backwards because both refs.remove(i) and unhold(ref) shrink the
     * list; cleared references met on the way are dropped from the list only, and their mHolderMap
     * entries are cleaned when the queue yields them.
     */
    public synchronized void unholdLooper(Object holder, String type) {
        cleanUp();
        ArrayList<WeakReference<?>> refs = mHolders.get(type);
        if (refs != null) {
            for (int i = refs.size() - 1; i >= 0; i--) {
                WeakReference<?> ref = refs.get(i);
                Object obj = ref.get();
                if (obj == null) {
                    refs.remove(i);
                }
                if (obj != null && obj.equals(holder)) {
                    unhold(ref);
                }
            }
        }

        // Also quits the looper when the list was emptied only by cleared references above; for a
        // type never held, looper is null and closeLooper does nothing.
        if (refs == null || refs.isEmpty()) {
            mHolders.remove(type);
            final Looper looper = mLoopers.remove(type);
            closeLooper(looper);
        }
    }

    private Looper makeLooper(String type) {
        // Each type gets its own thread, named after the type.
        final HandlerThread thread = new HandlerThread("LooperThread:" + type);
        thread.start();
        // getLooper waits until the started thread has prepared its looper, so the caller gets a
        // live looper.
        return thread.getLooper();
    }

    private void closeLooper(Looper looper) {
        if (looper != null) {
            // quit ends the loop without processing the remaining queued messages, which lets the
            // HandlerThread finish.
            looper.quit();
        }
    }

}
