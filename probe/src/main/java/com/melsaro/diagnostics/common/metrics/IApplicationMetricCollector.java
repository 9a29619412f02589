package com.melsaro.diagnostics.common.metrics;

import java.util.Properties;

/**
 * A metric collector plug-in, created reflectively through its public no-arg constructor.
 * <code>initialize</code> and <code>configChanged</code> return the subset of the requested metric names
 * the collector will deliver (in the order of the values of <code>collect</code>), or null when it is not
 * ready yet. <code>collect</code> fills one value per delivered metric (NaN = not sampled).
 */
public interface IApplicationMetricCollector {

    String[] initialize(Properties props, String[] metrics) throws InitializationException;

    String[] configChanged(Properties props, String[] metrics) throws InitializationException;

    void collect(double[] values) throws CollectionFailedException;

    void shutdown();
}
