package com.melsaro.diagnostics.common.data.graph;

/**
 * Visitor of a {@link TreeTraversal}.
 */
public interface ITreeTraverser {

    /** Returned by {@link #enterNode} to remove the node (its children are not visited). */
    Level REMOVE_NODE = new Level();

    /**
     * @param parent the level of the parent, null for the root
     * @return the level of this node, passed to its children and to {@link #exitNode}; null = a plain level
     */
    Level enterNode(ITreeNode node, Level parent);

    /** @return true to stop the traversal */
    boolean exitNode(Level level);

    /** What a traverser keeps about an entered node. */
    class Level {
    }
}
