package com.melsaro.diagnostics.common.data.graph;

/**
 * Maps times onto a ring of trend slots.
 */
public interface ITrendManager {

    int getNumberOfPoints();

    /** @return the slot of time <code>t</code> (ms), or a negative number if it is outside the window */
    int getIndexForTime(long t);

    /** Told when a slot is recycled for a new interval. */
    interface ResetListener {
        void resetTrendAtIndex(int index, long currentTimestamp);
    }
}
