package com.melsaro.diagnostics.common.data.graph;

import com.melsaro.diagnostics.common.io.INodeData;

/**
 * One execution (instance) in a call tree.
 */
public interface IInstanceNode extends ITreeNode {

    /** @return the start time in ms */
    long getStartTime();

    void setArguments(String arguments);

    /** @return a new child instance with that data */
    ITreeNode createChildNode(INodeData data);

    /** Records the execution: its times (ms), the stack trace of an exception (or null) and its CPU time. */
    void instance(long startTime, long endTime, String stackTrace, boolean exception, boolean timedOut,
                  long cpuTime);
}
