package com.melsaro.diagnostics.common.datastore;

import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.query.IQuery;
import com.melsaro.diagnostics.common.io.NodeDataFactory;

/**
 * Data a {@link com.melsaro.diagnostics.common.modules.query.QueryEngine} can run path queries against.
 */
public interface DataStore {

    /**
     * Reports every node with a record that matches the query's path.
     * @return the factory of the store's node data (may be null)
     */
    NodeDataFactory findNodes(IQuery query, INode.RecordMatchListener listener);

    boolean dataAccessible();

    /** Fails if the calling thread holds a lock of the store's data (a query would then dead-lock). */
    void assertThreadNotHoldingDataLocks();
}
