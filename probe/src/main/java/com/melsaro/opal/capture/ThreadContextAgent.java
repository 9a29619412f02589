package com.melsaro.opal.capture;

import com.melsaro.diagnostics.common.loader.IModule;
import com.melsaro.diagnostics.common.loader.ModuleLoader;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.modules.monitoring.IMetricProvider;
import com.melsaro.diagnostics.common.modules.monitoring.LongCounterMetric;
import com.melsaro.diagnostics.common.modules.monitoring.LongSampleAverage;
import com.melsaro.diagnostics.common.util.DynamicPropertiesUtil;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.opal.capture.api.ILocationMap;
import com.melsaro.opal.capture.api.IUTListener;
import com.melsaro.opal.capture.event.HttpJavaMappingEvent;
import com.melsaro.opal.capture.event.StackFrame;
import com.melsaro.opal.capture.event.TxnFragmentEndEvent;
import com.melsaro.opal.capture.event.TxnFragmentStartEvent;
import com.melsaro.opal.capture.inst.LocationData;
import com.melsaro.opal.capture.monitoring.Metrics;
import com.melsaro.opal.capture.proxy.IThreadContext;
import com.melsaro.opal.capture.proxy.Location;
import com.melsaro.opal.capture.proxy.RemoteCaptureProxy;
import com.melsaro.opal.capture.sample.InvalidSampleRateException;
import com.melsaro.opal.capture.sample.SampleMethod;
import com.melsaro.opal.capture.util.HealthStatistics;
import com.melsaro.opal.capture.util.ParameterList;
import com.melsaro.opal.capture.util.ProbeThreadContext;
import com.melsaro.opal.capture.util.ThLocalContext;
import com.melsaro.opal.util.Timestamp;

import java.io.IOException;

public class ThreadContextAgent extends AbstractCaptureAgent implements IThreadContext, DynamicPropertiesUtil.Listener, IMetricProvider
{
    public static final String HEADER_DELIM = ":";
    
    public static final String HEADER_MEDIATOR_DELIM = "#";
    
    /* ===============================================================
     * Attributes
     */

    // Sampling
    private static boolean samplingEnabled = false;
    private static boolean sampleColoredRequests = false;
    private static SampleMethod sampleMethod = null;
    private static SampleMethod remoteSampleMethod = null;
    private static SampleMethod savedSampleMethod = null;
    private static boolean savedSampleColoredRequests = false; 
    private static boolean savedSamplingEnabled;
    private static boolean doNotModifySampleMethod = false;
    private static boolean inADRun = false;
    
    // CPU Timestamps
    private static volatile byte cpuTimeCollectionMethod = 0;
    public static final byte CPU_OFF = 0;
    public static final byte CPU_FRAGMENTS = 1;
    public static final byte CPU_ALL_METHODS = 2;
    private static boolean USING_DD = false;
    
    // Latency Throttling
    public static volatile int latencyTrimMillis = 0;

    // Depth Throttling
    public static volatile int depthTrim = Integer.MAX_VALUE;

    // Exception processing
    public static volatile boolean canThrottleExceptionalMethods = false;

    // Reporting
    private static final LongSampleAverage latencyTrimMetric = new LongSampleAverage("latencyTrim", "time(ms)", "The current latency trim value");
    
    // URI length restrictions
    private static int MAX_URI_LENGTH;
    private static int MAX_UNIQUE_URIS;
    
    private static String EXCEEDED_MAXIMUM_URI;
    private static final LongCounterMetric uniqueURIsMetric = new LongCounterMetric("uniqueURIs", "uniqueURIs", "The number of unique URIs we've added to the symbol table");
    private static boolean SKIP_FIRST_EXECUTION;

    /**
     * A reference to the location map.  This is a read-only reference.
     */
    private final ILocationMap locationMap;

    /* ======================================================================
     * Methods
     */

    /* ======================================================================
     * IModule methods
     */

