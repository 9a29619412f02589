package com.melsaro.diagnostics.common.util;

/**
 * The probe's wall clock, in milliseconds since the epoch. It follows System.currentTimeMillis()
 * unless a smoke test has stopped it at a set time (webserver.handlers.SmokeTimeControl).
 */
public final class CurrentTimeMillisBridge {
    private static volatile long stoppedAt = -1;

    private CurrentTimeMillisBridge() {
    }

    public static long currentTimeMillis() {
        long t = stoppedAt;
        return t >= 0 ? t : System.currentTimeMillis();
    }

    /** Stops the clock at the given time; a negative time lets it run again. */
    public static void setCurrentTimeMillis(long time) {
        stoppedAt = time;
    }
}
