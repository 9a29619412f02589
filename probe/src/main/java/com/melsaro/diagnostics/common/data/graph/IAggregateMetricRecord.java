package com.melsaro.diagnostics.common.data.graph;

/**
 * An aggregate of double samples: count, minimum, maximum, average and the last value.
 */
public interface IAggregateMetricRecord extends IAggregateRecord {

    void addSample(double value, IMetricContext context);

    double getValue();

    double getMinimum();

    double getMaximum();

    double getAverage();

    /** Tells the time of the samples being added. */
    interface IMetricContext {
        long getAggregationTimestamp();
    }
}
