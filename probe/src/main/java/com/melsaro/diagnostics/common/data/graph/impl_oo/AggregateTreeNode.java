package com.melsaro.diagnostics.common.data.graph.impl_oo;

import com.melsaro.diagnostics.common.data.graph.IAggregateNode;
import com.melsaro.diagnostics.common.data.graph.IAggregateRecord;
import com.melsaro.diagnostics.common.data.graph.IAggregateTreeNode;
import com.melsaro.diagnostics.common.data.graph.IAggregationContext;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.ITreeNode;
import com.melsaro.diagnostics.common.io.INodeData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The default aggregate tree node: children found by their {@link INodeData}, a record made by the
 * aggregation context (none if the node was made without a context).
 */
public class AggregateTreeNode implements IAggregateTreeNode {
    private static final IAggregationContext DEFAULT_CONTEXT = new DefaultAggregationContext();

    private final INodeData data;
    private IAggregateRecord record;
    private final List children = new ArrayList();
    private final Map childByData = new HashMap();
    private byte timeSinceLastData;

    /** @param context makes the node's record; null = a node without record */
    public AggregateTreeNode(INodeData data, IAggregationContext context) {
        this.data = data;
        this.record = context == null ? null : context.createRecord(this, null);
    }

    public INodeData getData() {
        return data;
    }

    public IRecord getRecord() {
        return record;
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

    /** @return true for a node without record left without children */
    public boolean shouldDeleteAfterReset() {
        return record == null && children.isEmpty();
    }

    public void addChildNode(INode child) {
        synchronized (children) {
            children.add(child);
            if (!childByData.containsKey(child.getData())) {
                childByData.put(child.getData(), child);
            }
        }
    }

    public ITreeNode createChildNode(INodeData childData, IAggregationContext context) {
        synchronized (children) {
            ITreeNode child = (ITreeNode) childByData.get(childData);
            if (child == null) {
                child = (ITreeNode) (context == null ? DEFAULT_CONTEXT : context).createNode(childData, this);
                addChildNode(child);
            }
            return child;
        }
    }

    public Iterator getChildIterator(Class dataClass) {
        return childIterator(children, childByData, dataClass);
    }

    /**
     * @return the children whose data is of that class, from a copy of the list; <code>remove()</code>
     * removes the last one returned from the list and from the index by data (if any)
     */
    static Iterator childIterator(final List children, final Map index, Class dataClass) {
        final List matching = new ArrayList();
        synchronized (children) {
            for (Iterator i = children.iterator(); i.hasNext(); ) {
                INode child = (INode) i.next();
                if (dataClass.isInstance(child.getData())) {
                    matching.add(child);
                }
            }
        }
        return new Iterator() {
            private final Iterator i = matching.iterator();
            private INode last;

            public boolean hasNext() {
                return i.hasNext();
            }

            public Object next() {
                last = (INode) i.next();
                return last;
            }

            public void remove() {
                synchronized (children) {
                    children.remove(last);
                    if (index != null && index.get(last.getData()) == last) {
                        index.remove(last.getData());
                    }
                }
            }
        };
    }

    public void aggregate(ITreeNode source, IAggregationContext context) {
        if (context == null) {
            context = DEFAULT_CONTEXT;
        }
        IAggregationContext.IAggregationListener[] listeners = context.getAggregationListeners();
        for (int i = 0; i < listeners.length; i++) {
            listeners[i].preAggregation(context, source, this);
        }
        if (source.getRecord() != null) {
            if (record == null) {
                record = context.createRecord(this, null);
            }
            record.aggregate(source.getRecord(), context);
        }
        for (Iterator i = source.getChildIterator(INodeData.class); i.hasNext(); ) {
            ITreeNode child = (ITreeNode) i.next();
            ((IAggregateTreeNode) createChildNode(child.getData(), context)).aggregate(child, context);
        }
        for (int i = 0; i < listeners.length; i++) {
            listeners[i].postAggregation(context, source, this);
        }
    }

    /**
     * Makes {@link AggregateTreeNode}s with an {@link AggregateTimedRecord}; no listeners. Subclasses choose
     * other records.
     */
    public static class DefaultAggregationContext implements IAggregationContext {
        private static final IAggregationListener[] NO_LISTENERS = new IAggregationListener[0];

        public DefaultAggregationContext() {
        }

        public IAggregateNode createNode(INodeData data, INode parent) {
            return new AggregateTreeNode(data, this);
        }

        public IAggregateRecord createRecord(IAggregateNode node, INode parent) {
            return new AggregateTimedRecord(node);
        }

        public IAggregationListener[] getAggregationListeners() {
            return NO_LISTENERS;
        }
    }
}
