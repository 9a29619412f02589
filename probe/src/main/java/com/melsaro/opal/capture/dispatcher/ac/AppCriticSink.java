/*
 * Turns profiler events from a dispatcher into per-thread call trees, leak-sample data and metric
 * snapshots, and serves them through the IAppCriticData getters. writeEvent routes each event by
 * type to push, pop, discovery or the LWMD sample path, and the private readers pull fields out of
 * the shared DataBuffer at fixed offsets from the event's start index. Each thread gets a
 * ThreadInfo stack in threadInfos; it is created when a top-level frame is pushed and removed once
 * pops empty it. The constructor schedules a LicenseCheckerManager whose license reports flip
 * trialMode, which caps how many threads may be tracked.
 */
package com.melsaro.opal.capture.dispatcher.ac;

import cern.colt.map.OpenIntObjectHashMap;

import com.melsaro.appcritic.io.ProbeStatus;
import com.melsaro.appcritic.web.IAppCriticData;
import com.melsaro.appcritic.web.IThreadTool;
import com.melsaro.diagnostics.capture.jni.ThreadTool;
import com.melsaro.diagnostics.capture.metrics.IMetricCache;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.node.FragmentData;
import com.melsaro.diagnostics.common.data.graph.node.HostData;
import com.melsaro.diagnostics.common.data.graph.node.LayerData;
import com.melsaro.diagnostics.common.data.graph.node.MethodData;
import com.melsaro.diagnostics.common.data.graph.node.MetricData;
import com.melsaro.diagnostics.common.data.graph.node.ObjectLock;
import com.melsaro.diagnostics.common.data.graph.node.ProbeData;
import com.melsaro.diagnostics.common.data.graph.node.RemoteMethodData;
import com.melsaro.diagnostics.common.io.FixedByteArrayDataOutputStream;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.loader.AbstractModuleObject;
import com.melsaro.diagnostics.common.loader.IModule;
import com.melsaro.diagnostics.common.loader.ModuleLoader;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.modules.license.ProfilerLicenseInfo;
import com.melsaro.diagnostics.common.net.registrar.RemoteRegistrar;
import com.melsaro.diagnostics.common.net.server.JRockitLicenseDownloader;
import com.melsaro.diagnostics.common.util.DynamicPropertiesUtil;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.StringHelper;
import com.melsaro.diagnostics.common.util.symboltable.IStringSymbolTableGen;
import com.melsaro.diagnostics.probe.enterprise.RegistrarCommunication;
import com.melsaro.opal.capture.Baseline;
import com.melsaro.opal.capture.Debug;
import com.melsaro.opal.capture.JavaProbe;
import com.melsaro.opal.capture.LWMDCaptureAgent;
import com.melsaro.opal.capture.MainModule;
import com.melsaro.opal.capture.api.ICaptureModule;
import com.melsaro.opal.capture.dispatcher.Dispatcher;
import com.melsaro.opal.capture.dispatcher.ISink;
import com.melsaro.opal.capture.dispatcher.ac.dataModel.ProcessInfo;
import com.melsaro.opal.capture.dispatcher.ac.dataModel.ThreadInfo;
import com.melsaro.opal.capture.dispatcher.ac.dataModel.TransactionProfile;
import com.melsaro.opal.capture.event.CaptureEvent;
import com.melsaro.opal.capture.inst.LocationData;
import com.melsaro.opal.capture.util.DataBuffer;
import com.melsaro.opal.capture.util.EventMeta;
import com.melsaro.opal.capture.util.ProbeThreadContext;
import com.melsaro.opal.capture.util.sql.MethodSQLArgument;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Sink that also acts as the process-level ProcessInfo, so the transaction profiles, lwmdData and
 * SQL settings it uses outside this class belong to the same object that receives events.
 */
class AppCriticSink extends ProcessInfo implements ISink, IAppCriticData{
    
    /**
     * Byte offset of the event's main timestamp from the event's start index: 5 + 8 = 13, so an
     * event at index 100 has its timestamp long at 113.
     */
    private static final int TIMESTAMP_LOW_INDEX = 5 /* event id */ + 8;
    /**
     * Byte offset of the call depth int, read at index + 9 and so just before the timestamp at +
     * 13.
     */
    private static final int DEPTH_INDEX = 9;

    /**
     * Resolves the int tokens carried in events (transaction names, URIs, class names, application
     * names) back to strings.
     */
    private final IStringSymbolTableGen symbolTable;

