package com.melsaro.diagnostics.common.metrics;

/**
 * The metric collector does not support the application server it runs in.
 */
public class UnsupportedServerException extends InitializationException {

    public UnsupportedServerException(String message) {
        super(message);
    }
}
