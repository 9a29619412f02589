package com.melsaro.diagnostics.common.modules.timemanager;

import java.util.HashMap;

/**
 * The clock of one time environment (0 = the target environment): holds the offsets, found by
 * an {@link IOpalTimeUpdater}, that turn a time of this environment into a time of another.
 */
public class OpalTime {
    private final int environment;
    private final HashMap offsets = new HashMap();

    public OpalTime(int environment) {
        this.environment = environment;
    }

    /** Records that time in targetEnvironment = time here + offsetMillis. */
    public synchronized void setOffset(int targetEnvironment, long offsetMillis) {
        offsets.put(new Integer(targetEnvironment), new Long(offsetMillis));
    }

    /**
     * @return the given time of this environment as a time of targetEnvironment; unchanged while
     * the two have not been synchronised
     */
    public synchronized long adjustTime(int targetEnvironment, long time) {
        Long offset = (Long) offsets.get(new Integer(targetEnvironment));
        if (targetEnvironment == environment || offset == null) {
            return time;
        }
        return time + offset.longValue();
    }

    public synchronized String toString() {
        return "OpalTime[environment=" + environment + ", offsets=" + offsets + "]";
    }
}
