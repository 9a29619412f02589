package com.melsaro.diagnostics.common.modules.monitoring;

import com.melsaro.diagnostics.common.util.CurrentTimeMillisBridge;

import java.io.DataOutput;
import java.io.IOException;

/**
 * The rate per second of a counter, measured between two samples of the monitor's sampler.
 */
public class RateMetric implements ISamplingMetric {
    private final LongCounterMetric counter;
    private long lastCount;
    private long lastTime;
    private double rate;

    public RateMetric(LongCounterMetric counter) {
        this.counter = counter;
        lastCount = counter.longValue();
        lastTime = CurrentTimeMillisBridge.currentTimeMillis();
    }

    public String getName() {
        return counter.getName();
    }

    public String getType() {
        return counter.getType() + "/sec";
    }

    public String getDescription() {
        return "rate of: " + counter.getDescription();
    }

    public void sample() {
        sample(CurrentTimeMillisBridge.currentTimeMillis());
    }

    /** Takes a sample at the given time; a time not after the last sample only restarts the measure. */
    synchronized void sample(long now) {
        long count = counter.longValue();
        if (now > lastTime) {
            rate = (count - lastCount) * 1000.0 / (now - lastTime);
        }
        lastCount = count;
        lastTime = now;
    }

    public synchronized Number getValue() {
        return new Double(rate);
    }

    public synchronized void clear() {
        rate = 0;
        lastCount = counter.longValue();
        lastTime = CurrentTimeMillisBridge.currentTimeMillis();
    }

    public void print(DataOutput out) throws IOException {
        out.writeBytes(getValue() + " " + getName() + " " + getType() + "\n");
    }
}
