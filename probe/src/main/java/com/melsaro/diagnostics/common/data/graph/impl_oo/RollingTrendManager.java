package com.melsaro.diagnostics.common.data.graph.impl_oo;

import com.melsaro.diagnostics.common.data.graph.ITrendManager;

/**
 * A ring of N trend slots of a fixed interval rolling with the clock: time t belongs to interval
 * t / interval, kept in slot (t / interval) mod N. When a later interval starts, the slots of the intervals
 * it skipped over and its own are recycled, and the listener is told about each. Times older than the
 * last N intervals are outside the window.
 */
public class RollingTrendManager implements ITrendManager {
    private final int numberOfPoints;
    private final long interval;
    private final ResetListener listener;
    private long currentInterval = -1;

    public RollingTrendManager(int numberOfPoints, long interval, ResetListener listener) {
        this.numberOfPoints = numberOfPoints;
        this.interval = interval;
        this.listener = listener;
    }

    public int getNumberOfPoints() {
        return numberOfPoints;
    }

    public synchronized int getIndexForTime(long t) {
        if (t < 0) {
            return -1;
        }
        long n = t / interval;
        if (currentInterval < 0) {
            currentInterval = n;
        } else if (n > currentInterval) {
            long from = Math.max(currentInterval + 1, n - numberOfPoints + 1);
            for (long k = from; k <= n; k++) {
                listener.resetTrendAtIndex((int) (k % numberOfPoints), t);
            }
            currentInterval = n;
        } else if (n <= currentInterval - numberOfPoints) {
            return -1;
        }
        return (int) (n % numberOfPoints);
    }

    public String toString() {
        return "rolling trend of " + numberOfPoints + " x " + interval + " ms, current slot starts at "
               + (currentInterval * interval);
    }
}
