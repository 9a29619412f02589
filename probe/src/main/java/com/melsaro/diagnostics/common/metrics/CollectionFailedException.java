package com.melsaro.diagnostics.common.metrics;

/**
 * A call to {@link IApplicationMetricCollector#collect(double[])} failed; the collector is dropped.
 */
public class CollectionFailedException extends CollectorException {

    public CollectionFailedException(String message) {
        super(message);
    }

    public CollectionFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
