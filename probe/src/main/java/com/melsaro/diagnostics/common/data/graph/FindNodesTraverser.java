package com.melsaro.diagnostics.common.data.graph;

import java.util.LinkedList;

/**
 * Matches the nodes of a tree against a query path: the children of the root against element 0, their
 * children against element 1, and so on. Nodes that match the whole path are reported to the listener
 * (an empty path matches the root).
 */
public class FindNodesTraverser implements ITreeTraverser {
    private final LinkedList path;
    private final IMatchListener listener;

    public FindNodesTraverser(LinkedList path, IMatchListener listener) {
        this.path = path;
        this.listener = listener;
    }

    public ITreeTraverser.Level enterNode(ITreeNode node, ITreeTraverser.Level parent) {
        DepthLevel up = (DepthLevel) parent;
        DepthLevel level;
        if (up == null) {
            level = new DepthLevel(0, new LinkedList());
        } else if (up.pathToNode != null && up.depth < path.size()
                   && ((IQueryPathElement) path.get(up.depth)).matches(node)) {
            LinkedList pathToNode = new LinkedList(up.pathToNode);
            pathToNode.add(node);
            level = new DepthLevel(up.depth + 1, pathToNode);
        } else {
            level = new DepthLevel(up.depth + 1, null);
        }
        listener.enterNode(node, level);
        if (level.pathToNode != null && level.depth == path.size()) {
            listener.matched(node, level, level.pathToNode);
        }
        return level;
    }

    public boolean exitNode(ITreeTraverser.Level level) {
        return false;
    }

    /** The depth of a node and, if it matches the path so far, the matched nodes below the root. */
    public static class DepthLevel extends ITreeTraverser.Level {
        public final int depth;
        final LinkedList pathToNode;

        DepthLevel(int depth, LinkedList pathToNode) {
            this.depth = depth;
            this.pathToNode = pathToNode;
        }
    }

    /** Told about every entered node and about the nodes that match the whole path. */
    public interface IMatchListener {
        void enterNode(INode node, DepthLevel level);

        void matched(INode node, DepthLevel level, LinkedList pathToNode);

        /** A listener that does nothing. */
        class Default implements IMatchListener {
            public void enterNode(INode node, DepthLevel level) {
            }

            public void matched(INode node, DepthLevel level, LinkedList pathToNode) {
            }
        }
    }
}
