package com.melsaro.diagnostics.common.data.graph.query;

import java.io.Serializable;
import java.util.LinkedList;

/**
 * A path query against a named data store.
 */
public interface IQuery extends Serializable {

    /** @return the path, a list of {@link com.melsaro.diagnostics.common.data.graph.IQueryPathElement} */
    LinkedList getPath();

    /** @return the full module-object name of the data store, e.g. <code>dispatcher/probeCache</code> */
    String getDataSetName();
}
