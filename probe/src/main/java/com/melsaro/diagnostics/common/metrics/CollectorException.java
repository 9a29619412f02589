package com.melsaro.diagnostics.common.metrics;

/**
 * Base exception of the metric collector framework.
 */
public class CollectorException extends Exception {

    public CollectorException(String message) {
        super(message);
    }

    public CollectorException(String message, Throwable cause) {
        super(message, cause);
    }
}
