package com.melsaro.diagnostics.common.data.graph;

/**
 * A metric record with one slot per trend interval (see {@link ITrendManager}).
 */
public interface IMetricTrendRecord extends IAggregateMetricRecord {

    void addSample(int trendFieldIndex, double value, IAggregateMetricRecord.IMetricContext context);

    void reset(int trendIndex);

    Summary createOrUpdateSummary(Summary summary, IBucketedAggregateTreeNode.BucketedRecordContext context);

    /** Clears a slot; <code>current</code> = it is the slot being filled. @return the samples it held */
    long clearTrendIndex(int index, boolean current);

    Trend createOrUpdateTrend(Trend trend, ITrendManager trendManager, Metric.Type type);

    int getPersistedFields();

    int getTrendedPersistedFields();

    double getPersistedFieldValue(int fieldIndex);

    double[] getPersistedTrend(int fieldIndex);

    short getPersistedRecordId();
}
