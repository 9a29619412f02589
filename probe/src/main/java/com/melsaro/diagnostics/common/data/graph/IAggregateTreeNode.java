package com.melsaro.diagnostics.common.data.graph;

/**
 * An aggregate node with children.
 */
public interface IAggregateTreeNode extends IAggregateNode, ITreeNode {

    /**
     * Merges the records and children of a whole source tree into this node, calling the context's
     * listeners before and after each node.
     * @param context the aggregation context, or null for the default one
     */
    void aggregate(ITreeNode source, IAggregationContext context);
}
