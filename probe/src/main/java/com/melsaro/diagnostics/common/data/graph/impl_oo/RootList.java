package com.melsaro.diagnostics.common.data.graph.impl_oo;

import com.melsaro.diagnostics.common.data.graph.ITreeNode;
import com.melsaro.diagnostics.common.io.INodeData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * The forest of aggregate call trees of one transaction, under a record-less root.
 */
public class RootList extends AggregateTreeNode {

    public RootList(INodeData rootData) {
        super(rootData, null);
    }

    /** @return the aggregate root with that data (an {@link AggregateTreeNode} with a timed record) */
    public ITreeNode createChildNode(INodeData data) {
        return createChildNode(data, null);
    }

    public Collection getRoots() {
        Collection roots = new ArrayList();
        for (Iterator i = getChildIterator(INodeData.class); i.hasNext(); ) {
            roots.add(i.next());
        }
        return roots;
    }
}
