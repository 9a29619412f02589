package com.melsaro.diagnostics.common.data.graph;

import java.io.Serializable;

/**
 * The summary of a metric record: count, last value, minimum, maximum and average.
 */
public class Summary implements Serializable {
    public long count;
    public double value;
    public double minimum;
    public double maximum;
    public double average;
}