    /**
     * Per-thread stacks keyed by thread id; entries are added by push for top-level frames and
     * dropped by pop when their stack empties.
     */
    private final OpenIntObjectHashMap threadInfos = new OpenIntObjectHashMap();

    /**
     * Set by a type 20 event so that the next type 19 sample first resets lwmdData and reseeds its
     * baseline.
     */
    private boolean clearLwmdData = false;

    private final PropertiesUtil properties;

    private final ProbeData probeData;
    
    /**
     * Read once from ac.track.transactions (default false); when false, every pushed frame gets a
     * null transaction.
     */
    protected final boolean TRACK_TRANSACTIONS;

    /**
     * Starts true in the constructor and is changed only by license reports; volatile because the
     * scheduler thread writes it while event threads read it.
     */
    protected volatile boolean trialMode;

    /**
     * Read from ac.send.monitor.events (default false); shouldCapture uses it to decide whether
     * synchronized locations are captured at all.
     */
    private final boolean SEND_MONITOR_EVENTS;
    
    private final LWMDCaptureAgent lwmdCaptureAgent;
    
    private final IThreadTool threadToolInterface = new ThreadTool();
    
    /**
     * Wall-clock millis of the latest request; both accessors are synchronized so the 64-bit value
     * is never read half-written.
     */
    private long lastRequestTime;
    
    private AppCriticSinkControl sinkControl;
    
    private IMetricCache metricsCache;
    
    private final ProfilerLicenseInfo licenseInfo;

    /**
     * Lazily resolved and cached by LicenseCheckerManager.run so the class lookup by name runs
     * only on the first pass.
     */
    private static Class registrarCommunicationClass;
    
    public synchronized void updateLastRequestTime() {
    	lastRequestTime = System.currentTimeMillis();
    }
    
    /**
     * Does nothing when the sink was built without a control object.
     */
    public void startCaptureIfNeeded() {
    	if (sinkControl != null) {
    		sinkControl.startDefaultCapture();
    	}
    }
    
    public IThreadTool getThreadToolInterface() {
    	return threadToolInterface;
    }
    
    public synchronized long getLastRequestTime() {
    	return lastRequestTime;
    }
    
    /**
     * Returns the stack for a thread, creating and storing an empty one on first use; unlike push
     * it applies neither the depth rule nor the trial limit.
     */
    private ThreadInfo getPerThreadTrimSet(int threadId){
    	ThreadInfo perThread = (ThreadInfo) threadInfos.get(threadId);
    	if(perThread == null){
    		perThread = new ThreadInfo(this);
    		threadInfos.put(threadId, perThread);
    	}
    	return perThread;
    }

    /**
     * Drops every thread's open stack and resets the accumulated profile data; serverTime is not
     * used.
     */
    public void close(long serverTime){
    	threadInfos.clear();
    	resetProfileData();
    }

    public boolean isClosed(){
        return false;
    }

    public void flush() throws IOException {
        // noop
    }

    public void beginFlushPass(int flushCount){
        // noop
    }

    public boolean captureAllThreads(){
        return true;
    }

    /**
     * Constant answer to the dispatcher, the same for every location.
     */
    public int getTransactionEvents(LocationData locationData){
        return 29;
    }

    public int getDetail(){
        return 0;
    }

    public void acquireCachedEntries(ICaptureModule captureModule){
        // noop
    }

    /**
     * Locations flagged as synchronized are captured only when monitor events are enabled; all
     * other locations are captured.
     */
    public boolean shouldCapture(final LocationData loc){
        if((loc.keywords & LocationData.KEY_SYNCHRONIZED) != 0)
            return SEND_MONITOR_EVENTS;
        else
            return true;
    }

    public boolean shouldDispatch(EventMeta eventMeta){
        return true;
    }

