package com.melsaro.diagnostics.common.data.graph.impl_oo;

import com.melsaro.diagnostics.common.data.graph.IAggregateMetricRecord;
import com.melsaro.diagnostics.common.data.graph.IAggregateNode;
import com.melsaro.diagnostics.common.data.graph.IAggregateRecord;
import com.melsaro.diagnostics.common.data.graph.IAggregationContext;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.IProbeTrendPoint;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Aggregate of metric samples (count, last value, minimum, maximum, average) over a time range; also a
 * point of a {@link ProbeTrendRecord}.
 */
public class AggregateMetricRecord implements IAggregateMetricRecord, IProbeTrendPoint {
    private static final Set METRIC_TYPES = Collections.unmodifiableSet(new HashSet(Arrays.asList(
            new Metric[] {Metric.COUNT, Metric.VALUE, Metric.MINIMUM, Metric.MAXIMUM, Metric.AVERAGE})));

    protected final IAggregateNode node;
    private long timestamp;
    private int duration;
    private long count;
    private double sum;
    private double value;
    private double minimum;
    private double maximum;

    public AggregateMetricRecord(IAggregateNode node) {
        this.node = node;
        reset();
    }

    /** A trend point starting at <code>timestamp</code> (ms). */
    public AggregateMetricRecord(long timestamp) {
        this((IAggregateNode) null);
        this.timestamp = timestamp;
    }

    public void addSample(double value, IAggregateMetricRecord.IMetricContext context) {
        if (context != null) {
            widen(context.getAggregationTimestamp());
        }
        count++;
        sum += value;
        this.value = value;
        minimum = Math.min(minimum, value);
        maximum = Math.max(maximum, value);
    }

    /** Adds the peer's samples (if it is a metric record) and its time range. */
    public void aggregate(IRecord peer, IAggregationContext context) {
        if (!(peer instanceof IAggregateRecord)) {
            return;
        }
        IAggregateRecord r = (IAggregateRecord) peer;
        if (r.getTimestamp() != 0) {
            widen(r.getTimestamp());
            widen(r.getTimestamp() + r.getDuration());
        }
        if (peer instanceof IAggregateMetricRecord && r.getCount() > 0) {
            IAggregateMetricRecord m = (IAggregateMetricRecord) peer;
            merge(m.getCount(), m.getAverage() * m.getCount(), m.getMinimum(), m.getMaximum(), m.getValue());
        }
    }

    /** Adds <code>n</code> samples with that sum, minimum, maximum and last value. */
    void merge(long n, double total, double min, double max, double last) {
        count += n;
        sum += total;
        value = last;
        minimum = Math.min(minimum, min);
        maximum = Math.max(maximum, max);
    }

    /** Extends the time range to include <code>t</code> (ms). */
    void widen(long t) {
        if (timestamp == 0) {
            timestamp = t;
            duration = 0;
        } else if (t < timestamp) {
            duration += (int) (timestamp - t);
            timestamp = t;
        } else if (t - timestamp > duration) {
            duration = (int) (t - timestamp);
        }
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getDuration() {
        return duration;
    }

    public long getCount() {
        return count;
    }

    public double getValue() {
        return value;
    }

    public double getMinimum() {
        return count == 0 ? Double.NaN : minimum;
    }

    public double getMaximum() {
        return count == 0 ? Double.NaN : maximum;
    }

    public double getAverage() {
        return count == 0 ? Double.NaN : sum / count;
    }

    public boolean hasAnyData(INode.RecordContext context) {
        return count > 0;
    }

    public INode getNode() {
        return node;
    }

    public INodeData getData() {
        return node == null ? null : node.getData();
    }

    public void reset() {
        timestamp = 0;
        duration = 0;
        count = 0;
        sum = 0;
        value = Double.NaN;
        minimum = Double.POSITIVE_INFINITY;
        maximum = Double.NEGATIVE_INFINITY;
    }

    public Number getValueForMetric(Metric metric) {
        if (Metric.COUNT == metric) {
            return new Long(getCount());
        } else if (Metric.VALUE == metric) {
            return new Double(getValue());
        } else if (Metric.MINIMUM == metric) {
            return new Double(getMinimum());
        } else if (Metric.MAXIMUM == metric) {
            return new Double(getMaximum());
        } else if (Metric.AVERAGE == metric) {
            return new Double(getAverage());
        }
        return null;
    }

    public Set getMetricTypes() {
        return METRIC_TYPES;
    }

    public IRecord createEmptyRecordOfSameType() {
        return new AggregateMetricRecord(node);
    }

    /** timestamp, duration, count, value, minimum, maximum, average */
    public void write(IWritable.DataOut out) throws IOException {
        out.writeLong(timestamp);
        out.writeInt(duration);
        out.writeLong(getCount());
        out.writeDouble(getValue());
        out.writeDouble(getMinimum());
        out.writeDouble(getMaximum());
        out.writeDouble(getAverage());
    }
}
