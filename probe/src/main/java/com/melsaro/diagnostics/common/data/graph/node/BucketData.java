package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;

/**
 * A grouping node under the online-cache root (matched by the query path element "bucket").
 */
public class BucketData implements INodeData {
    private final String name;

    public BucketData(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void write(IWritable.DataOut out) throws IOException {
        out.writeUTF(name);
    }

    public boolean equals(Object o) {
        return o instanceof BucketData && ((BucketData) o).name.equals(name);
    }

    public int hashCode() {
        return name.hashCode();
    }
}
