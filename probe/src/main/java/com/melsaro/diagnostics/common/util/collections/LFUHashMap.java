package com.melsaro.diagnostics.common.util.collections;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that keeps at most a given number of entries: when a new key would exceed it, the least
 * frequently used entry (fewest <code>get</code>s and <code>put</code>s; the oldest of equals) is
 * dropped.
 */
public class LFUHashMap extends LinkedHashMap {

    private static final long serialVersionUID = 1L;

    private final int maxSize;
    /** key -> int[1]: the uses of the key */
    private final Map uses = new HashMap();

    public LFUHashMap(int maxSize) {
        this.maxSize = maxSize;
    }

    public Object get(Object key) {
        int[] count = (int[]) uses.get(key);
        if (count != null)
            count[0]++;
        return super.get(key);
    }

    public Object put(Object key, Object value) {
        int[] count = (int[]) uses.get(key);
        if (count != null) {
            count[0]++;
        } else {
            if (size() >= maxSize)
                evict();
            uses.put(key, new int[] {1});
        }
        return super.put(key, value);
    }

    public Object remove(Object key) {
        uses.remove(key);
        return super.remove(key);
    }

    public void clear() {
        uses.clear();
        super.clear();
    }

    private void evict() {
        Object victim = null;
        int fewest = Integer.MAX_VALUE;
        for (Iterator i = keySet().iterator(); i.hasNext();) {
            Object key = i.next();
            int[] c = (int[]) uses.get(key);
            int count = c == null ? 0 : c[0];
            if (count < fewest) {
                fewest = count;
                victim = key;
            }
        }
        if (victim != null)
            remove(victim);
    }
}
