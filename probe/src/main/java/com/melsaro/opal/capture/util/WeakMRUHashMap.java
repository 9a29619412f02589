package com.melsaro.opal.capture.util;

import com.melsaro.diagnostics.common.util.collections.MRUHashMap;

import java.util.Map;

/**
 * A WeakHashMap which uses a bounded-size Most Recently Used scheme for its backing map.
 *
 */
public class WeakMRUHashMap extends WeakHashMap {

    /**
     * Every overload returns an MRUHashMap, which the casts in both constructors depend on.
     */
    protected Map createBackingMap() {

        return new MRUHashMap();
    }

    protected Map createBackingMap(int initialCapacity) {

        // The capacity and load factor are ignored; the bound comes from setMaxSize instead.
        return new MRUHashMap();
    }

    protected Map createBackingMap(int initialCapacity, float loadFactor) {

        return new MRUHashMap();
    }

    /**
     * Construct a WeakMRUHashMap with maximum number of the MRU elements
     * @param maxElementCount maximum number of the MRU elements to cache
     */
    public WeakMRUHashMap(int maxElementCount) {
        // The cast assumes getBackingMap returns the map built by createBackingMap.
        MRUHashMap map = (MRUHashMap) getBackingMap();
        map.setMaxSize(maxElementCount);
    }

    /**
     * Construct a WeakMRUHashMap with maximum number of the MRU elements
     * and a callback to call when an MRU is evicted.
     * @param maxElementCount maximum number of the MRU elements to cache
     * @param message a callback to call back when an element is purged
     */
    public WeakMRUHashMap(int maxElementCount, MRUHashMap.IMRUMessage message) {
        // Sets the maximum size before the eviction callback is attached.
        this(maxElementCount);
        MRUHashMap map = (MRUHashMap) getBackingMap();
        map.setMessage(message);
    }

}