    public void initialize(IModule module) {
        super.initialize(module);

        // Find whether DeepDiagnostics is active
        ModuleLoader loader = JavaProbe.getModuleLoader();
        MainModule mainModule  = (MainModule) loader.getModule(MainModule.class);

        USING_DD = mainModule.anyProductActive(1);
        
        PropertiesUtil properties = module.getModuleProperties();
        MAX_UNIQUE_URIS = properties.getProperty("maximum.unique.uris", 1000);
        EXCEEDED_MAXIMUM_URI = properties.getProperty("maximum.unique.uris.default", "Maximum number of unique URIs exceeded");
        MAX_URI_LENGTH = properties.getProperty("maximum.uri.length", 320);
        SKIP_FIRST_EXECUTION = properties.getProperty("skip.first.execution", true);        
        if (SKIP_FIRST_EXECUTION) {
            LoggerManager.log("com.melsaro.opal.capture", Logger.INFO, "Configured (capture.properties, skip.first.execution) to only record the second and subsequent executions of server requests");
        }
        else {
            LoggerManager.log("com.melsaro.opal.capture", Logger.INFO, "Configured (capture.properties, skip.first.execution) to record even the first call to a server request");
        }
    }
    
    
    public void postInitialize(IModule module) {
        super.postInitialize(module);
        
        // get dynamic properties for remote sampling, and default behavior
        AbstractCaptureAgent.getDynamicProperties(this, 30);
        Metrics.addMetric(this, latencyTrimMetric);
    }
    
    public static void setLatencyThrottle(int plannedLatencyTrim) {
    	if(Metrics.MONITORING) {
    		latencyTrimMetric.set(plannedLatencyTrim);
    	}
        latencyTrimMillis = plannedLatencyTrim;
        HealthStatistics.setLatencyTrim(plannedLatencyTrim);
    }

    public static void setDepthThrottle(int plannedDepthTrim) {
        depthTrim = plannedDepthTrim;
        HealthStatistics.setDepthTrim(plannedDepthTrim);
    }
    
    
    /* ======================================================================
     * DynamicPropertiesUtil.Listener methods
     */
    
    public void propertiesScanned(DynamicPropertiesUtil properties) {
        // A no-op
    }

    public void propertiesChanged(DynamicPropertiesUtil properties) {
        SampleMethod sampleMethod = ThreadContextAgent.sampleMethod;
        boolean samplingEnabled = ThreadContextAgent.samplingEnabled;
        boolean sampleColoredRequests = ThreadContextAgent.sampleColoredRequests;
        
        // Get CPU Timestamp setting
        int collectionMethod = properties.getProperty("cpu.timestamp.collection.method", 0);
        if(collectionMethod < CPU_OFF || collectionMethod > CPU_ALL_METHODS) {
            LoggerManager.log("com.melsaro.opal.capture", Logger.WARNING, "cpu.collection.method is incorrectly set. Value must be 0, 1, or 2. Defaulting to 0 - no CPU timestamping.");
            collectionMethod = CPU_OFF;
        }
        
        if(collectionMethod > CPU_OFF && !Timestamp.USE_CPU_TIMESTAMPS) {
            LoggerManager.log("com.melsaro.opal.capture", Logger.WARNING, "cpu.collection.method is set to collect CPU time but " +
                               "use.cpu.timestamps in capture.properties is either set to false or could not be initialized. " +
                               "CPU time will not be captured.");
            collectionMethod = CPU_OFF;
        }
            
        if(collectionMethod == CPU_FRAGMENTS && USING_DD) {
            LoggerManager.log("com.melsaro.opal.capture", Logger.WARNING, "cpu.collection.method for server requests only is not supported in " +
                               "DeepDiagnostics mode. Defaulting to the value of use.cpu.timestamps in capture.properties");
            collectionMethod = CPU_ALL_METHODS;
        }
        
        cpuTimeCollectionMethod = (byte)collectionMethod;
        
        try {

            // Has remote sampling changed?
            double remoteRate = properties.getTimeDurationProperty(
                "remote.sampling.rate", (long)180000);
            
            try
            {
                if ((remoteSampleMethod == null) || (remoteRate != remoteSampleMethod.getSampleRate()))
                {
                    remoteSampleMethod = SampleMethod.getSampleMethod("timed", remoteRate, locationMap);
                }
            }
            catch (InvalidSampleRateException e)
            {
                LoggerManager.log("com.melsaro.opal.capture", Logger.SEVERE, e.getMessage() +
                    "defaulting to no remote sampling. Remote instance trees will not be available");
            }

            boolean enabledStatus = properties.getProperty("sampling.enabled", false);
            if (!enabledStatus && samplingEnabled)
            {
                synchronized (ThreadContextAgent.this)
                {
                    samplingEnabled = enabledStatus;
                    sampleMethod = null;
                }
                LoggerManager.log("com.melsaro.opal.capture", Logger.INFO, "Sampling disabled.");
            }
            else if (enabledStatus)
            {            
                double sampleRate = properties.getProperty("sampling.rate", 50D);
                String samplingMethod = properties.getProperty("sampling.method", "percent");
                
                sampleColoredRequests = properties.getProperty("sample.colored.requests", false);

                try
                {
                    if (sampleMethod != null && samplingMethod.equalsIgnoreCase(sampleMethod.getMethodString()))
                    {
                        if (sampleRate != sampleMethod.getSampleRate())
                        {
                            sampleMethod.setSampleRate(sampleRate);
                        }
                    }
                    else
                    {
                        synchronized (ThreadContextAgent.this)
                        {
                            // Create the sampling method
                            sampleMethod = SampleMethod.getSampleMethod(samplingMethod, sampleRate, locationMap);

                            samplingEnabled = enabledStatus && (sampleMethod != null);
                        }
                    }

                    if (samplingEnabled)
                    {
                        LoggerManager.log("com.melsaro.opal.capture", Logger.INFO, new StringBuffer("Sampling enabled : ").append(sampleMethod).toString());
                    }
                }
                catch (InvalidSampleRateException isre)
                {
                    LoggerManager.log("com.melsaro.opal.capture", Logger.WARNING, isre.getMessage() + " -- defaulting to NO sampling.");
                }
            }
        }
        finally
        {
            if (doNotModifySampleMethod)
            {
                // Remember the new settings for later
                savedSamplingEnabled = samplingEnabled;
                savedSampleMethod = sampleMethod;
                savedSampleColoredRequests = sampleColoredRequests;
            }
            else
            {
                ThreadContextAgent.samplingEnabled = samplingEnabled;
                ThreadContextAgent.sampleMethod = sampleMethod;
                ThreadContextAgent.sampleColoredRequests = sampleColoredRequests;
            }
        }
    }


