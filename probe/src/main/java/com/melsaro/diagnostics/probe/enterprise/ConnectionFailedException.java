package com.melsaro.diagnostics.probe.enterprise;

/**
 * Connecting to a mediator failed; the connection is retried.
 */
public class ConnectionFailedException extends Exception {
    public ConnectionFailedException(String message) {
        super(message);
    }
}
