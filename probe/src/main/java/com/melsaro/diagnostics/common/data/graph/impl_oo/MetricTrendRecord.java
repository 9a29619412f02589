package com.melsaro.diagnostics.common.data.graph.impl_oo;

import com.melsaro.diagnostics.common.data.graph.IAggregateMetricRecord;
import com.melsaro.diagnostics.common.data.graph.IAggregateNode;
import com.melsaro.diagnostics.common.data.graph.IBucketedAggregateTreeNode;
import com.melsaro.diagnostics.common.data.graph.IMetricTrendRecord;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.ITrendManager;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.Summary;
import com.melsaro.diagnostics.common.data.graph.Trend;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;

/**
 * The profiler's metric record: the totals since the last reset plus a ring of trend slots (count,
 * average, minimum, maximum per slot). Persisted fields: 0 count, 1 average, 2 minimum, 3 maximum (these
 * four trended), 4 last value.
 */
public class MetricTrendRecord extends AggregateMetricRecord implements IMetricTrendRecord {
    private static final short PERSISTED_RECORD_ID = 1;

    private final long[] counts;
    private final double[] sums;
    private final double[] minimums;
    private final double[] maximums;
    private int currentIndex;

    public MetricTrendRecord(int numberOfPoints, IAggregateNode node) {
        super(node);
        counts = new long[numberOfPoints];
        sums = new double[numberOfPoints];
        minimums = new double[numberOfPoints];
        maximums = new double[numberOfPoints];
        for (int i = 0; i < numberOfPoints; i++) {
            reset(i);
        }
    }

    public void addSample(int index, double value, IAggregateMetricRecord.IMetricContext context) {
        addSample(value, context);
        currentIndex = index;
        counts[index]++;
        sums[index] += value;
        minimums[index] = Math.min(minimums[index], value);
        maximums[index] = Math.max(maximums[index], value);
    }

    public void reset(int index) {
        counts[index] = 0;
        sums[index] = 0;
        minimums[index] = Double.POSITIVE_INFINITY;
        maximums[index] = Double.NEGATIVE_INFINITY;
    }

    public void reset() {
        super.reset();
        for (int i = 0; counts != null && i < counts.length; i++) { // counts is null during super()
            reset(i);
        }
    }

    public long clearTrendIndex(int index, boolean current) {
        long cleared = counts[index];
        reset(index);
        if (current) {
            currentIndex = index;
        }
        return cleared;
    }

    public Summary createOrUpdateSummary(Summary summary,
                                         IBucketedAggregateTreeNode.BucketedRecordContext context) {
        if (summary == null) {
            summary = new Summary();
        }
        summary.count = getCount();
        summary.value = getValue();
        summary.minimum = getMinimum();
        summary.maximum = getMaximum();
        summary.average = getAverage();
        return summary;
    }

    /** @return the slots' statistic of that type, oldest slot first (the current slot last) */
    public Trend createOrUpdateTrend(Trend trend, ITrendManager trendManager, Metric.Type type) {
        if (trend == null || trend.points.length != counts.length) {
            trend = new Trend(type, counts.length);
        }
        int field = Metric.Type.COUNT == type ? 0 : Metric.Type.MINIMUM == type ? 2
                    : Metric.Type.MAXIMUM == type ? 3 : 1;
        double[] slots = getPersistedTrend(field);
        for (int k = 0; k < slots.length; k++) {
            trend.points[k] = slots[(currentIndex + 1 + k) % slots.length];
        }
        return trend;
    }

    public int getPersistedFields() {
        return 5;
    }

    public int getTrendedPersistedFields() {
        return 4;
    }

    public double getPersistedFieldValue(int field) {
        switch (field) {
            case 0: return getCount();
            case 1: return getAverage();
            case 2: return getMinimum();
            case 3: return getMaximum();
            case 4: return getValue();
            default: throw new IllegalArgumentException("No persisted field " + field);
        }
    }

    /** @return the field per slot, by slot index (NaN for an empty slot, but for the count) */
    public double[] getPersistedTrend(int field) {
        double[] trend = new double[counts.length];
        for (int i = 0; i < counts.length; i++) {
            if (field == 0) {
                trend[i] = counts[i];
            } else if (counts[i] == 0) {
                trend[i] = Double.NaN;
            } else if (field == 1) {
                trend[i] = sums[i] / counts[i];
            } else if (field == 2) {
                trend[i] = minimums[i];
            } else if (field == 3) {
                trend[i] = maximums[i];
            } else {
                throw new IllegalArgumentException("No trended field " + field);
            }
        }
        return trend;
    }

    public short getPersistedRecordId() {
        return PERSISTED_RECORD_ID;
    }

    public IRecord createEmptyRecordOfSameType() {
        return new MetricTrendRecord(counts.length, node);
    }

    /** the totals, the number of slots, then per slot its count, average, minimum and maximum */
    public void write(IWritable.DataOut out) throws IOException {
        super.write(out);
        out.writeInt(counts.length);
        for (int f = 0; f < getTrendedPersistedFields(); f++) {
            double[] trend = getPersistedTrend(f);
            for (int i = 0; i < trend.length; i++) {
                out.writeDouble(trend[i]);
            }
        }
    }
}
