package com.melsaro.diagnostics.common.data.graph;

import com.melsaro.diagnostics.common.io.INodeData;

import java.io.Serializable;
import java.util.LinkedList;

/**
 * A node of the data graph: its identity ({@link INodeData}), its statistics ({@link IRecord}) and its
 * children. The online cache keeps a staleness counter in each node.
 */
public interface INode extends Serializable {

    INodeData getData();

    /** @return the record, or null for a node that only groups others */
    IRecord getRecord();

    boolean hasAnyData(RecordContext context);

    /** @return the number of stale checks since the node last got data */
    byte timeSinceLastData();

    void setTimeSinceLastData(byte checks);

    /** @return true if the node is to be dropped once its data was delivered and reset */
    boolean shouldDeleteAfterReset();

    void addChildNode(INode child);

    /** The context in which a record is asked for its data. */
    interface RecordContext {
        RecordContext Default = new RecordContext() {
        };
    }

    /** Told about every node that has a record and matches a query path. */
    interface RecordMatchListener {
        void recordMatched(INode node, IRecord record, LinkedList pathToNode);
    }

    /** Passes the nodes with records that match a whole path on to a {@link RecordMatchListener}. */
    class RecordMatcher extends FindNodesTraverser.IMatchListener.Default {
        private final RecordMatchListener listener;

        public RecordMatcher(RecordMatchListener listener) {
            this.listener = listener;
        }

        public void matched(INode node, FindNodesTraverser.DepthLevel level, LinkedList pathToNode) {
            if (node.getRecord() != null) {
                listener.recordMatched(node, node.getRecord(), pathToNode);
            }
        }
    }
}
