package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;

/**
 * Data of the root node of an online cache.
 */
public class OnlineCacheData implements INodeData {
    private final String cacheName;

    public OnlineCacheData(String cacheName) {
        this.cacheName = cacheName;
    }

    public String getName() {
        return cacheName;
    }

    public void write(IWritable.DataOut out) throws IOException {
        out.writeUTF(cacheName);
    }

    public boolean equals(Object o) {
        return o instanceof OnlineCacheData && ((OnlineCacheData) o).cacheName.equals(cacheName);
    }

    public int hashCode() {
        return cacheName.hashCode();
    }
}
