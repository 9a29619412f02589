package com.melsaro.diagnostics.common.data.graph;

/**
 * An aggregate tree node that keeps its records in time buckets.
 */
public interface IBucketedAggregateTreeNode extends IAggregateTreeNode {

    /** The context in which a bucketed record is summarized. */
    interface BucketedRecordContext extends INode.RecordContext {
    }
}
