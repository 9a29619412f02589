package com.melsaro.appcritic.io;

import java.io.Serializable;

/**
 * The probe's state as the profiler shows it: how many events were dropped, and whether the
 * profiler runs in its trial (unlicensed) mode.
 */
public class ProbeStatus implements Serializable {
    private static final long serialVersionUID = 1L;

    public final long droppedEventCount;
    public final boolean trialMode;

    public ProbeStatus(long droppedEventCount, boolean trialMode) {
        this.droppedEventCount = droppedEventCount;
        this.trialMode = trialMode;
    }

    public String toString() {
        return "dropped events: " + droppedEventCount + (trialMode ? ", trial mode (unlicensed)" : ", licensed");
    }
}
