/*
 * Keeps a registry of metrics grouped by the provider that registered them, with a second index
 * from provider name to provider, and runs background workers that sample and log those metrics.
 * start creates the sampler once and, depending on configuration, a plain logger and an XML
 * logger; shutdown stops them and clears the fields. Registration and query methods take the
 * metricsMap lock first, then a provider's set or the metricsToSample list, so locks are always
 * nested in that order. The sampler copies the sampling list on each pass and calls sample outside
 * any registry lock.
 */
package com.melsaro.diagnostics.common.modules.monitoring;

import com.melsaro.diagnostics.common.loader.AbstractModuleObject;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.StateRunnable;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManagerKey;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Monitor extends AbstractModuleObject implements IMonitor {
    /**
     * Maps each provider to a HashSet of its metrics; locking this map also guards
     * providerByNameMap, which is only touched inside such blocks.
     */
    private final HashMap metricsMap = new HashMap();
    /**
     * Filled only in addMetric when a provider is first seen; a second provider with the same name
     * replaces the first one here.
     */
    private final HashMap providerByNameMap = new HashMap();
    /**
     * Holds only metrics that implement ISamplingMetric; it is a list, locked on itself, and the
     * sampler reads a copy of it.
     */
    public final List metricsToSample = new LinkedList();
    private MetricSampler metricSampler;
    private AbstractMetricLogger metricLogger;
    private XmlMetricLogger xmlMetricLogger;


    public Monitor() {
    }

    public Monitor(AbstractMetricLogger metricLogger) {
        this();
        this.metricLogger = metricLogger;
    }

    public void start(PropertiesUtil properties) {
        String xmlMetricLogFilename = properties.getProperty("xml.filename", null);
        // Default is 10000 ms; the same interval drives the sampler and both loggers.
        long loggingInterval = properties.getTimeDurationProperty("logging_interval", 10000L);

        // Locking on this makes only the first call create the sampler; any later call returns
        // here and leaves the loggers untouched.
        synchronized (this) {
            if (metricSampler == null) {
                metricSampler = new MetricSampler(loggingInterval);
                metricSampler.start("metric-sampler");
            } else {
                // already started
                return;
            }
        }

        // Boolean.getBoolean reads a JVM system property, not the properties passed in.
        if (Boolean.getBoolean("monitoring.metric.logging.enabled")) {

            // A logger given to the constructor is reused, taking this interval and this monitor,
            // instead of building a new MetricLogger.
            if (metricLogger == null) {
                metricLogger = new MetricLogger(this, loggingInterval);
            } else {
                metricLogger.setLoggingInterval(loggingInterval);
                metricLogger.setMonitor(this);
            }

            metricLogger.start("MetricLogger");
        }

        // A missing, empty or whitespace-only filename means no XML logger; an IOException is only
        // logged, so start still completes.
        if (xmlMetricLogFilename != null) {
            xmlMetricLogFilename = xmlMetricLogFilename.trim();
            if (!xmlMetricLogFilename.equals("")) {
                try {
                    xmlMetricLogger = new XmlMetricLogger(this, loggingInterval, xmlMetricLogFilename);
                    xmlMetricLogger.start("XmlMetricLogger");
                } catch (IOException ioe) {
                    LoggerManager.warning(Monitor.class, "unable to create XML metric logger", ioe);
                }
            }
        }
    }

    public void shutdown() throws InterruptedException {
        // Each worker is stopped and its field set to null, so a later start can build a fresh
        // sampler; a constructor-supplied logger is dropped too, so the next start builds a new
        // MetricLogger.
        if (metricSampler != null) {
            metricSampler.stop(true);
            metricSampler = null;
        }

        if (metricLogger != null) {
            metricLogger.stop(true);
            metricLogger = null;
        }

        if (xmlMetricLogger != null) {
            xmlMetricLogger.stop(true);
            xmlMetricLogger = null;
        }
    }

    public void addMetric(IMetricProvider provider, IMonitorMetric metric) {
        synchronized (metricsMap) {
            Set metricSet = (Set) metricsMap.get(provider);
            // The first metric for a provider creates its set and registers the provider's name.
            if (metricSet == null) {
                metricSet = new HashSet();
                metricsMap.put(provider, metricSet);
                providerByNameMap.put(provider.getMetricProviderName(), provider);
            }
            synchronized (metricSet) {
                metricSet.add(metric);
            }

            // Sampling metrics are added to the shared list while metricsMap is still held,
            // keeping the set and the list in step.
            if (metric instanceof ISamplingMetric) {
                synchronized (metricsToSample) {
                    metricsToSample.add(metric);
                }
            }
        }
    }

    /**
     * clear resets a metric's values but leaves it registered; an unknown provider does nothing.
     */
    public void clearAllMetrics(IMetricProvider provider) {
        synchronized (metricsMap) {
            Set metricSet = (Set) metricsMap.get(provider);
            if (metricSet != null) {
                synchronized (metricSet) {
                    for (Iterator iter = metricSet.iterator(); iter.hasNext();) {
                        IMonitorMetric metric = (IMonitorMetric) iter.next();
                        metric.clear();
                    }
                }
            }
        }
    }

    public void clearAllMetrics() {
        synchronized (metricsMap) {
            for (Iterator iter = metricsMap.values().iterator(); iter.hasNext();) {
                Set metricSet = (Set) iter.next();
                synchronized (metricSet) {
                    for (Iterator metricIter = metricSet.iterator(); metricIter.hasNext();) {
                        IMonitorMetric metric = (IMonitorMetric) metricIter.next();
                        metric.clear();
                    }
                }
            }
        }
    }

    public void removeMetric(IMetricProvider provider, IMonitorMetric metric) {
        Set metrics = null;
        synchronized (metricsMap) {
            metrics = (Set) metricsMap.get(provider);
            // The provider's set is kept even when it becomes empty, so the provider still appears
            // in forEachProvider.
            if (metrics != null) {
                synchronized (metrics) {
                    metrics.remove(metric);
                }
            }

            if (metric instanceof ISamplingMetric) {
                synchronized (metricsToSample) {
                    metricsToSample.remove(metric);
                }
            }
        }
    }

    /**
     * Drops the provider's whole set and then removes each of its metrics from the sampling list;
     * for non-sampling metrics that removal finds nothing.
     */
    public void removeAllMetrics(IMetricProvider provider) {
        synchronized (metricsMap) {
            Set metricSet = (Set) metricsMap.remove(provider);
            if (metricSet == null) {
                return;
            }
            synchronized (metricsToSample) {
                for (Iterator metrics = metricSet.iterator(); metrics.hasNext();) {
                    metricsToSample.remove(metrics.next());
                }
            }
        }
    }

    public void removeAllMetrics() {
        synchronized (metricsMap) {
            metricsMap.clear();

            synchronized (metricsToSample) {
                metricsToSample.clear();
            }
        }
    }

    /**
     * Output is written while holding the registry locks, so a slow DataOutput delays registration
     * and sampling-list updates.
     */
    public void printAllMetrics(IMetricProvider provider, DataOutput out) throws IOException {
        Set metricSet = null;
        synchronized (metricsMap) {
            metricSet = (Set) metricsMap.get(provider);
            if (metricSet != null) {
                synchronized (metricSet) {
                    for (Iterator iter = metricSet.iterator(); iter.hasNext();) {
                        IMonitorMetric metric = (IMonitorMetric) iter.next();
                        metric.print(out);
                    }
                }
            }
        }
    }

    public void printAllMetrics(DataOutput out) throws IOException {
        synchronized (metricsMap) {
            for (Iterator iter = metricsMap.values().iterator(); iter.hasNext();) {
                Set metricSet = (Set) iter.next();
                synchronized (metricSet) {
                    for (Iterator metricIter = metricSet.iterator(); metricIter.hasNext();) {
                        IMonitorMetric metric = (IMonitorMetric) metricIter.next();
                        metric.print(out);
                    }
                }
            }
        }
    }

    /**
     * Returns false as soon as the procedure returns false; the procedure runs while metricsMap is
     * locked, so it must not add or remove providers, since that would change the HashMap during
     * iteration.
     */
    public boolean forEachProvider(IProviderProcedure procedure) {
        boolean shouldContinue;
        synchronized (metricsMap) {
            for (Iterator iterator = metricsMap.keySet().iterator(); iterator.hasNext();) {
                IMetricProvider provider = (IMetricProvider) iterator.next();
                shouldContinue = procedure.apply(provider);
                if (!shouldContinue) {
                    return false;
                }
            }
            return true;
        }
    }

    public boolean forEachMetric(IMetricProvider provider, IMetricProcedure procedure) {
        boolean shouldContinue;
        synchronized (metricsMap) {
            Set metricSet = (Set) metricsMap.get(provider);
            // An unknown provider is treated as having no metrics and yields true.
            if (metricSet != null) {
                synchronized (metricSet) {
                    for (Iterator iterator = metricSet.iterator(); iterator.hasNext();) {
                        IMonitorMetric metric = (IMonitorMetric) iterator.next();
                        shouldContinue = procedure.apply(metric);
                        if (!shouldContinue) {
                            return false;
                        }
                    }
                    return true;
                }
            }
            return true;
        }
    }

    public boolean forEachMetric(String providerName, IMetricProcedure procedure) {
        synchronized (metricsMap) {
            // An unknown name gives a null provider; HashMap.get(null) then returns null, so the
            // call returns true without applying the procedure.
            IMetricProvider provider = (IMetricProvider) providerByNameMap.get(providerName);
            return forEachMetric(provider, procedure);
        }
    }

    public boolean forEachMetric(IProviderMetricPairProcedure procedure) {
        // Applies the procedure to every (provider, metric) pair until it asks to stop.
        synchronized (metricsMap) {
            for (Iterator providerIterator = metricsMap.entrySet().iterator(); providerIterator.hasNext();) {
                Map.Entry e = (Map.Entry) providerIterator.next();

                IMetricProvider provider = (IMetricProvider) e.getKey();
                Set metricSet = (Set) e.getValue();
                boolean shouldContinue;
                // Each provider's set is locked only while its own metrics are visited.
                synchronized (metricSet) {
                    for (Iterator metricIterator = metricSet.iterator(); metricIterator.hasNext();) {
                        IMonitorMetric metric = (IMonitorMetric) metricIterator.next();
                        shouldContinue = procedure.apply(provider, metric);
                        if (!shouldContinue) {
                            return false;
                        }
                    }
                }
            }
            return true;
        }
    }

    /**
     * Finds and returns first metric that matches given parameters.
     * Any parameter may be set to <code>null</code> to skip the matching on this particular parameter.
     * Note, in case parameter <code>metricClass</code> is set to <code>null</code> return type is
     * <code>IMonitorMetric</code> otherwise it is the type given with <code>metricClass</code>
     * parameter.
     * @param providerName name of the provider to search
     * @param metricClass implemented <code>IMonitorMetric</code> subclass of the metric to find
     * @param name name of the metric to find
     * @param type type of the metric to find or <code>null</code>
     * @return instance of <code>IMonitorMetric</code>, if no object found, <code>null</code> is returned
     */
    public IMonitorMetric findMetric(String providerName, Class metricClass, String name, String type) {
        synchronized (metricsMap) {
            // Unknown provider names fall through to the final null return.
            IMetricProvider provider = (IMetricProvider) providerByNameMap.get(providerName);
            if (provider != null) {
                Set metricSet = (Set) metricsMap.get(provider);
                if (metricSet == null) {
                    return null;
                }
                synchronized (metricSet) {
                    for (Iterator iterator = metricSet.iterator(); iterator.hasNext();) {
                        IMonitorMetric metric = (IMonitorMetric) iterator.next();
                        // Every non-null filter must match; for example, with metricClass null,
                        // name "heap" and type null, the first metric in set order named "heap" is
                        // returned.
                        if (metricClass != null && !metricClass.isInstance(metric)) {
                            continue;
                        }
                        if (name != null && !name.equals(metric.getName())) {
                            continue;
                        }
                        if (type != null && !type.equals(metric.getType())) {
                            continue;
                        }
                        return metric;
                    }
                }
            }
        }
        return null;
    }

    // Periodically samples all registered sampling metrics.
    private class MetricSampler extends StateRunnable {
        /**
         * Interval in milliseconds between the end of one sampling pass and the start of the next.
         */
        private final long SAMPLE_INTERVAL;
        private long nextSampleTime = Long.MIN_VALUE;

        public boolean implRun() {
            // On the first pass nextSampleTime comes from the constructor; for example, created at
            // t=0 with interval 10000 and run at t=5, the thread sleeps 9995 ms.
            long sleepTime = nextSampleTime - System.currentTimeMillis();
            // Set before sampling so a pass cut short by an interrupt still has a target; it is
            // reset after sampling.
            nextSampleTime = System.currentTimeMillis() + SAMPLE_INTERVAL;
            // Waits of 10 ms or less, and negative waits when a pass ran late, skip sleeping.
            if (10 < sleepTime) {
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException ie) {
                    // An interrupt skips this pass's sampling.
                    return true;
                }
            }

            Iterator metrics = null;
            synchronized (metricsToSample) {
                // Copying lets sample() run without holding the list lock, so registration is not
                // blocked; a metric removed meanwhile may still be sampled once in the current
                // pass.
                metrics = (new ArrayList(metricsToSample)).iterator();
            }

            while (metrics.hasNext()) {
                ISamplingMetric metric = (ISamplingMetric) metrics.next();
                metric.sample();
            }
            // Measured from the end of sampling: if sampling takes 300 ms, the next pass starts
            // 10000 ms after it finished, not 9700.
            nextSampleTime = System.currentTimeMillis() + SAMPLE_INTERVAL;
            return true;
        }

        public MetricSampler(long sampleInterval) {
            super(true);
            SAMPLE_INTERVAL = sampleInterval;
            // Delays the first sample by one full interval after construction.
            nextSampleTime = System.currentTimeMillis() + SAMPLE_INTERVAL;
        }
    }

    /**
     * Package-private resource keys for heap metric descriptions, readable by other classes in
     * this package.
     */
    static final String METRIC_DESCRIPTION_HEAP_FREE = "metric.description.monitor.heap.free";
    static final String METRIC_DESCRIPTION_HEAP_USED = "metric.description.monitor.heap.used";
    static final String METRIC_DESCRIPTION_HEAP_USED_PERCENT = "metric.description.monitor.heap.used.percent";
    static final String METRIC_DESCRIPTION_HEAP_TOTAL = "metric.description.monitor.heap.total";
    static IResourceManager resourceManager = ResourceManager.getResourceManager(ResourceManagerKey.class);
}
