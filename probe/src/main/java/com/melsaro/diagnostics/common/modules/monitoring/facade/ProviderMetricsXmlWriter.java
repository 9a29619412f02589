package com.melsaro.diagnostics.common.modules.monitoring.facade;

import com.melsaro.diagnostics.common.modules.monitoring.IMetricProvider;
import com.melsaro.diagnostics.common.modules.monitoring.IProviderProcedure;
import com.melsaro.diagnostics.common.modules.monitoring.XmlMetricLogger;

/**
 * Writes the metrics of each provider as XML for the facade's /monitor/metrics page
 * (the same elements as the XML metric log).
 */
class ProviderMetricsXmlWriter implements IProviderProcedure {
    private final MonitorFacade facade;
    private final StringBuffer out;

    ProviderMetricsXmlWriter(MonitorFacade facade, StringBuffer out) {
        this.facade = facade;
        this.out = out;
    }

    public boolean apply(IMetricProvider provider) {
        XmlMetricLogger.appendProviderXml(out, facade.getMonitor(), provider);
        return true;
    }
}
