package com.melsaro.diagnostics.common.data.graph;

/**
 * A latency aggregate: count, total, minimum and maximum time and the sum of squares.
 */
public interface IAggregateTimedRecord extends IAggregateRecord {

    void aggregate(long totalTime, long count, int exceptionCount, int timeoutCount, int minTime, int maxTime,
                   double sumOfSquares, int cpuTime);
}
