package com.melsaro.diagnostics.common.data.graph.impl_oo;

import com.melsaro.diagnostics.common.data.graph.IAggregateNode;
import com.melsaro.diagnostics.common.data.graph.IAggregateRecord;
import com.melsaro.diagnostics.common.data.graph.IAggregateTimedRecord;
import com.melsaro.diagnostics.common.data.graph.IAggregationContext;
import com.melsaro.diagnostics.common.data.graph.INode;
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
 * Latency aggregate of executions (count, total, minimum and maximum time, sum of squares, exceptions,
 * timeouts, CPU time) over a time range.
 */
public class AggregateTimedRecord implements IAggregateTimedRecord {
    private static final Set METRIC_TYPES = Collections.unmodifiableSet(new HashSet(Arrays.asList(
            new Metric[] {Metric.COUNT, Metric.TOTAL_TIME, Metric.MINIMUM, Metric.MAXIMUM, Metric.AVERAGE})));

    private final IAggregateNode node;
    long timestamp;
    int duration;
    long count;
    long totalTime;
    long exceptionCount;
    long timeoutCount;
    int minTime;
    int maxTime;
    double sumOfSquares;
    long cpuTime;

    public AggregateTimedRecord(IAggregateNode node) {
        this.node = node;
        reset();
    }

    public void aggregate(long totalTime, long count, int exceptionCount, int timeoutCount, int minTime,
                          int maxTime, double sumOfSquares, int cpuTime) {
        if (count > 0) {
            this.count += count;
            this.totalTime += totalTime;
            this.exceptionCount += exceptionCount;
            this.timeoutCount += timeoutCount;
            this.minTime = Math.min(this.minTime, minTime);
            this.maxTime = Math.max(this.maxTime, maxTime);
            this.sumOfSquares += sumOfSquares;
            this.cpuTime += cpuTime;
        }
    }

    /** Adds a timed peer's executions and any peer's time range. */
    public void aggregate(IRecord peer, IAggregationContext context) {
        if (peer instanceof IAggregateRecord && ((IAggregateRecord) peer).getTimestamp() != 0) {
            IAggregateRecord r = (IAggregateRecord) peer;
            widen(r.getTimestamp());
            widen(r.getTimestamp() + r.getDuration());
        }
        if (peer instanceof AggregateTimedRecord) {
            AggregateTimedRecord t = (AggregateTimedRecord) peer;
            aggregate(t.totalTime, t.count, (int) t.exceptionCount, (int) t.timeoutCount, t.minTime, t.maxTime,
                      t.sumOfSquares, 0);
            cpuTime += t.cpuTime;
        }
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
        totalTime = 0;
        exceptionCount = 0;
        timeoutCount = 0;
        minTime = Integer.MAX_VALUE;
        maxTime = Integer.MIN_VALUE;
        sumOfSquares = 0;
        cpuTime = 0;
    }

    public Number getValueForMetric(Metric metric) {
        if (Metric.COUNT == metric) {
            return new Long(count);
        } else if (Metric.TOTAL_TIME == metric) {
            return new Long(totalTime);
        } else if (count == 0) {
            return null;
        } else if (Metric.MINIMUM == metric) {
            return new Integer(minTime);
        } else if (Metric.MAXIMUM == metric) {
            return new Integer(maxTime);
        } else if (Metric.AVERAGE == metric) {
            return new Double((double) totalTime / count);
        }
        return null;
    }

    public Set getMetricTypes() {
        return METRIC_TYPES;
    }

    public IRecord createEmptyRecordOfSameType() {
        return new AggregateTimedRecord(node);
    }

    /** timestamp, duration, count, total, exceptions, timeouts, minimum, maximum, sum of squares, CPU time */
    public void write(IWritable.DataOut out) throws IOException {
        out.writeLong(timestamp);
        out.writeInt(duration);
        out.writeLong(count);
        out.writeLong(totalTime);
        out.writeLong(exceptionCount);
        out.writeLong(timeoutCount);
        out.writeInt(count == 0 ? 0 : minTime);
        out.writeInt(count == 0 ? 0 : maxTime);
        out.writeDouble(sumOfSquares);
        out.writeLong(cpuTime);
    }
}
