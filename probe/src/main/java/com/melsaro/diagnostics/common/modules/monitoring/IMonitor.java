package com.melsaro.diagnostics.common.modules.monitoring;

/**
 * The registry of the probe's own metrics, grouped by the provider that registered them.
 */
public interface IMonitor {
    void addMetric(IMetricProvider provider, IMonitorMetric metric);

    void removeMetric(IMetricProvider provider, IMonitorMetric metric);

    void removeAllMetrics(IMetricProvider provider);

    /** Applies the procedure to every provider until it returns false; false if it stopped early. */
    boolean forEachProvider(IProviderProcedure procedure);

    /** Applies the procedure to every metric of the provider until it returns false; false if it stopped early. */
    boolean forEachMetric(IMetricProvider provider, IMetricProcedure procedure);

    /** Applies the procedure to every (provider, metric) pair until it returns false; false if it stopped early. */
    boolean forEachMetric(IProviderMetricPairProcedure procedure);
}
