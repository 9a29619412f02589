package com.melsaro.diagnostics.common.modules.monitoring;

import com.melsaro.diagnostics.common.logging.LoggerManager;

/**
 * Writes every metric to the log ("monitoring" category), one line per metric.
 */
public class MetricLogger extends AbstractMetricLogger {
    public MetricLogger(Monitor monitor, long loggingInterval) {
        super(monitor, loggingInterval);
    }

    protected void logMetrics() {
        monitor.forEachMetric(new IProviderMetricPairProcedure() {
            public boolean apply(IMetricProvider provider, IMonitorMetric metric) {
                LoggerManager.info("monitoring", provider.getMetricProviderName() + ": "
                        + metric.getValue() + " " + metric.getName() + " " + metric.getType());
                return true;
            }
        });
    }
}
