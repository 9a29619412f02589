package com.melsaro.diagnostics.common.data.graph;

/**
 * A record that absorbs peer records and knows its time range and count.
 */
public interface IAggregateRecord extends IRecord {

    void aggregate(IRecord peer, IAggregationContext context);

    /** @return the start of the time range (ms), 0 if none */
    long getTimestamp();

    /** @return the length of the time range (ms) */
    int getDuration();

    long getCount();
}
