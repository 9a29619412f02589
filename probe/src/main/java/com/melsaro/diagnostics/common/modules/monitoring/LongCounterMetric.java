package com.melsaro.diagnostics.common.modules.monitoring;

import java.io.DataOutput;
import java.io.IOException;

/**
 * A counter metric: a long that is incremented or set by the code it measures.
 */
public class LongCounterMetric implements IMonitorMetric {
    private final String name;
    private final String type;
    private final String description;
    private long value;

    public LongCounterMetric(String name, String type, String description) {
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

    public synchronized void increment() {
        value++;
    }

    public synchronized void increment(long amount) {
        value += amount;
    }

    public synchronized void set(long newValue) {
        value = newValue;
    }

    public synchronized long longValue() {
        return value;
    }

    public Number getValue() {
        return new Long(longValue());
    }

    public synchronized void clear() {
        value = 0;
    }

    public void print(DataOutput out) throws IOException {
        out.writeBytes(getValue() + " " + getName() + " " + getType() + "\n");
    }
}
