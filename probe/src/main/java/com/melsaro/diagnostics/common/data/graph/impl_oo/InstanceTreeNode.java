package com.melsaro.diagnostics.common.data.graph.impl_oo;

import com.melsaro.diagnostics.common.data.graph.IAggregationContext;
import com.melsaro.diagnostics.common.data.graph.IInstanceNode;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.ITreeNode;
import com.melsaro.diagnostics.common.io.INodeData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One execution in a call tree (the profiler's per-thread stack): its data, arguments, times and the
 * instances it called. Its record, made by {@link #instance}, holds the one execution.
 */
public class InstanceTreeNode implements IInstanceNode {
    private INodeData data;
    private List children;
    private String arguments;
    private String stackTrace;
    private long startTime;
    private AggregateTimedRecord record;
    private byte timeSinceLastData;

    public InstanceTreeNode(INodeData data) {
        this.data = data;
        this.children = new ArrayList();
    }

    /**
     * The same instance with new data: the copy shares the original's children and copies its arguments,
     * times and record; the original takes the new data too, so that whoever holds either sees it.
     */
    public InstanceTreeNode(InstanceTreeNode original, INodeData newData) {
        this.data = newData;
        this.children = original.children;
        this.arguments = original.arguments;
        this.stackTrace = original.stackTrace;
        this.startTime = original.startTime;
        this.record = original.record;
        original.data = newData;
    }

    public INodeData getData() {
        return data;
    }

    public IRecord getRecord() {
        return record;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setArguments(String arguments) {
        this.arguments = arguments;
    }

    public void instance(long startTime, long endTime, String stackTrace, boolean exception, boolean timedOut,
                         long cpuTime) {
        this.startTime = startTime;
        this.stackTrace = stackTrace;
        int time = (int) (endTime - startTime);
        record = new AggregateTimedRecord(null);
        record.aggregate(time, 1, exception || stackTrace != null ? 1 : 0, timedOut ? 1 : 0, time, time,
                         (double) time * time, (int) cpuTime);
        record.widen(startTime);
        record.widen(endTime);
    }

    public boolean hasAnyData(INode.RecordContext context) {
        return record != null && record.hasAnyData(context);
    }

    public byte timeSinceLastData() {
        return timeSinceLastData;
    }

    public void setTimeSinceLastData(byte checks) {
        timeSinceLastData = checks;
    }

    /** @return true: an instance is dropped once delivered */
    public boolean shouldDeleteAfterReset() {
        return true;
    }

    public void addChildNode(INode child) {
        children.add(child);
    }

    public ITreeNode createChildNode(INodeData childData) {
        InstanceTreeNode child = new InstanceTreeNode(childData);
        children.add(child);
        return child;
    }

    /** Every call makes a new child instance; the context is not used. */
    public ITreeNode createChildNode(INodeData childData, IAggregationContext context) {
        return createChildNode(childData);
    }

    public Iterator getChildIterator(Class dataClass) {
        return AggregateTreeNode.childIterator(children, null, dataClass);
    }
}
