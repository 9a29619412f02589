/*
 * Gives each location a sampling percentage taken from its root, which is the callee's class and
 * method name or "synchronized", and leaves the yes/no decision to an inner RandomSampleMethod.
 * The first call for a location looks up its root in a DynamicPropertiesUtil table backed by the
 * sampling.roots file in the log directory. Unknown roots are added at the default rate, and the
 * result is cached in LocationData.rootSampleRate. When the properties utility reports a change,
 * propertiesChanged recomputes the cached rate of every known location. propertiesScanned writes
 * the table back to the file only after new roots were added. The only per-thread state is the
 * random generator held in RootSampleData.
 */
package com.melsaro.opal.capture.sample;

import com.melsaro.diagnostics.common.loader.ModuleLoader;
import com.melsaro.diagnostics.common.loader.SynchronizedPicoContainer;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.util.DynamicPropertiesUtil;
import com.melsaro.opal.capture.JavaProbe;
import com.melsaro.opal.capture.LogDirectoryProvider;
import com.melsaro.opal.capture.api.ILocationMap;
import com.melsaro.opal.capture.api.ILoggerDefines;
import com.melsaro.opal.capture.inst.LocationData;
import com.melsaro.opal.capture.inst.MethodData;
import com.melsaro.opal.capture.util.ThLocalContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Samples each root event with its own sampling rate.
 * 
 * The root of a location is its callee "class.method", or "synchronized" for
 * synchronized locations. Newly discovered roots get the default rate and are
 * written to the "sampling.roots" file in the log directory, where the rate of
 * each root event can be modified. Deleting an entry will not do anything, other
 * than remove the ability to modify that entry's sampling rate.
 */
