/*
 * Base for metric collectors: initialize keeps the requested names that the subclass offers and
 * accepts, and collect fills values in that same order.
 */
package com.melsaro.diagnostics.capture.metrics;

import com.melsaro.diagnostics.common.metrics.CollectionFailedException;
import com.melsaro.diagnostics.common.metrics.IApplicationMetricCollector;
import com.melsaro.diagnostics.common.metrics.InitializationException;

import java.util.ArrayList;
import java.util.Properties;

public abstract class AbstractJVMCollector implements IApplicationMetricCollector {
    protected String[] metrics;

    public AbstractJVMCollector() {
    }

    public abstract String[] getAvailableMetrics();

    public String[] initialize(Properties props, String[] metrics) throws InitializationException {
        ArrayList list = new ArrayList();
        String[] allMetrics = getAvailableMetrics();

        for (int i = 0; i < metrics.length; i++) {
            // Lowercased and interned in place in the caller's array, so the reference comparison
            // below matches names that subclasses also intern.
            metrics[i] = metrics[i].toLowerCase().intern();

            for (int j = 0; j < allMetrics.length; j++) {
                // Order follows the request; a name asked for twice is kept twice, unknown names
                // are dropped, and an empty request leaves metrics empty.
                if (allMetrics[j] == metrics[i] && isMetricValid(allMetrics[j])) {
                    list.add(allMetrics[j]);
                }
            }
        }

        this.metrics = (String[]) list.toArray(new String[list.size()]);
        return this.metrics;
    }

    public String[] configChanged(Properties props, String[] metrics) throws InitializationException {
        return initialize(props, metrics);
    }

    public void shutdown() {
    }

    protected boolean isMetricValid(String metric) {
        return true;
    }

    public abstract void collect(double[] values) throws CollectionFailedException;
}