    /**
     * Dispatches on the event type number; any type not listed here is silently ignored.
     */
    public void writeEvent(DataBuffer buffer, EventMeta eventMeta) throws IOException {
        switch(eventMeta.type){
        case 1:
            // fall through
        case 4:
            // fall through
        case 8:
            // fall through
        case 22:
        	// fall through
        case 24:
            // Types 1, 4, 8, 22 and 24 open a frame on the thread's stack.
            push(buffer, eventMeta);
            break;
        case 2:
        	// fall through
        case 9:
        	// fall through
        case 16:
        	// fall through
        case 23:
        	// fall through
        case 25:
            // Types 2, 9, 16, 23 and 25 close the thread's current frame.
            pop(buffer, eventMeta);
            break;
        case 26:
            discovery(buffer, eventMeta);
            break;
        case 19:
            // The reset runs before the sample is added, so the first sample after a type 20 event
            // lands in a cleared store with the agent's current baseline time and auto-baseline.
            if(clearLwmdData){
                lwmdData.clear();

                Baseline baseline = lwmdCaptureAgent.getBaseline();
                long lbts = baseline.getLastBaselineTime();
                lwmdData.setBaselineTimestamp(lbts);
                lwmdData.setBaseline(baseline.getAutoBaseline());

                clearLwmdData = false;
            }
            // The sample period is refreshed on every sample, not only after a reset.
            lwmdData.setSamplePeriod(lwmdCaptureAgent.getSamplePeriod());
            lwmdSample(buffer, eventMeta);
            break;
        case 20:
            // Only sets the flag; the actual reset waits for the next sample event.
            clearLwmdData = true;
            break;
        default:
            break;
        }
    }

    /**
     * Logs the throwable at severe level; the message argument is not used.
     */
    public void handleException(String message, Throwable t){
        LoggerManager
                .severe(
                        AppCriticSink.class,
                        t, t);
    }

    public boolean shouldDispatch(CaptureEvent captureEvent, LocationData loc){
        return true;
    }

    /**
     * Opens a frame for the event's thread, first deciding whether the thread may be tracked at
     * all, then picking the transaction profile and adding the frame data to the thread's stack.
     */
    private void push(DataBuffer buffer, EventMeta event){
        final int depth = getDepth(buffer, event);
        
        ThreadInfo perThread = (ThreadInfo) threadInfos.get(event.threadId);
        // A thread with no stack is admitted only at depth 0 or 1, so every stack starts at a
        // top-level call; deeper events for an untracked thread are dropped until a top-level push
        // arrives.
        if(perThread == null){
        	if (depth > 1) {
        		//we do not want to capture anything below the top
        		return;
        	}
        	else if (trialMode && threadInfos.size()>5) {
            	final String message = "Diagnostics Profiler trial functionality limit exceeded.";
            	// The logger is obtained through InfrequentLogger, so repeated refusals share one
            	// throttled log entry instead of logging per event.
            	Logger logger = InfrequentLogger.getInfrequentLogger(Loggers.ACCONTROL, message, null, Long.MAX_VALUE);
        		logger.info(message);
            	if (Debug.ANY_DEBUG) {
            		Debug.LOG.println(new StringBuffer().append(" -- AC TRIAL -- Skipping event on Thread ").append(event.threadId).toString());
            	}
            	return;
        	}
    		perThread = new ThreadInfo(this);
    		threadInfos.put(event.threadId,perThread);
        }

        final long time = getTimestamp(buffer, event);

        INodeData eventData = getEventData(buffer, event);
        TransactionProfile tx;

        // Transaction choice: none when tracking is off; for type 4 the named transaction from
        // token1 or the shared HTTP real-user profile; for any other type the shared
        // otherTransaction profile.
        if(! TRACK_TRANSACTIONS)
            tx = null;
        else{
            if(event.type == 4){
                if (event.token1 != ProbeThreadContext.EMPTY_STRING) {
                	String txName;
					try {
						// The symbol-table string is decoded as UTF-8 to form the transaction
						// name; if that encoding is unsupported the raw string is used, so the
						// name is never null on that path.
						txName = StringHelper.decode(symbolTable.getString(event.token1), "UTF-8");
					} catch (UnsupportedEncodingException e) {
						txName = symbolTable.getString(event.token1);
					}
                    // The second argument is passed as true to getTransaction for every named
                    // transaction.
                    tx = getTransaction(txName,true);
                } else
                    tx = httpRealUserTransaction;
            }else
                tx = otherTransaction;
        }

        switch(event.type){
            // For type 8 with a positive enter timestamp, an extra lock frame (kind 1, from
            // getEventData) is pushed at enteredTime and popped at time, recording the span
            // between them as its own child; the frame then pushed below uses the same lock name
            // with kind 2, starting at time.
            case 8: {
                final long enteredTime = getMonitorEnterTimestamp(buffer, event);
                if(enteredTime > 0){
                    perThread.pushEvent(eventData, enteredTime, tx, event.instance, depth, event.eventArgument, 0L);
                    perThread.popEvent(null, time, (byte) 0, event.instance, depth, 0L);
                }
                eventData = ObjectLock.getData(probeData, eventData.getName(), (byte) 2);
            }
            // Only type 8 needs extra handling; for every other type the frame from getEventData
            // is pushed unchanged.
            default:
        }
        // Pushes with the thread CPU timestamp, which is already scaled by getThreadTimestamp or
        // -1.
        perThread.pushEvent(eventData, time, tx, event.instance, depth, event.eventArgument, getThreadTimestamp(buffer, event));
    }

