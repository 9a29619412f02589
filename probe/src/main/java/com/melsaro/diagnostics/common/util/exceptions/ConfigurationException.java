package com.melsaro.diagnostics.common.util.exceptions;

/**
 * A configuration value could not be read, checked or stored.
 */
public class ConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConfigurationException(String message) {
        super(message);
    }
}