public class RootNodeSampleMethod extends SampleMethod implements ILoggerDefines,
                                                                  DynamicPropertiesUtil.Listener {
    /**
     * Name that SampleMethod.getSampleMethod matches, ignoring case, to choose this class.
     */
    public static final
    String METHOD = "roots";

    /**
     * The sampling.roots file in the log directory; the constructor creates it when absent, and
     * propertiesScanned rewrites it.
     */
    private final    File                 rootFile;
    /**
     * Table from root name to rate, loaded from rootFile; lookupByRootName locks on this object
     * while it reads and adds entries.
     */
    private final    DynamicPropertiesUtil rootSampleRates;
    private final    ILocationMap         locationMap;
    /**
     * Set when lookupByRootName adds a root and cleared once propertiesScanned has serialized the
     * table, so the file is rewritten only after additions.
     */
    private          boolean              somethingChanged;
    /**
     * Keeps the warning about locations that have neither a callee method nor the synchronized
     * keyword to at most one log entry.
     */
    private          boolean              unhandledKeywordLogged;

    /**
     * Decision helper whose samplingRate is overwritten with the location's root rate before each
     * delegated call.
     */
    private final RandomSampleMethod random;

    class LocationInfo {
        String rootName;
        short rate;

        public LocationInfo(String name, short rate) {
            this.rootName = name;
            this.rate = rate;
        }
    }

    public String toString() {
        return "Root node method, default " + (int) super.samplingRate + "% of samples";
    }

    /**
     * Rediscovers the rate of every location in the location map, so edited file values also reach
     * locations whose rate was already cached. The entries are first copied while holding the
     * propsUtil lock.
     */
    public void propertiesChanged(DynamicPropertiesUtil propsUtil) {
        Map.Entry[] unused = new Map.Entry[propsUtil.size()];

        synchronized(propsUtil) {
            unused = (Map.Entry[]) propsUtil.entrySet().toArray(unused);
        }

        LocationData[] locations = locationMap.getLocationsArray();
        for(int i = 0; i < locations.length; i++) {
            // Brute force it - update all locations.
            discoverRate(locations[i]);
        }
    }

    public void propertiesScanned(DynamicPropertiesUtil propsUtil) {

        // The initial capacity assumes about 50 bytes per entry. The buffer stays empty when
        // nothing changed, and then no file write happens.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(propsUtil.size() * 50);
        try {
            // Serialization and the flag reset happen under the lock; the file itself is written
            // after the lock is released.
            synchronized(propsUtil) {
                if(somethingChanged) {
                    rootSampleRates.store(baos,
                                          " Discovered root events.\n" +
                                          "# Modify the numerical value on the right of the equals(=) sign to change \n" +
                                          "# the sampling rate for that root event.\n\n" +
                                          "# Deleting an entry will not do anything, other than remove your ability to \n" +
                                          "# modify that entry's sampling rate.\n");
                    somethingChanged = false;
                }

            }
            if(baos.size() > 0) {
                FileOutputStream fos = new FileOutputStream(rootFile);
                fos.write(baos.toByteArray());
                fos.close();
            }
        }
        catch(IOException ioe) {
            // Write failures are logged at SEVERE and not rethrown.
            LoggerManager.log("com.melsaro.opal.capture", Logger.SEVERE, "Unable to write " + rootFile, ioe);
        }
    }

    public boolean shouldSample(ISampleData sData, LocationData ldata, Object fragmentID) {
        RootSampleData     rdata = (RootSampleData) sData;
        // Without a location the default rate is used, truncated to short; for example, 12.9
        // becomes 12.
        short              rate  = (short) super.samplingRate;

        if(ldata != null) {
            // A negative rootSampleRate marks a location that has not been resolved yet. After
            // discoverRate it holds the root's rate, so the lookup runs once per location until
            // propertiesChanged refreshes it.
            if(ldata.rootSampleRate < 0) {
                discoverRate(ldata);
            }

            rate = ldata.rootSampleRate;
        }

        // Example: with rate 25 the random method samples only when its draw in 0..99 is below 25,
        // which is about one call in four.
        random.samplingRate = rate;
        return random.shouldSample(rdata.randomSampleData, ldata, null);
    }

    /**
     * Resolves and caches the location's rate. The root is "synchronized" for synchronized
     * locations with no callee; otherwise it is "class.method", such as "a.B.run" for class a.B
     * and method run.
     */
    private void discoverRate(LocationData ldata) {
        short      rate = -1;
        String     rootName = null;
        MethodData mdata    = ldata.calleeMethodData;

        if(mdata == null) {
            // Locations without a callee method: only synchronized ones are handled
            if((ldata.keywords & LocationData.KEY_SYNCHRONIZED) != 0) {
                rootName = "synchronized";
                rate = lookupByRootName(rootName);
            }
            else {
                if(!unhandledKeywordLogged) {
                    // Log only once.
                    unhandledKeywordLogged = true;
                    LoggerManager.warning("com.melsaro.opal.capture",
                                          "Unhandled keyword mask for root sampling " +
                                          ldata.keywords);
                }

                // These locations get the default rate and no table entry, so their rate cannot be
                // tuned in the file.
                rate = (short) super.samplingRate;
            }
        }
        else {
            rootName = new StringBuffer().append(mdata.classData.className)
                .append(".").append(mdata.methodName).toString();
            rate = lookupByRootName(rootName);
        }

        ldata.rootSampleRate = rate;
    }

    /**
     * Returns the stored rate for a root, with fractional values truncated. A missing entry reads
     * as -1; that value, or any other negative value, is replaced by the default rate, stored back
     * as text and flagged for saving.
     */
    private short lookupByRootName(String rootName) {
        synchronized(rootSampleRates) {
            short rate = (short) ((double) rootSampleRates.getProperty(rootName, -1));

            // Unknown root: store it with the default rate
            if (rate < 0) {
                somethingChanged = true;
                rate = (short) super.samplingRate;
                rootSampleRates.setProperty(rootName, rate + "");
            }

            return rate;
        }
    }

    /**
     * Each call returns its own RootSampleData with a fresh random generator; the thread context
     * is not used.
     */
    public ISampleData getSampleData(ThLocalContext threadLocalData) {
        return new RootSampleData(random);
    }

    /**
     * Throws IOException when the roots file cannot be created. The log directory comes from the
     * LogDirectoryProvider held by the probe's module loader, which is cast to
     * SynchronizedPicoContainer.
     */
    public RootNodeSampleMethod(double sampleRate,
                                ILocationMap lmap) throws IOException {
        super(METHOD, sampleRate);

        random = new RandomSampleMethod(sampleRate);
        locationMap      = lmap;
        somethingChanged = false;
        ModuleLoader moduleLoader = JavaProbe.getModuleLoader();
        LogDirectoryProvider mainModule = (LogDirectoryProvider) ((SynchronizedPicoContainer)moduleLoader).getComponentInstanceOfType(LogDirectoryProvider.class);
        rootFile = new File(new StringBuffer().append(mainModule.getLogDir()).append
                            (File.separator).append("sampling.roots").toString());

        // createNewFile leaves an existing file untouched, so previously saved rates are kept.
        rootFile.createNewFile();
        rootSampleRates = DynamicPropertiesUtil.createDynamicPropertiesUtil(rootFile, this, 30);
        rootSampleRates.setShouldClearBeforeReload(false);
    }

    /**
     * Holds the inner random method's per-thread data. RandomSampleMethod.getSampleData ignores
     * its argument, so null is passed.
     */
    class RootSampleData implements ISampleData {
        ISampleData randomSampleData;

        public RootSampleData(RandomSampleMethod random) {
            randomSampleData = random.getSampleData(null);
        }
    }
}