    /**
     * Closes the top frame of the event's thread using the flags, start instance and depth read
     * from the event; pops for threads with no stack are ignored.
     */
    private void pop(DataBuffer buffer, EventMeta event){
        final ThreadInfo perThread = (ThreadInfo) threadInfos.get(event.threadId);
        if(perThread == null)
            return;

        final long time = getTimestamp(buffer, event);
        final byte flags = getFlags(buffer, event);
        final int depth = getDepth(buffer, event);

        perThread.popEvent(event.thrown, time, flags, getStartInstance(buffer, event), depth, getThreadTimestamp(buffer, event), 
        		probeData);

        // Once the last frame is popped the entry is removed, so the thread must start again from
        // depth 0 or 1 and no longer counts toward the trial limit.
        if(perThread.getStackSize() == 0){
        	threadInfos.removeKey(event.threadId);
        }
    }

    /**
     * Attaches application name and version to the thread's current stack; ignored for untracked
     * threads.
     */
    private void discovery(DataBuffer buffer, EventMeta event){
        final ThreadInfo perThread = (ThreadInfo) threadInfos.get(event.threadId);
        if(perThread == null){
            return;
        }
        
        String applicationName = null;
        String applicationVersion = null;
        // A negative token means the value is absent, and null is passed on for it.
        if (event.token1 >= 0) {
        	applicationName = symbolTable.getString(event.token1);
        }
        if (event.token2 >= 0) {
        	applicationVersion = symbolTable.getString(event.token2);
        }
        perThread.discover(applicationName, applicationVersion, probeData);
    }

    /**
     * Reads one collection sample from the event and adds it to lwmdData together with the
     * allocating location.
     */
    private void lwmdSample(DataBuffer buffer, EventMeta event){
        final String collectionClass = symbolTable.getString(event.token1);
        final String containedClass = symbolTable.getString(event.token2);
        final int instanceId = getLWMDInstanceId(buffer, event);
        final long allocationTimestamp = getLWMDAllocationTimestamp(buffer, event);
        final long lastIncreaseTimestamp = getLWMDLastIncreaseTimestamp(buffer, event);
        final int size = getLWMDSampleSize(buffer, event);
        final int growth = getLWMDSampleGrowth(buffer, event);
        final byte topNLists = getLWMDSampleTopNLists(buffer, event);
        // Allocation point is class name, a dot and method name, with ":line" appended only for
        // positive line numbers, e.g. com.example.Cache.put:42 or com.example.Cache.put when no
        // line is known.
        String allocationPoint = event.location.containingMethodData.classData.className+"."+
                                 event.location.containingMethodData.methodName;
        if (event.location.lineNumber > 0){
            allocationPoint = allocationPoint + ':'+event.location.lineNumber;
        }

        lwmdData.addSample(instanceId, allocationTimestamp, lastIncreaseTimestamp, collectionClass, containedClass,
                           allocationPoint, size, growth, topNLists);
    }

    /**
     * Builds the node data for a pushed or popped frame: a fragment keyed by URI for type 4, an
     * object lock for types 8 and 9, and a method or remote-method node for every other type.
     */
    private INodeData getEventData(DataBuffer buffer, EventMeta event){
        switch(event.type){
        case 4:
        	{
        		String uri;
             	// A token of -1 means no URI was recorded, and all such requests share the
             	// "-unknown-" fragment.
             	if (event.token5 == -1) {
            		uri = "-unknown-";
            	}
            	else {
            		uri = symbolTable.getString(event.token5);
            	}
            	return FragmentData.getData(probeData, uri);
        	}
        case 8:{
            // The lock name is the class name from the event, prefixed with "class " when the
            // wasClass flag is set; types 8 and 9 differ only in the kind byte passed (1 or 2).
            final int classNameToken = getMonitorClassToken(buffer, event);
            final boolean wasClass = getMonitorWasClass(buffer, event);
            return ObjectLock.getData(probeData, ((wasClass) ? "class " : "") + symbolTable.getString(classNameToken), (byte) 1);
        }

        case 9:{
            final int classNameToken = getMonitorClassToken(buffer, event);
            final boolean wasClass = getMonitorWasClass(buffer, event);
            return ObjectLock.getData(probeData, ((wasClass) ? "class " : "") + symbolTable.getString(classNameToken), (byte) 2);
        }

        default:{
            final LocationData l = event.location;
            String argument = null;
            // Non-SQL event arguments become part of the layer name and the method node; SQL
            // arguments leave both without an argument.
            if (event.eventArgument != null &&
                ! (event.eventArgument instanceof MethodSQLArgument)){
                // SQL arguments are not used for the layer name
                argument = event.eventArgument.getArgumentInstance();
            }
            // The location's configured layer string has its argument token replaced by the
            // argument, or with null when there is none.
            String layerName = LayerData.replaceArgToken(l.sinkData.layer, argument);
            // Type 22 yields a remote-method node; every other type reaching here yields a plain
            // method node with the same inputs.
            if (22 == event.type)
            {
                return RemoteMethodData.getData(probeData, l.calleeMethodData.classData.getClassName(), l.calleeMethodData.methodName,
                    layerName, argument);
            }
            else {
                return MethodData.getData(probeData, l.calleeMethodData.classData.getClassName(), 
                    l.calleeMethodData.methodName, layerName, argument);
            }
        }
        }
    }

