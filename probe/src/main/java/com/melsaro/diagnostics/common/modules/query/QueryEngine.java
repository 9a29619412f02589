package com.melsaro.diagnostics.common.modules.query;

import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.ITreeNode;
import com.melsaro.diagnostics.common.data.graph.impl_oo.WritableReader;
import com.melsaro.diagnostics.common.data.graph.query.IQuery;
import com.melsaro.diagnostics.common.data.graph.query.IQueryResult;
import com.melsaro.diagnostics.common.data.graph.query.QueryError;
import com.melsaro.diagnostics.common.data.graph.query.TreeNodeQueryResult;
import com.melsaro.diagnostics.common.datastore.DataStore;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.NodeDataFactory;
import com.melsaro.diagnostics.common.loader.AbstractModuleObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Runs queries against the data store (a module object) whose full name is the query's data set name. A
 * path query returns, for each node with a record matching the path, its path (node names joined by '/')
 * and its subtree as written by {@link WritableReader#write(IWritable.DataOut, ITreeNode, String)}.
 */
public class QueryEngine extends AbstractModuleObject {

    public QueryEngine() {
    }

    /** @return the data store named by the query, or null */
    protected DataStore getDataStore(IQuery query) {
        String name = query.getDataSetName();
        Object store = name == null ? null : getModuleLoader().getObjectByFullName(name);
        return store instanceof DataStore ? (DataStore) store : null;
    }

    public IQueryResult execute(IQuery query) {
        DataStore store = getDataStore(query);
        if (store == null) {
            return new QueryError("Unable to find data store for dataSetName: " + query.getDataSetName());
        }
        if (!store.dataAccessible()) {
            return new QueryError("Data store " + query.getDataSetName() + " is not accessible");
        }
        store.assertThreadNotHoldingDataLocks();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final IWritable.DataOut out = new IWritable.DataOut.Impl(new DataOutputStream(bytes), null);
        try {
            NodeDataFactory factory = store.findNodes(query, new INode.RecordMatchListener() {
                public void recordMatched(INode node, IRecord record, LinkedList pathToNode) {
                    StringBuffer path = new StringBuffer();
                    for (Iterator i = pathToNode.iterator(); i.hasNext(); ) {
                        path.append(path.length() == 0 ? "" : "/").append(((INode) i.next()).getData().getName());
                    }
                    try {
                        WritableReader.write(out, (ITreeNode) node, path.toString());
                    } catch (IOException e) {
                        throw new IllegalStateException(e.toString());
                    }
                }
            });
            return new TreeNodeQueryResult(bytes.toByteArray(), factory);
        } catch (RuntimeException e) {
            return new QueryError("Query failed: " + e);
        }
    }
}
