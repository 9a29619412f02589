package com.melsaro.diagnostics.common.util.collections;

import java.util.AbstractSet;
import java.util.Iterator;

/**
 * A set that keeps at most a given number of elements, dropping the least recently used one
 * (<code>add</code> and <code>contains</code> count as a use).
 */
public class MRUHashSet extends AbstractSet {

    private final MRUHashMap map;

    public MRUHashSet(int maxSize) {
        map = new MRUHashMap(maxSize);
    }

    public void setMaxSize(int maxSize) {
        map.setMaxSize(maxSize);
    }

    public boolean add(Object o) {
        return map.put(o, Boolean.TRUE) == null;
    }

    public boolean contains(Object o) {
        return map.get(o) != null;
    }

    public boolean remove(Object o) {
        return map.remove(o) != null;
    }

    public int size() {
        return map.size();
    }

    public Iterator iterator() {
        return map.keySet().iterator();
    }
}
