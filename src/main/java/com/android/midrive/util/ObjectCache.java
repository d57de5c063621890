package com.android.midrive.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A thread-safe cache that holds at most maxSize entries and drops the least recently used one
 * when full.
 */
public class ObjectCache<K, V> {

    private final LinkedHashMap<K, V> mMap;

    public ObjectCache(final int maxSize) {
        // Access order, so the eldest entry is the least recently read or written.
        mMap = new LinkedHashMap<K, V>(16, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > maxSize;
            }
        };
    }

    public synchronized V get(K key) {
        return mMap.get(key);
    }

    public synchronized V put(K key, V value) {
        return mMap.put(key, value);
    }

    public synchronized V remove(K key) {
        return mMap.remove(key);
    }
}
