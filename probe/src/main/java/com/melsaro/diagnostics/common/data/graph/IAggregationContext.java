package com.melsaro.diagnostics.common.data.graph;

import com.melsaro.diagnostics.common.io.INodeData;

/**
 * The strategy used while building or aggregating trees: makes the nodes and records and names the
 * listeners told about each aggregated node.
 */
public interface IAggregationContext {

    IAggregateNode createNode(INodeData data, INode parent);

    IAggregateRecord createRecord(IAggregateNode node, INode parent);

    IAggregationListener[] getAggregationListeners();

    interface IAggregationListener {
        void preAggregation(IAggregationContext context, ITreeNode source, IAggregateTreeNode target);

        void postAggregation(IAggregationContext context, ITreeNode source, IAggregateTreeNode target);
    }
}
