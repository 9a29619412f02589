package com.melsaro.diagnostics.common.modules.monitoring;

import com.melsaro.diagnostics.common.loader.AbstractModule;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

public class MonitorModule extends AbstractModule {

    private final Monitor monitor;

    public Monitor getMonitor() {
        return monitor;
    }

    public void start() {
        // get properties
        PropertiesUtil properties = getModuleProperties();

        // start monitor
        monitor.start(properties);
    }

    public MonitorModule(Monitor monitor) {
        this.monitor = monitor;
    }
}
