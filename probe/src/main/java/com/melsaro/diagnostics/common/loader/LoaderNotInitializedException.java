package com.melsaro.diagnostics.common.loader;

/**
 * Thrown when the module loader could not be created.
 */
public class LoaderNotInitializedException extends IllegalStateException {
    public LoaderNotInitializedException() {
        super("The module loader is not initialized");
    }
}