    /**
     * Like every reader below, logs an IOException and returns a zero value, so a failed read
     * shows up as timestamp 0, depth 0 or false rather than an exception.
     */
    private long getTimestamp(DataBuffer buffer, EventMeta event){
        final FixedByteArrayDataOutputStream fbaos = buffer.getBuffer();
        final int start = event.index + TIMESTAMP_LOW_INDEX;
        try{
            return fbaos.readLongAtIndex(start);
        }
        catch(IOException e){
            LoggerManager
                    .severe(
                            AppCriticSink.class,
                            e, e);
            return 0;
        }
    }

    /**
     * Reads the thread timestamp long at index + 21, right after the main timestamp, and divides
     * it by 1000, so 2,500,000 becomes 2,500; -1 is passed through unchanged as the no-value
     * marker.
     */
    private long getThreadTimestamp(DataBuffer buffer, EventMeta event){
        final FixedByteArrayDataOutputStream fbaos = buffer.getBuffer();
        final int start = event.index + 13 + 8;
        try{
        	final long actual = fbaos.readLongAtIndex(start);
        	if (actual == -1)
        		return actual;
        	else
        		return actual/1000;
        }
        catch(IOException e){
            LoggerManager
                    .severe(
                            AppCriticSink.class,
                            e, e);
            return 0;
        }
    }
    
    /**
     * Reads the depth int at index + 9; push uses it for the top-level admission rule and both
     * push and pop pass it to the thread's stack.
     */
    private int getDepth(DataBuffer buffer, EventMeta event){
        final FixedByteArrayDataOutputStream fbaos = buffer.getBuffer();
        final int start = event.index + DEPTH_INDEX;
        try{
            return fbaos.readIntAtIndex(start);
        }
        catch(IOException e){
            LoggerManager
                    .severe(
                            AppCriticSink.class,
                            e, e);
            return 0;
        }
    }

    /**
     * Only type 2 events carry flags; every other type gets 0 without touching the buffer.
     */
    private byte getFlags(DataBuffer buffer, EventMeta event){
        if(event.type != 2)
            return 0;

        final FixedByteArrayDataOutputStream fbaos = buffer.getBuffer();
        // Flags byte sits at index + 5 + 24 + 8 + 4 = index + 41.
        final int start = event.index + 5 + 24 + 8 + 4;
        try{
            return fbaos.readByteAtIndex(start);
        }
        catch(IOException e){
            LoggerManager
                    .severe(
                            AppCriticSink.class,
                            e, e);
            return 0;
        }
    }

    /**
     * Reads the start instance int whose offset depends on the type; types without one get -1 and
     * skip the buffer read.
     */
    private int getStartInstance(DataBuffer buffer, EventMeta event){
        final int start;

        switch(event.type){
        case 2:
            // fall through
        case 23:
            // Types 2 and 23 store it at index + 37.
            start = event.index + 5 /* event id */ + 24 + 8;
            break;

        case 9:
            // Type 9 stores it at index + 44.
            start = event.index + 5 /* event id */ + 24 + 15;
            break;

        default:
            return -1;
        }

        final FixedByteArrayDataOutputStream fbaos = buffer.getBuffer();
        try{
            return fbaos.readIntAtIndex(start);
        }
        catch(IOException e){
            LoggerManager
                    .severe(
                            AppCriticSink.class,
                            e, e);
            return 0;
        }
    }

