package com.melsaro.diagnostics.common.data.graph.query;

/**
 * A query that failed, with the reason.
 */
public class QueryError implements IQueryResult {
    private final String message;

    public QueryError(String message) {
        this.message = message;
    }

    public String toString() {
        return "Query error: " + message;
    }
}
