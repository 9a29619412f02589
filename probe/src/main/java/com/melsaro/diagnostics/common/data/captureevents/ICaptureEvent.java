package com.melsaro.diagnostics.common.data.captureevents;

/**
 * A capture event decoded from its raw bytes; toString() shows its fields.
 */
public interface ICaptureEvent {
    byte getType();
}