    /**
     * Reads the lock's class-name token int at index + 34.
     */
    private int getMonitorClassToken(DataBuffer buffer, EventMeta event){
        final FixedByteArrayDataOutputStream fbaos = buffer.getBuffer();
        final int start = event.index + 5 /* event id */ + 24 + 5;
        try{
            return fbaos.readIntAtIndex(start);
        }
        catch(IOException e){
            LoggerManager
                    .severe(
                            AppCriticSink.class,
                            e, e);
            return 0;
        }
    }

    /**
     * Reads the boolean at index + 43 that tells getEventData to prefix the lock name with "class
     * ".
     */
    private boolean getMonitorWasClass(DataBuffer buffer, EventMeta event){
        final FixedByteArrayDataOutputStream fbaos = buffer.getBuffer();
        final int start = event.index + 5 /* event id */ + 24 + 14;
        try{
            return fbaos.readBooleanAtIndex(start);
        }
        catch(IOException e){
            LoggerManager
                    .severe(
                            AppCriticSink.class,
                            e, e);
            return false;
        }
    }

    /**
     * Reads the monitor-enter timestamp long at index + 44; push only uses it when it is positive,
     * so 0 from a failed read skips the extra lock frame.
     */
    private long getMonitorEnterTimestamp(DataBuffer buffer, EventMeta event){
        final FixedByteArrayDataOutputStream fbaos = buffer.getBuffer();
        final int start = event.index + 5 /* event id */ + 24 + 15;
        try{
            return fbaos.readLongAtIndex(start);
        }
        catch(IOException e){
            LoggerManager
                    .severe(
                            AppCriticSink.class,
                            e, e);
            return 0;
        }
    }

    /**
     * LWMD sample layout starts after the 13-byte header: instance id int at index + 13.
     */
    private int getLWMDInstanceId(DataBuffer buffer, EventMeta event){
        final FixedByteArrayDataOutputStream fbaos = buffer.getBuffer();
        final int start = event.index + 5 /* event id */ + 8;
        try{
            return fbaos.readIntAtIndex(start);
        }
        catch(IOException e){
            LoggerManager
                    .severe(
                            AppCriticSink.class,
                            e, e);
            return 0;
        }
    }

    private long getLWMDAllocationTimestamp(DataBuffer buffer, EventMeta event){
        final FixedByteArrayDataOutputStream fbaos = buffer.getBuffer();
        // Allocation timestamp long at index + 17.
        final int start = event.index + 5 /* event id */ + 4 + 8;
        try{
            return fbaos.readLongAtIndex(start);
        }
        catch(IOException e){
            LoggerManager
                    .severe(
                            AppCriticSink.class,
                            e, e);
            return 0;
        }
    }

    private long getLWMDLastIncreaseTimestamp(DataBuffer buffer, EventMeta event){
        final FixedByteArrayDataOutputStream fbaos = buffer.getBuffer();
        // Last-increase timestamp long at index + 42, after the size, growth and top-N fields.
        final int start = event.index + 5 /* event id */ + 4 + 8 + 8 + 8 + 4 + 4 + 1;
        try{
            return fbaos.readLongAtIndex(start);
        }
        catch(IOException e){
            LoggerManager
                    .severe(
                            AppCriticSink.class,
                            e, e);
            return 0;
        }
    }

    private int getLWMDSampleSize(DataBuffer buffer, EventMeta event){
        final FixedByteArrayDataOutputStream fbaos = buffer.getBuffer();
        // Sample size int at index + 33.
        final int start = event.index + 5 /* event id */ + 4 + 8 + 8 + 8;
        try{
            return fbaos.readIntAtIndex(start);
        }
        catch(IOException e){
            LoggerManager
                    .severe(
                            AppCriticSink.class,
                            e, e);
            return 0;
        }
    }

    private int getLWMDSampleGrowth(DataBuffer buffer, EventMeta event){
        final FixedByteArrayDataOutputStream fbaos = buffer.getBuffer();
        // Sample growth int at index + 37.
        final int start = event.index + 5 /* event id */ + 4 + 8 + 8 + 8 + 4;
        try{
            return fbaos.readIntAtIndex(start);
        }
        catch(IOException e){
            LoggerManager
                    .severe(
                            AppCriticSink.class,
                            e, e);
            return 0;
        }
    }

