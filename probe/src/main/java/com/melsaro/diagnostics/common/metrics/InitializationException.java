package com.melsaro.diagnostics.common.metrics;

/**
 * A metric collector could not be (re)initialized.
 */
public class InitializationException extends CollectorException {

    public InitializationException(String message) {
        super(message);
    }

    public InitializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
