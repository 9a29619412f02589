package com.melsaro.diagnostics.common.data.graph;

/**
 * A node whose record aggregates many samples or instances.
 */
public interface IAggregateNode extends INode {
}
