package com.melsaro.diagnostics.common.modules.monitoring;

import java.io.DataOutput;
import java.io.IOException;

/**
 * The average of the values set since the metric was created or cleared.
 */
public class LongSampleAverage implements IMonitorMetric {
    private final String name;
    private final String type;
    private final String description;
    private long sum;
    private long count;

    public LongSampleAverage(String name, String type, String description) {
        this.name = name;
        this.type = type;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    /** Adds one sample. */
    public synchronized void set(long sample) {
        sum += sample;
        count++;
    }

    public synchronized Number getValue() {
        return new Double(count == 0 ? 0.0 : (double) sum / count);
    }

    public synchronized void clear() {
        sum = 0;
        count = 0;
    }

    public void print(DataOutput out) throws IOException {
        out.writeBytes(getValue() + " " + getName() + " " + getType() + " (average)\n");
    }
}