    /* ======================================================================
     * HTTP context methods 
     */

    /**
     * Updates the servlet context.
     */
    public void updateHttpContext(
        Location location,
        String lrStartTransactionName, String lrStartTransactionId,
        String pfmtCaptureTag,
        String tpHostName, String tpSessionName, String tpLocationName, String tpTransactionName, String tpTransactionExecUniqueId,
        String httpColor,
        String requestURI,
        ParameterList parameters)
    {
        if (UT_EVENTS)
        {   
            if (UT_EVENT_LISTENER != null)
            {
                UT_EVENT_LISTENER.event(IUTListener.UPDATE_HTTP_CONTEXT);
            }

            if (LOG_HTTP_CALLS)
            {
                LoggerManager.info("com.melsaro.opal.capture", new StringBuffer()
                    .append("lrStartTxName = ").append(lrStartTransactionName)
                    .append(", lrStartTxId = ").append(lrStartTransactionId)
                    .append(", tpTransactionName").append(tpTransactionName)
                    .append(", tpTransactionName = ").append(tpTransactionName)
                    .append(", tpTransactionExecUniqueId = ").append(tpTransactionExecUniqueId)
                    .append(", httpColor=").append(httpColor)
                    .append(", URI = ").append(requestURI)
                    .toString());
            }
        }
        
        boolean remoteColored = (httpColor != null);
        // Remote colored requests use frame type 24
        byte startFragmentType = remoteColored ? (byte) 24 : TxnFragmentStartEvent.getType();
        ThLocalContext context = ProbeThreadContext.getContext();
        context.httpContextDepth++;
        if (context.httpContextDepth > 1) return;
             
        LocationData locData = shouldCapture(location);

        // Note : We create the http/java mapping event even if context is invalid...
        //        If this is a transaction root and its not captured, we just won't write the
        //        the http/java mapping either.
        if (pfmtCaptureTag != null)
        {
            generateHttpJavaMapping(pfmtCaptureTag, context, locData);
        }        

        // Push this location onto the stack, this assumes all later calls will be 'balanced'
        StackFrame frame = context.pushFrame(startFragmentType, locData);
        
        // Since this method will only be executed once, this is the lowest legal trim value. 
        context.depthOfTopLevelMethods = frame.depth + 1;
        context.minLatencyTrimDepth = context.depthOfTopLevelMethods;

        // Discover the type of the thread
        if (!discoverThreadType(frame, lrStartTransactionName, tpTransactionExecUniqueId))
        {
            return;
        }
        
        // This must be done after discovering the reason
        context.disableThread();
        
        // Now at the beginning of the transaction if this is a transaction root, we need to write the
        // transaction begin event...
        if (locData != null)
        {
            // Nothing to capture for this location
            if (locData.createTransactionEvents == 0)
            {
                return;
            }
            
            boolean captureThisFragment = (locData.createTransactionEvents & context.threadType) != 0;
                        
            // Check if this transaction should be captured via the standard sampling
            // techniques. I.e., do we sample at this point and insert this method on
            // the call stack, along with its level(s) of interest.
            if (samplingEnabled && (frame.depth <= 1) && captureThisFragment)
            {
                // If colored requests may be sampled (or this is a user transaction), perform the sampling test                
                if (sampleColoredRequests || 4 == context.threadType)
                {
                    if (!_passedSampling(context, locData, requestURI)) captureThisFragment = false;
                }
            }

            if (!captureThisFragment && !remoteColored)
            {
                switch (context.threadType)
                {
                    case 8:
                        InfrequentLogger.getInfrequentLogger(
                            LoggerManager.getLogger("com.melsaro.opal.capture"),
                            "SKIPPING_LR_TRANSACTION", null, Long.MAX_VALUE)
                            .warning("Not reporting Load Runner Transaction fragments when not in a run."+
                               "  To avoid this message either select this probe to be included in the run in LoadRunner," +
                               " or don't enable J2EE Diagnostics in Load Runner to treat the load as Real User.  This is only logged once."); 
                        break;
                    case 16:
                        InfrequentLogger.getInfrequentLogger(
                            LoggerManager.getLogger("com.melsaro.opal.capture"),
                            "SKIPPING_BPM_TRANSACTION", null, Long.MAX_VALUE)
                            .warning("Not reporting BPM Transaction fragments when in a Load Runner run."+
                               "  This is only logged once."); 
                            break;
                }
                context.forceDisableThread();
                return;
            }
            
            context.enableThread();
            
            try
            {
                if (parameters != null)
                {
                    requestURI = parameters.getFullURI(requestURI);
                }
                
                int uriToken = -1;
                boolean skip_execution = false;
                if (requestURI != null) 
                {
                    // Check to see if any maximum URI length is exceeded
                    requestURI = checkMaxURIs(requestURI);
                    
                    boolean unseen = SKIP_FIRST_EXECUTION && context.getSymbolTable().lookupToken(requestURI) == null;
                    // Get the token for the URI
                    uriToken = getURIToken(requestURI, context);
                       
                    // If we are skipping the first execution, set it to true
                    if (unseen && context.getSymbolTable().lookupToken(requestURI) != null) {
                        skip_execution = true;
                    }
                    
                    // Save the uriToken
                    context.fragmentSamplingKey = (long) uriToken << 32;
                    
                }
                                
                boolean wroteOkay = false;
                if (remoteColored)
                {
                    byte[] coloring = httpColor.getBytes();
                    Object ret = RemoteCaptureProxy.serverBefore(coloring, locData, uriToken);
                    if (ret != null)
                    {
                        // We don't know for sure if the write succeeded,
                        // so don't try and write again...
                        wroteOkay = true;
                    }
                }
                
                if (!wroteOkay && captureThisFragment)
                {
                    if (context.threadType == 8) 
                    {
                        wroteOkay = TxnFragmentStartEvent.startTransaction(context, frame, lrStartTransactionName, lrStartTransactionId, 8, uriToken); 
                    }
                    else if (context.threadType == 16)
                    {
                        wroteOkay = TxnFragmentStartEvent.startTransaction(context, frame, tpHostName, tpLocationName, tpSessionName, tpTransactionName, tpTransactionExecUniqueId, 16, uriToken); 
                    }
                    
                    // Transaction is being invoked for the first time -- skip (don't capture) it and its children
                    else if (skip_execution) {
                        if (LoggerManager.isEnabledFor("com.melsaro.opal.capture", Logger.DEBUG)) {
                            LoggerManager.debug("com.melsaro.opal.capture", requestURI + " has been executed for the first time and will now be monitored");
                        }
                    }
                    else
                    {
                        wroteOkay = TxnFragmentStartEvent.startTransaction(context, frame, context.threadType, uriToken);
                    }
                }
                                
                if (!wroteOkay)
                {
                    context.forceDisableThread();
                }
            }
            catch (IOException ioe)
            {
                LoggerManager.log("com.melsaro.opal.capture", Logger.SEVERE, "Error writing start transaction", ioe);
            }
            catch (NumberFormatException nfe)
            {
                LoggerManager.log("com.melsaro.opal.capture", Logger.SEVERE, "Error parsing start transaction id: " + lrStartTransactionId, nfe);
            }
        }

    }


