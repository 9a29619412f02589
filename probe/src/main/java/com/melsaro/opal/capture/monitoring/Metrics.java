/*
 * Gives the probe one static entry point for adding and removing monitor metrics, which is active
 * only when a MonitorModule is loaded. The single private instance is built during class
 * initialization: it waits for JavaProbe, looks up the module and the Monitor component, and
 * starts the module. The static methods forward to that Monitor or do nothing.
 */
package com.melsaro.opal.capture.monitoring;

import com.melsaro.diagnostics.common.loader.SynchronizedPicoContainer;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.modules.monitoring.IMetricProvider;
import com.melsaro.diagnostics.common.modules.monitoring.IMonitorMetric;
import com.melsaro.diagnostics.common.modules.monitoring.Monitor;
import com.melsaro.diagnostics.common.modules.monitoring.MonitorModule;
import com.melsaro.opal.capture.JavaProbe;
import com.melsaro.opal.capture.api.ILoggerDefines;

@SuppressWarnings("unchecked")
public class Metrics implements ILoggerDefines
{
    // only uses single Metric
    private final static Metrics singleMetric = new Metrics();

    /**
     * This must stay declared after singleMetric, because static initializers run in textual order
     * and the constructor must already have set monitor when this flag is computed; the flag never
     * changes afterwards.
     */
    public final static boolean MONITORING = singleMetric.monitor != null;

    private Monitor monitor = null;

    private Metrics() {
    	try {        
        	JavaProbe.waitUntilInitialized();
        	MonitorModule mModule = (MonitorModule) 
        		JavaProbe.getModuleLoader().getModule(
        				MonitorModule.class
            	);

        	if(mModule != null) {                                                
        		monitor = (Monitor)((SynchronizedPicoContainer)JavaProbe.getModuleLoader()).getComponentInstanceOfType(
        				Monitor.class
        		);
        		mModule.start();
        		LoggerManager.info("com.melsaro.opal.capture.util", "Starting monitoring thread.");
        	}
    	} catch(IllegalArgumentException iae) {
    		// monitoring stays disabled
        }
    }
    
    public static void addMetric(IMetricProvider provider, IMonitorMetric metric) {
        if(MONITORING)
            singleMetric.monitor.addMetric(provider, metric);
    }

    public static void removeMetric(IMetricProvider provider, IMonitorMetric metric) {
        if(MONITORING)
            singleMetric.monitor.removeMetric(provider, metric);
    }

    public static void removeAllMetrics(IMetricProvider provider) {
        if(MONITORING)
            singleMetric.monitor.removeAllMetrics(provider);
    }
}
