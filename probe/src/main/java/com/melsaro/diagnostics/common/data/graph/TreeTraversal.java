package com.melsaro.diagnostics.common.data.graph;

import com.melsaro.diagnostics.common.io.INodeData;

import java.util.Collection;
import java.util.Iterator;

/**
 * Depth-first walk of a tree, done by the constructor: <code>enterNode</code> on each node with the level of
 * its parent, then its children, then <code>exitNode</code>. A node for which <code>enterNode</code> returns
 * {@link ITreeTraverser#REMOVE_NODE} is removed from its parent; the walk stops when <code>exitNode</code>
 * returns true.
 */
public class TreeTraversal {
    private final ITreeTraverser traverser;
    private boolean stopped;

    public TreeTraversal(ITreeNode root, ITreeTraverser traverser) {
        this.traverser = traverser;
        visit(root, null);
    }

    /** Walks each of the roots in turn. */
    public TreeTraversal(Collection roots, ITreeTraverser traverser) {
        this.traverser = traverser;
        for (Iterator i = roots.iterator(); i.hasNext() && !stopped; ) {
            visit((ITreeNode) i.next(), null);
        }
    }

    /** @return true if the node is to be removed */
    private boolean visit(ITreeNode node, ITreeTraverser.Level parent) {
        ITreeTraverser.Level level = traverser.enterNode(node, parent);
        if (level == ITreeTraverser.REMOVE_NODE) {
            return true;
        }
        if (level == null) {
            level = new ITreeTraverser.Level();
        }
        for (Iterator i = node.getChildIterator(INodeData.class); i.hasNext() && !stopped; ) {
            if (visit((ITreeNode) i.next(), level)) {
                i.remove();
            }
        }
        stopped = stopped || traverser.exitNode(level);
        return false;
    }
}