    /**
     * Discovers the type of thread this is (LR, BPM or user transaction) and
     * sets it on the frame's context.
     * 
     * @param frame The frame pushed for the request
     * @param lrStartTransactionName The LoadRunner transaction name, if any
     * @param tpTransactionExecUniqueId The BPM transaction execution id, if any
     * @return False for a nested user transaction on a disabled thread, true otherwise
     */
    private final boolean discoverThreadType(
        StackFrame frame,
        String lrStartTransactionName,
        String tpTransactionExecUniqueId)
    {
        if (lrStartTransactionName != null)
        {
            if (Debug.ANY_DEBUG)
            {
                InfrequentLogger.getInfrequentLogger(
                    LoggerManager.getLogger("com.melsaro.opal.capture"),
                    "RECEIVED_LR_TRANSACTION", null, Long.MAX_VALUE)
                    .info("Received at least one LR transaction");
            }
            
            frame.context.threadType = 8;
            
        }
        else if (tpTransactionExecUniqueId != null)
        {
            if (Debug.ANY_DEBUG)
            {
                InfrequentLogger.getInfrequentLogger(
                    LoggerManager.getLogger("com.melsaro.opal.capture"),
                    "RECEIVED_BPM_TRANSACTION", null, Long.MAX_VALUE)
                    .info("Received at least one BPM transaction");
            }
            
            frame.context.threadType = 16;
        }
        else
        {
            if (Debug.ANY_DEBUG)
            {
                InfrequentLogger.getInfrequentLogger(
                    LoggerManager.getLogger("com.melsaro.opal.capture"),
                    "RECEIVED_USER_TRANSACTION", null, Long.MAX_VALUE)
                    .info("Received at least one USER transaction");
            }
            
            frame.context.threadType = 4;

            if (frame.depth > 1 && !frame.context.threadEnabled)
            {
                return false;
            }
        }
        return true;        
    }
    
