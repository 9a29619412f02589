/*
 * Holds probe health counters and trim levels in volatile public fields, with one shared INSTANCE
 * that the static setters write to. The flag bit with value 2 tracks whether latencyTrim is above
 * minimumLatencyTrim, and both trim setters recompute it. copy() takes a shallow snapshot through
 * clone(). equals compares every counter, the flags and both strings.
 */
package com.melsaro.opal.capture.util;

public class HealthStatistics implements Cloneable {
    public volatile int depthTrim;
    public volatile int latencyTrim;
    public volatile int minimumLatencyTrim;
    public volatile int totalLoad = 0;
    public volatile int health;
    public volatile String instrumentation;
    /**
     * Kept non-null, because setRunID maps null to an empty string and equals calls runID.equals
     * without a null check.
     */
    private volatile String runID = "";
    public volatile int numberOfInstrumentationLocations;
    public volatile long loadRunnerTxnSinceLaunch = 0;
    public volatile long topazTxnSinceLaunch = 0;
    private volatile int flags = 0;

    public static final HealthStatistics INSTANCE = new HealthStatistics();

    public boolean equals(Object other) {
        HealthStatistics hc = (HealthStatistics) other;
        return hc.depthTrim == depthTrim &&
                hc.latencyTrim == latencyTrim &&
                hc.health == health &&
                hc.totalLoad == totalLoad &&
                hc.numberOfInstrumentationLocations == numberOfInstrumentationLocations &&
                hc.loadRunnerTxnSinceLaunch == loadRunnerTxnSinceLaunch &&
                hc.topazTxnSinceLaunch == topazTxnSinceLaunch &&
                hc.minimumLatencyTrim == minimumLatencyTrim &&
                hc.flags == flags &&
                (hc.instrumentation == null ? instrumentation == null : hc.instrumentation.equals(instrumentation)) && hc.runID.equals(runID);
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Synchronized on the receiver, so when called on INSTANCE it cannot interleave with setFlag
     * or unsetFlag called on INSTANCE. Plain field writes from the other setters take no lock.
     */
    public synchronized HealthStatistics copy() {
        try {
            return (HealthStatistics) clone();
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex.toString());
        }
    }

    public String toString() {
        return "HealthStatistics{" +
                "depthTrim=" + depthTrim +
                ", latencyTrim=" + latencyTrim +
                ", total load=" + totalLoad +
                ", health=" + health +
                "}";
    }

    /**
     * Null and empty names are ignored, and others are appended after a comma separator. Adding
     * "a" and then "b" yields "a, b".
     */
    public void addInstrumentation(String inst) {
        if (inst == null || inst.length() == 0) return;
        if (instrumentation == null) {
            instrumentation = inst;
        } else {
            instrumentation = instrumentation + ", " + inst;
        }
    }

    public void setRunID(String id) {
        if (id == null) {
            runID = "";
        } else {
            runID = id;
        }
    }

    public String getRunID() {
        return runID;
    }

    /**
     * Changes INSTANCE.flags whatever the receiver is, while locking the receiver's own monitor.
     */
    public synchronized void setFlag(int flag) {
        INSTANCE.flags = INSTANCE.flags | flag;
    }

    public synchronized void unsetFlag(int flag) {
        INSTANCE.flags = INSTANCE.flags & (~flag);
    }

    public int getFlags() {
        return flags;
    }

    public static void setDepthTrim(int plannedDepthTrim) {
        INSTANCE.depthTrim = plannedDepthTrim;
    }

    public static void setLatencyTrim(int plannedLatencyTrim) {
        INSTANCE.latencyTrim = plannedLatencyTrim;
        // With latencyTrim 5 and minimum 3, the bit with value 2 is set, so flags 0 becomes 2.
        // Lowering latencyTrim to 3 clears it again through flags & ~2.
        if (INSTANCE.latencyTrim > INSTANCE.minimumLatencyTrim) {
            INSTANCE.setFlag(2);
        } else {
            INSTANCE.unsetFlag(2);
        }
    }

    public static void setMinimumLatencyTrim(int newMinimumLatencyTrim) {
        INSTANCE.minimumLatencyTrim = newMinimumLatencyTrim;
        if (INSTANCE.latencyTrim > INSTANCE.minimumLatencyTrim) {
            INSTANCE.setFlag(2);
        } else {
            INSTANCE.unsetFlag(2);
        }
    }
}
