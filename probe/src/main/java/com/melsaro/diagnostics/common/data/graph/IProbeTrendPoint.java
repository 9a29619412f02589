package com.melsaro.diagnostics.common.data.graph;

/**
 * One time-aligned point of an online-cache trend record.
 */
public interface IProbeTrendPoint extends IAggregateRecord {
}