    public Boolean shouldSampleRemote(ThLocalContext context, LocationData locationData)
    {
        if (context.remoteSampleMethod != remoteSampleMethod)
        {
            synchronized (ThreadContextAgent.this)
            {
                if (remoteSampleMethod != null) context.remoteSampleData = remoteSampleMethod.getSampleData(context);
                context.remoteSampleMethod = remoteSampleMethod;
            }            
        }

        if (context.remoteSampleMethod == null) return Boolean.FALSE;

        if (context.threadType != 16 && !inADRun)
        {
            if (context.remoteSampleMethod.shouldSample(context.remoteSampleData, locationData, null))
            {
                return Boolean.TRUE;
            }
            else
            {
                return Boolean.FALSE;
            }
        }
        else
        {
            // BPM transactions and AD runs are always sampled
            return Boolean.TRUE;
        }
    }
    
    public synchronized void setInADRun(boolean run)
    {
        inADRun = run;
    }
    
    public void resetRemoteSampling()
    {
        synchronized (ThreadContextAgent.this)
        {
            try
            {
                if (remoteSampleMethod != null)
                {
                    remoteSampleMethod = SampleMethod.getSampleMethod("timed",
                        remoteSampleMethod.getSampleRate(), locationMap);
                }
            }
            catch (InvalidSampleRateException e)
            {
            }
        }
    }

    
    private boolean _passedSampling(ThLocalContext context, LocationData locationData, Object fragmentID)
    {        
        if (context.sampleMethod != sampleMethod)
        {
            // Re-stock not only the local sample method, but the local sample metadata as well
            synchronized (ThreadContextAgent.this)
            {
                context.sampleData = sampleMethod.getSampleData(context);
                context.sampleMethod = sampleMethod;
            }
        }
        
        if (!context.sampleMethod.shouldSample(context.sampleData, locationData, fragmentID))
        {
            context.forceDisableThread();
            return false;
        }
        return true;        
    }
    
    
    private void generateHttpJavaMapping(String pfmtCaptureTag, ThLocalContext context, LocationData locData)
    {
        // If we're doing ServletJSP inst, then use the servlet location
        if (null != context.serviceLocation)
        {
            locData = context.serviceLocation;
        }

        if (locData != null)
        {
            try
            {
                HttpJavaMappingEvent.write(context, locData, pfmtCaptureTag);
            }
            catch (IOException ioe)
            {
                LoggerManager.log("com.melsaro.opal.capture", Logger.SEVERE, "Error writing event", ioe);
            }
        }
    }


