/*
 * Wraps one injected Monitor as a startable module: start passes the module's properties to
 * Monitor.start and stop calls Monitor.shutdown.
 */
package com.melsaro.diagnostics.common.modules.monitoring;

import com.melsaro.diagnostics.common.loader.AbstractModule;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import mercury.picocontainer.Startable;

public class MonitorModule extends AbstractModule implements Startable {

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

    public void stop() {
        try {
            monitor.shutdown();
        } catch (InterruptedException ie) {
            // Re-sets the interrupt flag so the calling thread still sees the interruption, since
            // the exception is not rethrown.
            Thread.currentThread().interrupt();
        }
    }

    public MonitorModule(Monitor monitor) {
        this.monitor = monitor;
    }
}
