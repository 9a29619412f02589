package com.melsaro.diagnostics.common.modules.monitoring;

/**
 * A component that registers metrics with the {@link IMonitor}.
 */
public interface IMetricProvider {
    String getMetricProviderName();
}