    public void removeHttpContext(Location location)
    {
        if (UT_EVENTS && UT_EVENT_LISTENER != null)
        {   
            UT_EVENT_LISTENER.event(IUTListener.REMOVE_HTTP_CONTEXT);
        }
        
        ThLocalContext context = ProbeThreadContext.getContext();
        context.httpContextDepth--;
        if (context.httpContextDepth > 0) return;
        
        boolean remoteColored = false;
        
        // Frame type 24 marks a remote colored request
        if (context.currentFrame.type == 24)
        {
            remoteColored = true;
        }
        
        try
        {
            if (context.threadEnabled)
            {            
                LocationData locData = shouldCapture(location);
                if (locData != null)
                {
                    if ((locData.createTransactionEvents & context.threadType) != 0)
                    {
                        if (remoteColored)
                        {
                            RemoteCaptureProxy.serverAfter(context.currentFrame);
                        }
                        else
                        {
                            TxnFragmentEndEvent.endTransaction(context, locData);
                        }
                    }
                }
            }
            popFrame(context, TxnFragmentStartEvent.getType());
            context.depthOfTopLevelMethods = 1; // the parent method
            // Restore the trim depth to the parent frame depth
            context.minLatencyTrimDepth = Math.max(1, context.currentFrame.depth); 
        }
        catch (Throwable t)
        {
            LoggerManager.log("com.melsaro.opal.capture", Logger.SEVERE, "Error processing removeHttpContext", t);
        }
    }



    /* ===============================================================
     * IThreadContext implementation
     */

    public StackFrame pushFrame(ThLocalContext context, LocationData locData, byte frameType)
    {
        // Push this location onto the stack.
        StackFrame currentFrame = context.pushFrame(frameType, locData);

        if (currentFrame.depth > 1)
        {
            // Frames deeper than the depth trim are not captured
            if (currentFrame.depth > depthTrim)
            {
                context.trimEverythingBelowHere();
            }
            return currentFrame;
        }

        if (locData != null)
        {
            // The flags here are set up for a top level method
            context.threadType = 1;

            // Up to now, we've just pushed the frame but haven't done anything about capturing the method
            // This is where we look to see if we should skip the first method execution.  The 
            // locData.skippedTopLevelCall variable avoids the possibility that other threads 
            // would take this path once the probe point is modified to indicate that a method 
            // has been executed.
            if (!locData.skippedTopLevelCall && SKIP_FIRST_EXECUTION) {
                // Skip generating an event for this parent method and it will remain disabled
                context.forceDisableThread();
                // Indicate that we have skipped the top-level method so the next execution is captured
                locData.skippedTopLevelCall = true;
                return currentFrame;
            }
            
            // Check if this transaction should be captured via the standard sampling
            // techniques. I.e., do we sample at this point and insert this method on
            // the call stack, along with its level(s) of interest. If this passes the
            // sample check, we set the threadEnabled flag below...
            if (samplingEnabled)
            {
                if (!_passedSampling(context, locData, null))
                {
                    return currentFrame;
                }
            }
            
            // Start off disabled unless it is a frame should be captured
            context.disableThread();
            if (((locData.createTransactionEvents & context.threadType)) != 0)
            {
                context.enableThread();
            }
        }

        return currentFrame;
    }

