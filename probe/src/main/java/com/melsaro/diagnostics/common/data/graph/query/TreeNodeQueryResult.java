package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.io.NodeDataFactory;

/**
 * A result carrying trees serialized by
 * {@link com.melsaro.diagnostics.common.data.graph.impl_oo.WritableReader}.
 */
public class TreeNodeQueryResult implements IQueryResult {
    private final byte[] data;
    private final transient NodeDataFactory factory;

    public TreeNodeQueryResult(byte[] data, NodeDataFactory factory) {
        this.data = data;
        this.factory = factory;
    }

    public byte[] getData() {
        return data;
    }
}
