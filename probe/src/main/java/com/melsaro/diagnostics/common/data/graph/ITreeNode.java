package com.melsaro.diagnostics.common.data.graph;

import com.melsaro.diagnostics.common.io.INodeData;

import java.util.Iterator;

/**
 * A node whose children are keyed by their {@link INodeData}.
 */
public interface ITreeNode extends INode {

    /** Finds the child with that data, or creates it through the context. */
    ITreeNode createChildNode(INodeData data, IAggregationContext context);

    /**
     * @return the children whose data is an instance of <code>dataClass</code>; <code>remove()</code>
     * removes the child from this node
     */
    Iterator getChildIterator(Class dataClass);
}
