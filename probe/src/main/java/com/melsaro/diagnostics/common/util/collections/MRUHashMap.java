package com.melsaro.diagnostics.common.util.collections;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that keeps at most a given number of entries: when a new entry would exceed it, the least
 * recently used entry (the one longest without a <code>get</code> or <code>put</code>) is dropped.
 * An {@link IMRUMessage} is told of each dropped entry for as long as it returns true. Without a
 * maximum size the map is unbounded.
 */
public class MRUHashMap extends LinkedHashMap {

    private static final long serialVersionUID = 1L;

    /** Told of an entry that is dropped; return false to hear no more. */
    public interface IMRUMessage {
        boolean maxSizeReached(Object key, Object value);
    }

    private int maxSize;
    private transient IMRUMessage message;

    public MRUHashMap() {
        this(Integer.MAX_VALUE);
    }

    public MRUHashMap(int maxSize) {
        super(16, 0.75f, true);
        this.maxSize = maxSize;
    }

    /** Sets the maximum size, dropping the least recently used entries above it. */
    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
        while (size() > maxSize) {
            Map.Entry eldest = (Map.Entry) entrySet().iterator().next();
            remove(eldest.getKey());
            tell(eldest);
        }
    }

    public void setMessage(IMRUMessage message) {
        this.message = message;
    }

    protected boolean removeEldestEntry(Map.Entry eldest) {
        if (size() <= maxSize)
            return false;
        tell(eldest);
        return true;
    }

    private void tell(Map.Entry dropped) {
        if (message != null && !message.maxSizeReached(dropped.getKey(), dropped.getValue()))
            message = null;
    }
}
