package com.melsaro.diagnostics.common.data.captureevents;

import com.melsaro.diagnostics.common.loader.IModuleObject;

/** Defines the interface for triggering a smoke test of qpt's capture functionality.
 * (i.e. run the capture process on top of the current app and verify
 * that a connection to the mediator can be made, the capture
 * calls the tag methods, and the events are sent correctly). 
 * Not all implementations will support every qpt platform.
 */
public interface ISmokeTestCapture extends IModuleObject {
    
    /**
     * Starts the smoke test for the given profile.
     */
    public void beginSmokeTest(String profile);
    
    /**
     * Returns true if a connection to the mediator was made.
     */
    public boolean waitForMediatorConnect();
}