    private byte getLWMDSampleTopNLists(DataBuffer buffer, EventMeta event){
        final FixedByteArrayDataOutputStream fbaos = buffer.getBuffer();
        // Top-N lists byte at index + 41.
        final int start = event.index + 5 /* event id */ + 4 + 8 + 8 + 8 + 4 + 4;
        try{
            return fbaos.readByteAtIndex(start);
        }
        catch(IOException e){
            LoggerManager
                    .severe(
                            AppCriticSink.class,
                            e, e);
            return 0;
        }
    }

    /**
     * Snapshot of the global dropped-event counter paired with the current trial flag.
     */
    public Serializable getProbeStatus() {
    	return new ProbeStatus(ProbeThreadContext.metricCpndDroppedEventCount.longValue(), trialMode);
    }
    
    /**
     * Collects the records of the metric cache root's MetricData children, skipping any record
     * without data in the default context; the returned list can be empty.
     */
    public Serializable getMetricsData() {
    	ArrayList records = new ArrayList();
    	
    	Iterator childIterator = metricsCache.getRootNode().getChildIterator(
    			MetricData.class);
    	while (childIterator.hasNext()) {
    		INode metricDataNode = (INode) childIterator.next();
    		
      		IRecord metricRecord = metricDataNode.getRecord();
    		if (! metricRecord.hasAnyData(INode.RecordContext.Default)) {
    			continue;
    		}
    		records.add(metricRecord);
    	}

    	return records;
    }

    /**
     * Looks the main module up through the probe's module loader and returns its probe id string.
     */
    public String getProbeID() {
    	final ModuleLoader ml = JavaProbe.getModuleLoader();
    	final MainModule main = (MainModule) ml.getModule(MainModule.class);
    	return main.getProbeId().id;
    }

    /**
     * Clears collected growth, then forces a new baseline on the agent so later samples are
     * measured from now.
     */
    public void manualLWMDBaseline() {
        lwmdData.clearGrowth();
        lwmdCaptureAgent.getBaseline().forceBaseline();
    }

