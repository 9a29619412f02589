package com.melsaro.diagnostics.common.modules.monitoring;

/**
 * A metric whose value is computed when the monitor's sampler thread samples it.
 */
public interface ISamplingMetric extends IMonitorMetric {
    void sample();
}