    public void popFrame(ThLocalContext context, byte frameType)
    {
        context.popFrame(frameType);
        if (context.currentFrame.depth > 0) // currentFrame is parent frame
        {
            // Re-enable the thread once depth trimming is over
            if (context.depthTrimming)
            {
                context.enableThread();
                context.depthTrimming = false;
            }
            return;
        }

        // We have no current frame, so we've finished popping a top-level method

        // Restore anything to the state we'd like to start methods at
        context.txnId = context.defaultLrTxnId;
        
        context.threadType = 1;
        context.disableThread();
    }

    /* ===============================================================
     * IMetricProvider implementation
     */
    public String getMetricProviderName()
    {
        return "ThreadContext";
    }

    /**
     * Overrides the configured sampling with a "fragments" sample method
     * at the given rate. A negative rate restores the saved settings.
     * @param rate The sample rate, or a negative value to restore
     */
    public synchronized void setSamplingRate(int rate)
    {
        try
        {
            if (rate < 0)
            {
                doNotModifySampleMethod = false;
                sampleMethod = savedSampleMethod;
                samplingEnabled = savedSamplingEnabled;
                sampleColoredRequests = savedSampleColoredRequests;
                return;
            }
            savedSamplingEnabled = samplingEnabled;
            savedSampleMethod = sampleMethod;
            savedSampleColoredRequests = sampleColoredRequests;
            doNotModifySampleMethod = true;
            samplingEnabled = true;
            sampleColoredRequests = false;
            sampleMethod = SampleMethod.getSampleMethod("fragments", rate, locationMap);
        }
        catch (InvalidSampleRateException e)
        {
            LoggerManager.warning("com.melsaro.opal.capture", "Failed to create sample method.", e);
        }
    }

    public static String checkMaxURIs(String requestURI)
    {
        // Check be sure the URI is not too long
        if (requestURI.length() > MAX_URI_LENGTH)
        {
            InfrequentLogger.getInfrequentLogger(LoggerManager.getLogger("com.melsaro.opal.capture"), "over_max_uri_length", "under_max_uri_length", Long.MAX_VALUE)
                .info(new StringBuffer()
                .append(requestURI)
                .append(" exceeds the maximum allowed URI length (")
                .append(MAX_URI_LENGTH)
                .append(") and will be truncated.")
                .toString());
            requestURI = new StringBuffer()
                .append(requestURI.substring(0, MAX_URI_LENGTH))
                .append("...")
                .toString();
        }

        return requestURI;
    }
    
    public static int getURIToken(String requestURI, ThLocalContext context)
    {
        int uriToken = -1;
        
        Integer token = context.getSymbolTable().lookupToken(requestURI);
        
        // URI's token already in symbol table
        if (token != null)
        {
            uriToken = token.intValue();
        }

        // have we reached our maximum number of unique URI's?
        else if (uniqueURIsMetric.longValue() >= MAX_UNIQUE_URIS)
        {
            InfrequentLogger.getInfrequentLogger(LoggerManager.getLogger("com.melsaro.opal.capture"), "over_maxURIs", "under_maxURIs", Long.MAX_VALUE)
                    .warning(new StringBuffer().append("Maximum number of unique URIs (").append(uniqueURIsMetric.longValue())
                        .append(") exceeded when ").append("capturing servlet arguments.").toString());

            // get token or add it as a new one
            uriToken = context.getSymbolTable().getToken(EXCEEDED_MAXIMUM_URI);
        }

        // this is a new unique URI and we have not exceeded our token limit
        else
        {
            uriToken = context.getSymbolTable().getToken(requestURI);
            uniqueURIsMetric.increment(1L);
        }
        
        return uriToken;
    }
    
    /**
     * Check to see if we should capture CPU time when calling context.getTimestamp()
     * If the transaction type is a BPM transaction, we always capture CPU time.
     * Otherwise, we return the cpuTimeCollectionMethod variable.
     * 
     * @param context The ThreadLocalContext
     */
    public static byte getCpuTimeMethod(ThLocalContext context)
    {
        if(context.threadType == 16)
            return CPU_ALL_METHODS;
        
        // Otherwise, we return the capture CPU method
        return cpuTimeCollectionMethod;
    }
    
    /* ===============================================================
     * Construction 
     */
    public ThreadContextAgent(ILocationMap locationMap)
    {
        this.locationMap = locationMap;
        if (threadContextAgent != null) {
            throw new IllegalStateException("Only one ThreadContextAgent can be created");
        }
        threadContextAgent = this;
    }
}
