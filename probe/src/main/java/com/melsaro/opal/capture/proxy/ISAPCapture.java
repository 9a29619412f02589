package com.melsaro.opal.capture.proxy;

/**
 * The SAP capture agent behind SAPCaptureProxy.
 */
public interface ISAPCapture {
    /** Returns the homogeneous transaction id to use for an RFC call. */
    String generateHomogeneousTID(String rfcName);
}
