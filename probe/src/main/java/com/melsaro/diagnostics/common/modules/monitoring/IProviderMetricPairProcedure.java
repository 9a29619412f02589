package com.melsaro.diagnostics.common.modules.monitoring;

/**
 * Visitor of (provider, metric) pairs; returns false to stop the visit.
 */
public interface IProviderMetricPairProcedure {
    boolean apply(IMetricProvider provider, IMonitorMetric metric);
}
