package com.melsaro.diagnostics.common.util.collections;

import java.util.HashMap;

/**
 * A hash map that starts small, for maps that usually hold only a few entries.
 */
public class LowmemHashMap extends HashMap {

    private static final long serialVersionUID = 1L;

    public LowmemHashMap() {
        super(4);
    }
}
