package com.melsaro.diagnostics.common.data.graph.query;

import java.io.Serializable;

/**
 * The result of a query.
 */
public interface IQueryResult extends Serializable {
}
