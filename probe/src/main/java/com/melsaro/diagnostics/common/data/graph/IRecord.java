package com.melsaro.diagnostics.common.data.graph;

import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.Serializable;
import java.util.Set;

/**
 * The statistics attached to a node.
 */
public interface IRecord extends IWritable, Serializable {

    boolean hasAnyData(INode.RecordContext context);

    INode getNode();

    INodeData getData();

    void reset();

    /** @return the value of one of {@link #getMetricTypes()}, or null */
    Number getValueForMetric(Metric metric);

    /** @return the {@link Metric}s this record reports */
    Set getMetricTypes();

    IRecord createEmptyRecordOfSameType();
}
