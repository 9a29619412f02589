package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;

/**
 * A transaction (the root of a transaction's call trees in the profiler).
 */
public class TxnData implements INodeData {
    private final String name;

    public TxnData(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void write(IWritable.DataOut out) throws IOException {
        out.writeUTF(name);
    }

    public boolean equals(Object o) {
        return o instanceof TxnData && ((TxnData) o).name.equals(name);
    }

    public int hashCode() {
        return name.hashCode();
    }
}
