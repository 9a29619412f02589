package com.melsaro.diagnostics.common.modules.monitoring;

/**
 * Visitor of metrics; returns false to stop the visit.
 */
public interface IMetricProcedure {
    boolean apply(IMonitorMetric metric);
}
