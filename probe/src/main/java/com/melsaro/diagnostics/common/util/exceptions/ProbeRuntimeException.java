package com.melsaro.diagnostics.common.util.exceptions;

/**
 * The probe's base unchecked exception.
 */
public class ProbeRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ProbeRuntimeException(String message) {
        super(message);
    }

    public ProbeRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
