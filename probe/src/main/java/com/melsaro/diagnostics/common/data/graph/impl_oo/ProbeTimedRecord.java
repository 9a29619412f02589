package com.melsaro.diagnostics.common.data.graph.impl_oo;

import com.melsaro.diagnostics.common.data.graph.IAggregateTimedRecord;
import com.melsaro.diagnostics.common.data.graph.IAggregationContext;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;

/**
 * A trend point of a latency metric: the samples are times (ms), and the sum of their squares is kept too.
 */
public class ProbeTimedRecord extends AggregateMetricRecord implements IAggregateTimedRecord {
    private double sumOfSquares;

    public ProbeTimedRecord(long timestamp) {
        super(timestamp);
    }

    public void addSample(double value, IMetricContext context) {
        super.addSample(value, context);
        sumOfSquares += value * value;
    }

    /** Adds <code>count</code> times; the exception, timeout and CPU figures are not kept by a trend point. */
    public void aggregate(long totalTime, long count, int exceptionCount, int timeoutCount, int minTime,
                          int maxTime, double sumOfSquares, int cpuTime) {
        if (count > 0) {
            merge(count, totalTime, minTime, maxTime, (double) totalTime / count);
            this.sumOfSquares += sumOfSquares;
        }
    }

    public void aggregate(IRecord peer, IAggregationContext context) {
        super.aggregate(peer, context);
        if (peer instanceof ProbeTimedRecord) {
            sumOfSquares += ((ProbeTimedRecord) peer).sumOfSquares;
        } else if (peer instanceof AggregateTimedRecord) {
            AggregateTimedRecord t = (AggregateTimedRecord) peer;
            aggregate(t.totalTime, t.count, 0, 0, t.minTime, t.maxTime, t.sumOfSquares, 0);
        }
    }

    public void reset() {
        super.reset();
        sumOfSquares = 0;
    }

    public IRecord createEmptyRecordOfSameType() {
        return new ProbeTimedRecord(getTimestamp());
    }

    /** the fields of {@link AggregateMetricRecord}, then the sum of squares */
    public void write(IWritable.DataOut out) throws IOException {
        super.write(out);
        out.writeDouble(sumOfSquares);
    }
}
