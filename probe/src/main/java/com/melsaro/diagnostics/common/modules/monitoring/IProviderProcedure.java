package com.melsaro.diagnostics.common.modules.monitoring;

/**
 * Visitor of metric providers; returns false to stop the visit.
 */
public interface IProviderProcedure {
    boolean apply(IMetricProvider provider);
}
