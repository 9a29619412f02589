package com.melsaro.diagnostics.common.modules.monitoring;

import java.util.ArrayList;
import java.util.List;

/**
 * A counter whose value is the sum of other counters (for example the dropped events of all
 * threads). A counter taken out keeps its count in the sum.
 */
public class CompoundLongCounterMetric extends LongCounterMetric {
    private final List metrics = new ArrayList();

    public CompoundLongCounterMetric(String name, String type, String description) {
        super(name, type, description);
    }

    public void addMetric(LongCounterMetric metric) {
        synchronized (metrics) {
            metrics.add(metric);
        }
    }

    public void removeMetric(LongCounterMetric metric) {
        synchronized (metrics) {
            if (metrics.remove(metric)) {
                increment(metric.longValue());
            }
        }
    }

    public long longValue() {
        long sum = super.longValue();
        synchronized (metrics) {
            for (int i = 0; i < metrics.size(); i++) {
                sum += ((LongCounterMetric) metrics.get(i)).longValue();
            }
        }
        return sum;
    }

    public void clear() {
        synchronized (metrics) {
            super.clear();
            for (int i = 0; i < metrics.size(); i++) {
                ((LongCounterMetric) metrics.get(i)).clear();
            }
        }
    }
}