    /**
     * Wrapper for Class.forName() that handles ClassNotFoundException.
     */
    static Class classForName(String className){
        // Failure to load is rethrown as an Error, so callers need not handle a checked exception.
        try{
            return Class.forName(className);
        }
        catch(ClassNotFoundException e){
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

	/**
	 * Creates the sink.
	 * 
	 * @param dispatcher The dispatcher which feeds the sink.
	 */
	public AppCriticSink(
            Dispatcher dispatcher,
			AppCriticSinkControl sinkControl,
			ProfilerLicenseInfo licenseInfo)
	{
        // The module properties go to the ProcessInfo constructor first; the same properties
        // object is then kept here for the settings read below.
        super(dispatcher.getModule().getModuleProperties());
		symbolTable = dispatcher.getSymbolTable();
        this.sinkControl = sinkControl;
		this.licenseInfo = licenseInfo;
        final IModule thisModule = dispatcher.getModule();
        final ICaptureModule captureModule = dispatcher.getCaptureModule();
        final MainModule mainModule = (MainModule) ((IModule) captureModule).getModule("probe");

		properties = thisModule.getModuleProperties();
		sqlParsingMode = properties.getProperty("sql.parsing.mode", MethodSQLArgument.FULL_QUERY);
		// An sql.parsing.mode outside the NO_QUERY to ORIGINAL_QUERY range falls back to
		// FULL_QUERY.
		if (sqlParsingMode<MethodSQLArgument.NO_QUERY || sqlParsingMode>MethodSQLArgument.ORIGINAL_QUERY) {
			sqlParsingMode = MethodSQLArgument.FULL_QUERY;
		}
		parseSqlInstances = properties.getProperty("sql.parse.instances", true);
        metricsCache = (IMetricCache) thisModule.getObjectByName("appcriticCache");
		// The sink starts in trial mode and reports itself unlicensed until the license checker
		// says otherwise.
		trialMode = true;
		licenseInfo.setLicensed(!trialMode);
		// Schedules the license manager with a scheduler argument of 10; its first run decides
		// which checker to set up.
		RegistrarCommunication.getScheduler().addEvent(new LicenseCheckerManager(dispatcher, mainModule), 10);
        TRACK_TRANSACTIONS = properties.getProperty("ac.track.transactions", false);
        SEND_MONITOR_EVENTS = properties.getProperty("ac.send.monitor.events", false);
        final HostData host = new HostData();
        // Probe data uses the capture module's probe id, an empty second argument and a fresh
        // HostData.
        probeData = new ProbeData(captureModule.getProbeId(), "", host);
        lwmdCaptureAgent = (LWMDCaptureAgent) captureModule.getObjectByName("lwmdCapture");
	}

	/**
	 * This class manages license checks on a regular basis 
	 */
	class LicenseCheckerManager implements Runnable, ProfilerLicenseChecker.Listener {
		/**
		 * Scheduler argument, in seconds, for the recurring license checker: 5 * 60 = 300.
		 */
		private static final int WAIT_BETWEEN_LICENSE_CHECK_SEC = 5 * 60;
		/**
		 * Longest wait in seconds passed when registering the dynamic-properties listener: 2 * 60
		 * = 120.
		 */
		private static final int MAX_WAIT_BETWEEN_PROPS_CHECK_SEC = 2 * 60;
		private final Dispatcher dispatcher;
		private final MainModule main;
		private RemoteRegistrar remote;
		ProfilerLicenseChecker licenseChecker;
		private DynamicPropertiesUtil.Listener propertiesListener;
		
		/**
		 * Scheduler interface.
		 */
		public void run() {
			// When product 2 is active the check needs the remote registrar; otherwise a checker
			// is created with a null remote.
			if (main.anyProductActive(2)) {
				final IModule m =((AbstractModuleObject)dispatcher).getModule();
				// The RegistrarCommunication object is looked up by type in the dispatcher's
				// module, with the Class resolved once and cached in the sink's static field.
				final RegistrarCommunication registrar = (RegistrarCommunication)m.getObjectByType(
						registrarCommunicationClass != null ? registrarCommunicationClass
								: (registrarCommunicationClass = classForName("com.melsaro.diagnostics.probe.enterprise.RegistrarCommunication")));
				remote = registrar.getRemoteRegistrar();
				// Without a remote registrar yet, this manager stays scheduled and retries on its
				// next run.
				if (remote != null) {
					createLicenseChecker();
					createPropertiesListener();
				}
			}
			else {
				// Clears any remote from an earlier run before creating the checker.
				remote = null;
				createLicenseChecker();
			}
		}
		
		/**
		 * Registers a listener only when the properties support dynamic updates; it is kept so
		 * reportLicenseStatus can remove it.
		 */
		private void createPropertiesListener() {
			if (properties instanceof DynamicPropertiesUtil) {
				propertiesListener = new AppCriticSinkClosure(this);
				((DynamicPropertiesUtil)properties).addListener(propertiesListener, MAX_WAIT_BETWEEN_PROPS_CHECK_SEC);
			}
		}
		
		private void createLicenseChecker() {
			// This manager removes its own scheduled event first, so once a checker exists the
			// manager does not run again and the checker takes over on the scheduler.
			RegistrarCommunication.getScheduler().removeEvent(this);
			licenseChecker = new ProfilerLicenseChecker(remote, main, this);
			RegistrarCommunication.getScheduler().addEvent(licenseChecker, WAIT_BETWEEN_LICENSE_CHECK_SEC);
		}
		
		/**
		 * Called by the checker; updates the sink's trial flag and the shared license info, and on
		 * a licensed result stops further checks.
		 */
		public void reportLicenseStatus(boolean licensed) {
			trialMode = !licensed;
			licenseInfo.setLicensed(licensed);
			// A licensed result cancels the checker and removes the properties listener, so a
			// later unlicensed state is never reported by this manager.
			if (licensed) {
				RegistrarCommunication.getScheduler().removeEvent(licenseChecker);
				licenseChecker = null;
				if (properties instanceof DynamicPropertiesUtil) {
					((DynamicPropertiesUtil)properties).removeListener(propertiesListener);
					propertiesListener = null;
				}
				// A missing java.vendor property is treated as empty; when the lowercased vendor
				// contains the checked token, a license file is fetched through the remote
				// registrar into the probe's config directory if needed.
				String vendor = System.getProperty("java.vendor");
				vendor = (vendor == null) ? "" : vendor.toLowerCase();
				if (vendor.indexOf("bea") >= 0) {
					final ModuleLoader ml = JavaProbe.getModuleLoader();
					final File configDir = ml.getConfigDir();
					final JRockitLicenseDownloader downloader = new JRockitLicenseDownloader(configDir);
					downloader.downloadIfNeeded(remote);
				}
			}
		}

		/**
		 * Holds the dispatcher and main module needed by run.
		 */
		public LicenseCheckerManager(Dispatcher dispatcher, MainModule main) {
			this.dispatcher = dispatcher;
			this.main = main;
		}
	}
}
