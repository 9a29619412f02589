/*
 * Runs periodic metric collection on one background thread. Configuration from the module's
 * dynamic properties is split by collector name into CollectorControl objects. Each pass of run()
 * waits out the sampling interval, applies queued configuration changes, then asks every
 * initialized collector to fill a value array; the values go into the metric caches stamped with
 * the pass's start time. The properties callback only works out what to add, keep, change or
 * remove under threadLock, and the change and remove work is done later on the collection thread.
 * postInitialize starts the thread, and shutdown interrupts it and closes the collectors still
 * held in controls.
 */
package com.melsaro.diagnostics.capture.metrics;

import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.node.MetricData;
import com.melsaro.diagnostics.common.loader.AbstractModuleObject;
import com.melsaro.diagnostics.common.loader.IModule;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.metrics.CollectionFailedException;
import com.melsaro.diagnostics.common.metrics.CollectorException;
import com.melsaro.diagnostics.common.modules.timemanager.ICurrentTime;
import com.melsaro.diagnostics.common.util.DynamicPropertiesUtil;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.opal.capture.Debug;
import com.melsaro.opal.capture.DowntimeCalculator;
import com.melsaro.opal.capture.JavaProbe;
import com.melsaro.opal.capture.proxy.IInstrumenter;
import com.melsaro.opal.capture.util.ProbeThread;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CollectorAgent
    extends AbstractModuleObject
        implements java.lang.Runnable, DynamicPropertiesUtil.Listener
{
    /**
     * Window measured from startupTime; once it has passed, validateInitialization rejects every
     * uninitialized collector that is not a SystemCollectorFacade, so run() drops it.
     */
    final static private int MAX_STARTUP_DURATION = 15 * 60 * 1000; // 15 minutes
    static long startedAt = System.currentTimeMillis();
    /**
     * Thread executing run(); shutdown interrupts it and sets this to null.
     */
    private Thread collectionThread;
    private Logger logger;
    /**
     * Supplies the class loaders handed to collectors whose initialization needs them; see
     * getClassLoaderSet.
     */
    private final com.melsaro.opal.capture.proxy.IInstrumenter classLoaderSource;
    private final ICurrentTime currentTime;
    private long startupTime;
    /**
     * Active collectors, read by run() through a reference taken under threadLock. Slots can be
     * null after removeCollector, so every loop over it skips null entries. The whole array is
     * replaced by propertiesChanged and shutdown and grown by addCollector.
     */
    private CollectorControl[] controls = new CollectorControl[0];
    /**
     * Filled by propertiesChanged and drained by checkForConfigChange on the collection thread,
     * which shuts these collectors down; both sides hold threadLock.
     */
    private List collectorsToRemove = new ArrayList();  // Lists of CollectorControls.
    /**
     * Maps a control to the properties it must switch to, from either a configuration change or a
     * scheduled periodic refresh, where the value is the control's own current properties.
     */
    private Map collectorsToChange  = new HashMap();    // Map of CollectorControl to PropertiesUtil.
    /**
     * Milliseconds between the starts of two collection passes; also passed to every
     * CollectorControl built or reconfigured here.
     */
    private int defaultSamplingRate;
    /**
     * With its starting value of zero, the first check in scheduleRefreshIfNeeded sees an elapsed
     * time larger than the interval and sets it, queueing only controls that are already
     * initialized at that moment.
     */
    long lastCollectorsRefreshTimeStamp = 0;
    /**
     * Starting value only; propertiesChanged overwrites it from
     * default.collectors.refresh.interval.
     */
    long collectorsRefreshInterval = 15 * 60 * 1000; // 15 minutes
    /**
     * Guards controls, the two pending-action collections and thread start and stop; run() also
     * waits on it, which releases it so propertiesChanged can get in while the collection thread
     * sleeps.
     */
    private final Object threadLock = new Object();
    private final MetricCacheList onlineCaches;
    /**
     * May be null when the three-argument constructor is used, in which case run() logs that no
     * downtime metric can be produced.
     */
    private final DowntimeCalculator downtimeCalculator;

    public void postInitialize(final IModule module)
    {
      // The logger is fetched before propertiesChanged below, which logs through it.
      super.postInitialize(module);

      logger = LoggerManager.getLogger("com.melsaro.diagnostics.capture.metrics");

      // Check the properties, see if we have anything interesting, and create us a collectors
      PropertiesUtil properties = module.getModuleProperties();
      // Start of the MAX_STARTUP_DURATION window checked in validateInitialization.
      startupTime = System.currentTimeMillis();
      synchronized (threadLock) {
          ((DynamicPropertiesUtil) properties).addListener(this, 60 /*secs*/);
          propertiesChanged(  (DynamicPropertiesUtil) properties );
          // The thread is started while threadLock is held, so run() cannot enter its locked
          // section until the initial controls are in place.
          collectionThread = new ProbeThread(this, "Metrics Collection");
          collectionThread.start();
      }
    }

    public void shutdown()
    {
        synchronized (threadLock) {
            if (collectionThread != null) {
                // The interrupt makes threadLock.wait in run() throw InterruptedException, which
                // ends the collection loop.
                collectionThread.interrupt();
                collectionThread = null;
            }
            // Every collector still held is shut down, and then controls is emptied; an empty
            // array rather than null keeps later loops over controls valid.
            for (int i=0; i<controls.length; i++) {
                if ((controls[i] != null) && (controls[i].collector != null)) {
                    controls[i].collector.shutdown();
                }
            }
            controls = new CollectorControl[0];
        }
    }

    /**
     * Only actual changes matter here, so a scan with no change needs no action.
     */
    public void propertiesScanned(final DynamicPropertiesUtil properties)
    {
    }

    public void propertiesChanged(final DynamicPropertiesUtil properties)
    {
        // Read as a duration and cast to int milliseconds, with a default of 1000.
        defaultSamplingRate = (int) properties.getTimeDurationProperty("default.sampling.rate", 1000);
        collectorsRefreshInterval = properties.getTimeDurationProperty("default.collectors.refresh.interval", 15 * 60 * 1000);
        // Map from collector name to that collector's own properties, with the name removed from
        // each key; names left in it after the loop below are the new collectors.
        Map collectorMap = explodeMetrics(properties);
        List collectorsToKeep   = new ArrayList();

        synchronized (threadLock)
        {
            // Clear already pending actions
            collectorsToRemove.clear();
            collectorsToChange.clear();
            for (int i=0; (controls != null) && (i<controls.length); i++) {
                if (controls[i] != null) {
                    PropertiesUtil cProps = (PropertiesUtil) collectorMap.get(controls[i].name);
                    // A control whose name no longer appears is left out of collectorsToKeep, so
                    // it leaves controls at once, but its collector is shut down later by
                    // checkForConfigChange on the collection thread.
                    if (cProps == null) {
                        collectorsToRemove.add(controls[i]);
                        logger.info(controls[i].name+"removed from metric configuration, stopping.");
                    } else {
                        // Taking the name out of the map keeps createCollectors from building a
                        // second control for an existing collector.
                        collectorMap.remove(controls[i].name);
                        collectorsToKeep.add(controls[i]);
                        // When the properties differ, the control keeps running with its old
                        // settings until checkForConfigChange applies the new ones.
                        if (! cProps.equals(controls[i].properties)) {
                            if (Debug.enabled(Debug.LOG_METRICS))
                            {
                                Debug.LOG.println("");
                                Debug.LOG.println("PROPERTIES changed!");
                                Debug.LOG.println("OLD : " + controls[i].properties);
                                Debug.LOG.println("NEW : " + cProps);
                            }
                            collectorsToChange.put(controls[i], cProps);
                        }
                    }
                }
            }

            if (Debug.enabled(Debug.LOG_METRICS)) {
                Debug.LOG.println("TO ADD: " + collectorMap);
                Debug.LOG.println("TO REMOVE: " + collectorsToRemove);
                Debug.LOG.println("TO KEEP: " + collectorsToKeep);
                Debug.LOG.flush();
            }

            // New controls are appended after the kept ones; a name whose construction fails is
            // logged and left out.
            createCollectors(collectorMap, collectorsToKeep);

            // toArray reuses the current controls array when it is long enough for the list
            // (writing null just after the last element) and otherwise allocates a new one.
            controls = (CollectorControl[]) collectorsToKeep.toArray(controls);
        } // synchronized
    } // public void propertiesChanged(final DynamicPropertiesUtil properties)

    /**
     * Look for structured metrics properties.
     */
    private Map explodeMetrics(final PropertiesUtil properties)
    {
        // Example of the grouping: every key that CollectorControl maps to the same name lands in
        // one PropertiesUtil under its stripped key. Keys with no collector name, or with the name
        // default, are skipped.
        Map ret = new HashMap();
        for (Enumeration e=properties.propertyNames(); e.hasMoreElements(); ) {
            String key = (String) e.nextElement();
            String name = CollectorControl.getCollectorName(key);
            if ((name!=null) && (!name.equals("default"))) {
                PropertiesUtil cProps = (PropertiesUtil) ret.get(name);
                if (cProps == null) {
                    cProps = new PropertiesUtil();
                    ret.put(name, cProps);
                }
                String newKey = CollectorControl.stripNameFromKey(key);
                cProps.put(newKey, properties.getProperty(key));
            }
        }

        return ret;
    } // private Map explodeMetrics(final PropertiesUtil properties)

    private void createCollectors(final Map aCollectorMap, final List aCreatedList)
    {
        Iterator i = aCollectorMap.entrySet().iterator();
        while (i.hasNext())
        {
            Map.Entry entry = (Map.Entry) i.next();
            String name = (String) entry.getKey();
            PropertiesUtil cProps = (PropertiesUtil) entry.getValue();

            CollectorControl control;
            try
            {
                // A CollectorException only skips this collector, so one bad configuration does
                // not stop the others from being created.
                control = new CollectorControl(
                        name,
                        cProps,
                        onlineCaches,
                        logger,
                        defaultSamplingRate);

                // add it to the controls
                aCreatedList.add(control);
            }
            catch (CollectorException ce)
            {
                logger.warning(ce.getMessage(), ce);
            }
        } // while (i.hasNext())
    } // private void createCollectors(final Map aCollectorMap, final List aCreatedList)

    /**
     * Called from run() under threadLock. Returns true only when a periodic refresh was queued, so
     * checkForConfigChange can tell a refresh from a real change and stay quiet for refreshes.
     */
    private boolean scheduleRefreshIfNeeded(final long lastCollectionTime)
    {
        boolean refreshScheduled = false;

        if (collectorsToChange.size() > 0)
        {
            // when there is a config update,
            // periodically refresh timer should be reset to avoid immediate refresh
            // immediately after the config push.
            lastCollectorsRefreshTimeStamp = lastCollectionTime;
        } // if (collectorsToChange.size() > 0)
        else
        {
            // check if it's time for a periodic refresh
            if (currentTime.currentTimeMillis() - lastCollectorsRefreshTimeStamp > collectorsRefreshInterval)
            {
                // Example: with an interval of 900000 ms, a refresh fires once more than 900000 ms
                // have passed since this stamp, and the stamp moves to the start of the previous
                // collection pass rather than to now.
                lastCollectorsRefreshTimeStamp = lastCollectionTime;

                // schedule periodic refresh on all collectors
                for (int i=0; (controls != null) && (i<controls.length); i++)
                {
                    // Only initialized controls that ask for periodic refresh are queued; they are
                    // reconfigured with their own current properties.
                    if ((controls[i] != null) && (controls[i].initialized) && (controls[i].requiresPeriodicRefresh))
                    {
                        collectorsToChange.put(controls[i], controls[i].properties);
                    }
                }

                // True even when no control qualified, which still keeps the "has changed"
                // messages out of the log.
                refreshScheduled = true;
            } // if (currentTime.currentTimeMillis() - lastCollectorsRefreshTimeStamp > collectorsRefreshInterval)
        } // else

        return refreshScheduled;
    }

    /**
     * Called from run() under threadLock, so controls and the pending collections cannot change
     * while it works.
     */
    private void checkForConfigChange(final boolean isRefreshScheduled)
    {
        if (collectorsToChange.size() > 0)
        {
            Iterator i = collectorsToChange.entrySet().iterator();
            while (i.hasNext())
            {
                Map.Entry entry = (Map.Entry) i.next();
                CollectorControl control = (CollectorControl) entry.getKey();
                PropertiesUtil p = (PropertiesUtil) entry.getValue();
                try
                {
                    if (! isRefreshScheduled)
                    {
                        logger.info( "Configuration for "+control.name+" has changed." );
                    }
                    // Reconfigures the live control in place; the catch below is reached only when
                    // this throws.
                    control.configChanged( p, defaultSamplingRate, onlineCaches, logger );
                }
                catch (CollectorException ce)
                {
                    // When reconfiguration fails, the old control is discarded (its slot nulled
                    // and collector shut down) and a fresh one is built from the new properties.
                    // If that also fails, only a warning remains and the collector is gone until
                    // the next configuration change names it again.
                    removeCollector(control);
                    try
                    {
                        control = new CollectorControl(
                                control.name,
                                p,
                                onlineCaches,
                                logger,
                                defaultSamplingRate
                        );

                        // The replacement is appended in a new slot, not put into the nulled one,
                        // so controls can grow with each failed reconfiguration.
                        addCollector(control);
                    } // try
                    catch (CollectorException cce)
                    {
                        logger.warning(cce.getMessage(), cce);
                    }
                } // catch (CollectorException ce)
            } // while (i.hasNext())
            // Cleared only after every entry has been handled, so new entries are never added to
            // this map while it is being iterated.
            collectorsToChange.clear();
        } // if (collectorsToChange.size() > 0)

        // Now, remove stuff we can't handle
        if (collectorsToRemove.size() > 0)
        {
            Iterator i = collectorsToRemove.iterator();
            while (i.hasNext())
            {
                CollectorControl control = (CollectorControl) i.next();
                if (Debug.enabled(Debug.LOG_METRICS))
                {
                    Debug.LOG.println("REMOVING collector (due to config change): " +
                          control.name);
                }
                // These controls already left controls in propertiesChanged; this is the point
                // where their collectors are stopped.
                control.collector.shutdown();
            } // while (i.hasNext())
            collectorsToRemove.clear();
        } // if (collectorsToRemove.size() > 0)
    } // private void checkForConfigChange(final boolean isRefreshScheduled)

    /**
     * Prints each slot of controls to standard output, null slots included.
     */
    private void debugDumpControls()
    {
        System.out.println("Collectors:");
        for (int i=0; i<controls.length; i++)
        {
            System.out.println("   " + controls[i]);
        }
    }

    public void run() {
        // Collection does not begin until the probe reports it is initialized.
        JavaProbe.waitUntilInitialized();

        double[] values = new double[0];
        CollectorControl[] copy = new CollectorControl[0];
        long collectionStartTime = currentTime.currentTimeMillis();
        boolean isCollectionStartTimeOutOfRange = false;

        try {
            // Insert a downtime metric if possible
            if (downtimeCalculator != null)
            {
                try
                {
                    // The downtime value is recorded once per run, before the first collection
                    // pass.
                    IRecord[] rebootMetric = onlineCaches.createMetricRecords("Downtime", "JVM", "Downtime|milliseconds|JVM" );
                    long downtime = downtimeCalculator.getDowntime();
                    // A negative downtime is logged and recorded as 0 so the metric never goes
                    // below zero.
                    if (downtime < 0)
                    {
                        Loggers.ACCONTROL.warning("Probe downtime (from file timestamps) calculated as being " +
                            downtime + "!  Assuming 0 seconds.");
                        downtime = 0;
                    }
                    else
                    {
                        Loggers.ACCONTROL.info("Probe was down for " + downtime);
                    }
                    onlineCaches.updateRecords(rebootMetric, downtime, System.currentTimeMillis() );
                } // try
                catch (MetricData.InvalidDescriptionException e)
                {
                    Loggers.ACCONTROL.warning("Unable to create downtime metric: " + e, e);
                }
            } // if (downtimeCalculator != null)
            else
            {
                Loggers.ACCONTROL.warning("Unable to calculate downtime (no downtime calculator)");
            }

            while (true) {
                ClassLoader[] cls = null;
                synchronized (threadLock) {
                    // Example: with a sampling rate of 1000 ms and a last pass that took 350 ms,
                    // the thread waits 650 ms. If the pass took 950 ms the result of 50 is raised
                    // to 100, so the thread always sleeps at least 100 ms between passes.
                    long timeToCaptureMetrics = currentTime.currentTimeMillis() - collectionStartTime;
                    long timeToWait = defaultSamplingRate - timeToCaptureMetrics;
                    if (timeToWait < 100) {
                        timeToWait = 100;
                        logger.debug(
                            "Unable to keep up sampling metrics," +
                            " took " + timeToCaptureMetrics + "ms last time.");
                    } // if (timeToWait < 100)

                    // The wait releases threadLock, letting propertiesChanged replace controls or
                    // queue actions meanwhile. An interrupt from shutdown throws
                    // InterruptedException here and ends run().
                    threadLock.wait( timeToWait );

                    // schedule refresh and update timestamp only when the refresh is scheduled,
                    // otherwise enable/disable requests from config file will result
                    // in a periodic refresh.
                    boolean isRefreshScheduled = scheduleRefreshIfNeeded(collectionStartTime);
                    checkForConfigChange(isRefreshScheduled);

                    // Taken before collecting, so every value in this pass carries the same
                    // timestamp and the next wait subtracts the time the pass took.
                    collectionStartTime = currentTime.currentTimeMillis();

                    // Bail on the monitor asap...
                    copy = controls;
                }

                // Collectors run outside threadLock on the array reference taken above, so a slow
                // collector does not block configuration updates.
                for (int i=0; i < copy.length; i++)
                {
                    CollectorControl control = copy[i];
                    if (control != null)
                    {
                        // Class loaders are fetched at most once per pass, and only when an
                        // uninitialized control needs them; that set is then passed to every later
                        // control in the same pass.
                        if (    (!control.initialized)
                            &&  (cls == null)
                            &&  (control.requiresClassLoaders())
                            )
                        {
                            cls = getClassLoaderSet();
                        }

                        // attempts to init each collector not
                        // yet initialized
                        if (!control.initialized
                            && !validateInitialization(control, cls))
                        {
                            // A control that fails initialization, or is past the startup window,
                            // is removed for good rather than retried.
                            removeCollector(control);
                            continue;
                        }

                        if (control.initialized)
                        {
                            // One value array is reused for all controls and only grows, sized to
                            // the largest metric count seen so far.
                            if (control.metrics.length > values.length)
                            {
                                values = new double[ control.metrics.length];
                            }
                            try
                            {
                                // Fill with NaN.
                                Arrays.fill(values, Double.NaN);

                                // ask the collector for new values.
                                // collector shall populate given array.
                                control.collector.collect(values);
                                if (Debug.enabled(Debug.LOG_METRICS)) {
                                    Debug.LOG.print(" - " + control.name + " Collected :");
                                }

                                //send the values to the cache manager
                                for (int z=0; z<control.metrics.length; z++)
                                {                               
                                    if (Debug.enabled(Debug.LOG_METRICS)) {
                                        Debug.LOG.print("  " + values[z]);
                                    }
                                    // An unsampled metric is not written to the caches, so no
                                    // value is recorded for it in this pass; the warning is issued
                                    // only when debug logging is on.
                                    if ( Double.isNaN(values[z]) )
                                    {
                                        if ( logger.isEnabledFor(Logger.DEBUG) ) {
                                          String metricKey = "" + control.name + "/" + control.metrics[z].name;
                                          // The infrequent logger is keyed by collector and metric
                                          // and given an interval of Long.MAX_VALUE.
                                          Logger silly = InfrequentLogger.getInfrequentLogger( logger, metricKey, null, Long.MAX_VALUE );
                                          silly.warning( metricKey + " did not get sampled, " + " Double.NaN" );
                                        }
                                    }
                                    else
                                    {
                                        onlineCaches.updateRecords(
                                                control.metrics[z].records,
                                                values[z],
                                                collectionStartTime);
                                    }
                                } // for (int z=0; z<control.metrics.length; z++)
                                // collecting metrics completed successfully.
                                // make sure flag is reset.
                                isCollectionStartTimeOutOfRange = false;
                                if (Debug.enabled(Debug.LOG_METRICS)) {
                                    Debug.LOG.println("");
                                    Debug.LOG.flush();
                                }
                            } // try
                            catch (IllegalArgumentException iae) {
                                // log a warning once until the next successful collection
                                if ( !isCollectionStartTimeOutOfRange )
                                {
                                    isCollectionStartTimeOutOfRange = true;
                                    Logger infreqLog = InfrequentLogger.getInfrequentLogger(
                                            logger,
                                            "IllegalArgumentException",
                                            null,
                                            60 * 1000);
                                    infreqLog.warning(
                                            "Problem collecting metrics for " + control +
                                            " -> " + iae.getMessage()
                                    );
                                } // if (! isCollectionStartTimeOutOfRange ) {
                            }
                            catch (CollectionFailedException cfe) {
                                logger.severe("Error collecting metrics for " + control + " -> " + cfe.getMessage(), cfe.getCause());
                                // metrics for this collector are no longer available,
                                // remove this collector from active mean
                                removeCollector(control);
                            }
                            catch (Throwable t) {
                                logger.severe("Unknown error collecting metrics for " + control + " -> " + t.getMessage(), t);
                                // metrics for this collector are no longer available,
                                // remove this collector from active mean
                                removeCollector(control);
                            }
                        } // if (control.initialized)
                    } // if (control != null)
                } // for (int i=0; i < copy.length; i++)
            } // while (true) {
        } // try {
        catch (InterruptedException ie) {
            // shut down
        } // catch (InterruptedException ie)
    } // public void run()

    /**
     * Also called from checkForConfigChange, which already holds threadLock; Java monitors are
     * reentrant, so taking it again here is allowed.
     */
    private void addCollector( CollectorControl control )
    {
        synchronized (threadLock)
        {
            // We need to add another slot for the new collector
            CollectorControl[] tmp = controls;
            controls = new CollectorControl[ tmp.length + 1];
            System.arraycopy(tmp, 0, controls, 0, tmp.length);
            controls[ controls.length - 1 ] = control;
        }
    } // private void addCollector( CollectorControl control )

    private void removeCollector( CollectorControl control )
    {
        // Slots are set to null rather than removed, so the array length and the positions of the
        // other controls stay the same while run() may be iterating over them.
        synchronized (this)
        {
            for (int c=0; c<controls.length; c++)
            {
                if (control == controls[c])
                {
                    if (Debug.enabled(Debug.LOG_METRICS))
                    {
                        Debug.LOG.println("REMOVING collector (due to error): " +
                              control.name);
                    }
                    controls[c] = null;
                }
            } // for (int c=0; c<controls.length; c++)
        } // synchronized
        // The collector is shut down after the block, and only if the control has one.
        if (control.collector != null)
        {
            control.collector.shutdown();
        }
    }

    private boolean validateInitialization( CollectorControl control, final ClassLoader[] cls )
    {
        if (Debug.enabled(Debug.LOG_METRICS)) {
            Debug.LOG.println(" . validating initialization of " + control);
        }

        // Example: with startupTime at T, any uninitialized collector that is not a
        // SystemCollectorFacade gets false here once the clock passes T plus 15 minutes.
        if ((System.currentTimeMillis() > (startupTime + MAX_STARTUP_DURATION))
        &&  (!(control.collector instanceof SystemCollectorFacade))
        )
        {
            logger.debug("Aborting initialize attempts on " + control);
            if (Debug.enabled(Debug.LOG_METRICS))
            {
                Debug.LOG.println("Aborting initialize attempts on " + control);
            }
            return false;
        }

        // The result of the control's own initialize decides whether run() keeps it; cls may be
        // null when no control in the pass needed class loaders.
        return control.initialize( logger, onlineCaches, cls );
    } // private boolean validateInitialization( CollectorControl control, final ClassLoader[] cls )

    private ClassLoader[] getClassLoaderSet()
    {
        ClassLoader[] ret = classLoaderSource.getClassLoaderSet();
        // Arrays of zero or one loader need no sorting.
        if (ret.length > 1)
        {
            // Sort them by depth in the classloader hierarchy (least deeply nested first)
            Arrays.sort(ret,
                new Comparator() {
                        public int compare(Object o1, Object o2)
                        {
                            int depth1 = getDepth((ClassLoader)o1);
                            int depth2 = getDepth((ClassLoader)o2);
                            // Ascending depth order, so loaders closest to the root come first;
                            // depths are small counts, so the subtraction cannot overflow.
                            return depth1 - depth2;
                        }
                    });
        }

        return ret;
    }
    
    /**
     * Counts ancestors above the loader. Example: a loader whose parent has no parent gives 1, a
     * loader with no parent gives 0, and a null loader also gives 0.
     */
    private int getDepth(final ClassLoader loader)
    {
        int depth = 0;
        if (loader != null)
        {
            ClassLoader parent = loader.getParent();
            while(parent != null)
            {
                parent = parent.getParent();
                depth++;
            }
            return depth;
        }
        return depth;
    }

    /**
     * @param caches the metric caches we can use
     * @param anInstrumenter where to find class loaders for the collector
     * @param currentTime a way to know the current time
     */
    public CollectorAgent(

            final MetricCacheList caches,
            final IInstrumenter anInstrumenter,
            final ICurrentTime currentTime)
    {
        // Passes a null downtime calculator, so run() logs a warning instead of recording a
        // downtime metric.
        this(null, caches, anInstrumenter, currentTime);
    }

    /**
     * @param dc the downtime calculator that can be used to determine if the probe
     * was recently rebooted
     * @param caches the metric caches we can use
     * @param anInstrumenter where to find class loaders for the collector
     * @param currentTime a way to know the current time
     */
    public CollectorAgent(

            final DowntimeCalculator dc,
            final MetricCacheList caches,
            final IInstrumenter anInstrumenter,
            final ICurrentTime currentTime)
    {
        onlineCaches = caches;
        classLoaderSource = anInstrumenter;
        this.currentTime = currentTime;
        downtimeCalculator = dc; // this might be null
    } // public CollectorAgent(<largeArgList>)
} // public class CollectorAgent extends AbstractModuleObject
