package com.melsaro.opal.capture.api;

/**
 * Tells whether the probe is shutting down.
 */
public interface IShutdownState {
    boolean isProbeExiting();
}
