package com.melsaro.diagnostics.common.modules.monitoring;

import com.melsaro.diagnostics.common.util.StateRunnable;

/**
 * A worker thread that writes all metrics of a {@link Monitor} every logging interval.
 */
public abstract class AbstractMetricLogger extends StateRunnable {
    protected Monitor monitor;
    protected long loggingInterval;

    protected AbstractMetricLogger(Monitor monitor, long loggingInterval) {
        super(true);
        this.monitor = monitor;
        this.loggingInterval = loggingInterval;
    }

    public void setLoggingInterval(long loggingInterval) {
        this.loggingInterval = loggingInterval;
    }

    public void setMonitor(Monitor monitor) {
        this.monitor = monitor;
    }

    /** Writes the current value of every metric. */
    protected abstract void logMetrics();

    public boolean implRun() {
        try {
            Thread.sleep(loggingInterval);
        } catch (InterruptedException ie) {
            return true;
        }
        logMetrics();
        return true;
    }
}
