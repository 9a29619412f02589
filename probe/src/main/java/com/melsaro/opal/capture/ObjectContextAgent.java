/*
 * Keeps a bounded map from an object to the SQL text recorded for it, so later calls can look up
 * that SQL. initialize must run first because it builds the map and reads the settings.
 * updateSQLContext stores a plain MethodSQLArgument. With event caching on, updatePrepareContext
 * instead stores a CachedSQLContext that also carries the thread context and location data.
 * acquireCachedEntries later walks the map under the same lock and collects the cached contexts
 * whose location tiers overlap a given sink. The constructor registers the instance in
 * contextAgent and refuses a second one.
 */
package com.melsaro.opal.capture;

import com.melsaro.diagnostics.common.loader.IModule;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.collections.MRUHashMap;
import com.melsaro.opal.capture.api.ICaptureModule;
import com.melsaro.opal.capture.api.ISinkMetaData;
import com.melsaro.opal.capture.api.IUTListener;
import com.melsaro.opal.capture.dispatcher.SinkMetaData;
import com.melsaro.opal.capture.event.CachedSQLContext;
import com.melsaro.opal.capture.inst.LocationData;
import com.melsaro.opal.capture.proxy.IObjectContext;
import com.melsaro.opal.capture.proxy.Location;
import com.melsaro.opal.capture.util.ProbeThreadContext;
import com.melsaro.opal.capture.util.ThLocalContext;
import com.melsaro.opal.capture.util.WeakMRUHashMap;
import com.melsaro.opal.capture.util.sql.MethodSQLArgument;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ObjectContextAgent extends AbstractCaptureAgent
    implements IObjectContext, MRUHashMap.IMRUMessage
{

    /**
     * Capacity of the map, read from "sql.cache.size" in initialize (default 4096); kept in a
     * field so the overflow warning can report it.
     */
    private int SQL_CACHE_SIZE = 0;

    /**
     * Every read, write and iteration after initialize synchronizes on this map object, so a
     * traversal in acquireCachedEntries cannot interleave with puts from other threads.
     */
    private Map contextMapping;

    /**
     * Control flag determining if SQL to Location mapping should
     * cache events.
     */
    private boolean shouldCacheEvents = true;

    public void initialize(IModule module) {
        super.initialize(module);
        PropertiesUtil properties = module.getModuleProperties();
        SQL_CACHE_SIZE = properties.getProperty(
            "sql.cache.size",
            4096);
        // This agent is passed as the map's MRUHashMap.IMRUMessage callback, which lets the map
        // reach maxSizeReached and log the overflow warning.
        contextMapping =
            new WeakMRUHashMap(SQL_CACHE_SIZE, this);
        this.shouldCacheEvents =
            properties.getProperty(
                "should.cache.events",
                true);
    }

    /* (non-Javadoc)
     * @see com.melsaro.opal.capture.proxy.IObjectContext#getContext(java.lang.Object)
     */
    public Object getContext(Object ob) {
        Object context = null;
        // Yields null when ob was never recorded or its entry is no longer held by the bounded
        // map.
        synchronized (contextMapping) {
            context = contextMapping.get(ob);
        }
        return context;
    }

    /* (non-Javadoc)
     * @see com.melsaro.opal.capture.proxy.IObjectContext#updateSQLContext(com.melsaro.opal.capture.proxy.Location, java.lang.Object, java.lang.String)
     */
    public void updateSQLContext(Location loc, Object ob, String sql) {
        if (UT_EVENTS && UT_EVENT_LISTENER != null){
            UT_EVENT_LISTENER.event(IUTListener.UPDATE_SQL_CONTEXT);
        }
        // A null sql leaves any existing entry for ob untouched rather than clearing it.
        if (sql != null) {
            ProbeThreadContext.getContext();
            MethodSQLArgument sqlContext = new MethodSQLArgument(sql);
            synchronized (contextMapping) {
                contextMapping.put(ob, sqlContext);
            }
        }
    }

    /* (non-Javadoc)
     * @see com.melsaro.opal.capture.proxy.IObjectContext#updatePrepareContext(com.melsaro.opal.capture.proxy.Location, java.lang.Object, java.lang.String)
     */
    public void updatePrepareContext(Location loc, Object ob, String sql) {
        if (UT_EVENTS && UT_EVENT_LISTENER != null){
            UT_EVENT_LISTENER.event(IUTListener.UPDATE_PREPARE_CONTEXT);
        }
        // With caching off, prepare calls take the plain path and store a MethodSQLArgument, which
        // acquireCachedEntries skips because it collects only CachedSQLContext values.
        if (!this.shouldCacheEvents) {
            updateSQLContext(loc, ob, sql);
        }
        else if (sql != null) {
            // The current thread context and the location data are captured now, at prepare time,
            // so the cached entry can later be attributed to a sink.
            ThLocalContext context =
                ProbeThreadContext.getContext();
            LocationData location = this.getLocationData(loc);
            MethodSQLArgument sqlContext =
                new CachedSQLContext(context, location, ob, sql);
            synchronized (contextMapping) {
                contextMapping.put(ob, sqlContext);
            }
        }
    }

    public Object getSQLContext(Object ob) {
        return getContext(ob);
    }

    /**
     * Logs the warning with the configured capacity each time the map invokes it, and always
     * returns false to the map.
     */
    public boolean maxSizeReached(Object key, Object value) {
        LoggerManager.getLogger("com.melsaro.opal.capture").warning(
            "Maximum number of SQL queries cached ("
                + SQL_CACHE_SIZE
                + "). The values of "
                + "some prepared SQL queries will be lost. See "
                + "sql.cache.size in capture.properties.");
        return false;
    }
    

    /**
     * Acquires cached entries from the context mapping.  If caching for events is disabled,
     * then this method does nothing.
     * @param sinkData ISinkMetaData
     * @param entryList List placeholder to put acquired events.
     */
    public void acquireCachedEntries(ISinkMetaData sinkData,
        List entryList) {
        ICaptureModule module = (ICaptureModule) getModule();
        synchronized (this.contextMapping) {
            Iterator iter = this.contextMapping.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                MethodSQLArgument value = (MethodSQLArgument) entry.getValue();
                // Only entries stored by updatePrepareContext with caching on are
                // CachedSQLContext; plain MethodSQLArgument entries are passed over.
                if (value instanceof CachedSQLContext) {
                    CachedSQLContext sqlContext = (CachedSQLContext) value;
                    //must have a valid location to attach to some data sink
                    if (sqlContext.getLocationId() >= 0){ 
                        SinkMetaData locationSinkData = sqlContext.location.sinkData;
                        long tiers = sinkData.getTierDefinition();
                        // Tiers are bitmasks compared by intersection: location tiers 0b0101 and
                        // sink tiers 0b0100 share a bit, so the entry is added, while sink tiers
                        // 0b1010 give 0 and the entry is skipped.
                        if ((locationSinkData.tierDefinition & tiers) != 0) {
                            entryList.add(sqlContext);
                        }
                    }
                }
            }
        }
    }

    /**
     * The first construction stores itself in contextAgent; any later construction throws
     * IllegalStateException instead.
     */
    public ObjectContextAgent() {
        if (contextAgent != null) {
            throw new IllegalStateException(
                "Only one ObjectContextAgent can be created");
        }
        contextAgent = this;
    }

}
