package com.melsaro.diagnostics.common.data.graph;

import java.io.Serializable;

/**
 * A trend series: one statistic per trend slot, oldest slot first.
 */
public class Trend implements Serializable {
    public final Metric.Type type;
    public final double[] points;

    public Trend(Metric.Type type, int numberOfPoints) {
        this.type = type;
        this.points = new double[numberOfPoints];
    }
}
