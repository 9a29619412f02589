package com.melsaro.diagnostics.common.data.graph.impl_oo;

import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.ITreeNode;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Writes a tree depth first in the probe/server format. A node is: the class name of its data and the
 * data's fields, the class name of its record ("" if none) and the record's fields, the number of written
 * children and each of them. A visitor chooses the children to write and the ones to delete afterwards.
 */
public class WritableReader {
    private final ITreeNode root;
    private final ITreeDataVisitor visitor;

    public WritableReader(ITreeNode root, ITreeDataVisitor visitor) {
        this.root = root;
        this.visitor = visitor;
    }

    /** Writes the tree; the root itself is never deleted. */
    public void write(IWritable.DataOut out) throws IOException {
        writeNode(out, root);
        visitor.doneShouldDelete(root);
    }

    /** Writes <code>name</code> and then the whole tree. */
    public static void write(IWritable.DataOut out, ITreeNode root, String name) throws IOException {
        out.writeUTF(name);
        new WritableReader(root, new ITreeDataVisitor() {
            public boolean shouldWrite(INode node) {
                return true;
            }

            public boolean doneShouldDelete(INode node) {
                return false;
            }
        }).write(out);
    }

    private void writeNode(IWritable.DataOut out, ITreeNode node) throws IOException {
        INodeData data = node.getData();
        out.writeUTF(data.getClass().getName());
        data.write(out);
        IRecord record = node.getRecord();
        out.writeUTF(record == null ? "" : record.getClass().getName());
        if (record != null) {
            record.write(out);
        }
        List written = new ArrayList();
        for (Iterator i = node.getChildIterator(INodeData.class); i.hasNext(); ) {
            INode child = (INode) i.next();
            if (visitor.shouldWrite(child)) {
                written.add(child);
            }
        }
        out.writeInt(written.size());
        for (Iterator i = node.getChildIterator(INodeData.class); i.hasNext(); ) {
            ITreeNode child = (ITreeNode) i.next();
            if (written.contains(child)) {
                writeNode(out, child);
                if (visitor.doneShouldDelete(child)) {
                    i.remove();
                }
            }
        }
    }

    /** Chooses the nodes to write, and tells which to delete once written. */
    public interface ITreeDataVisitor {
        boolean shouldWrite(INode node);

        /** Called after a node and its subtree were written; true = remove the node. */
        boolean doneShouldDelete(INode node);
    }
}
