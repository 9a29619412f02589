package com.melsaro.opal.capture.util;

import com.melsaro.diagnostics.common.loader.IModule;
import com.melsaro.diagnostics.common.loader.ModuleLoader;
import com.melsaro.diagnostics.common.loader.SynchronizedPicoContainer;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.modules.monitoring.CompoundLongCounterMetric;
import com.melsaro.diagnostics.common.modules.monitoring.IMetricProvider;
import com.melsaro.diagnostics.common.modules.monitoring.LongCounterMetric;
import com.melsaro.diagnostics.common.modules.monitoring.RateMetric;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.symboltable.IStringSymbolTableGen;
import com.melsaro.diagnostics.common.util.symboltable.SafeStringSymbolTableGen;
import com.melsaro.opal.capture.JavaProbe;
import com.melsaro.opal.capture.MainModule;
import com.melsaro.opal.capture.ThreadContextAgent;
import com.melsaro.opal.capture.api.ICaptureModule;
import com.melsaro.opal.capture.monitoring.Metrics;
import com.melsaro.opal.capture.util.debugbp.DebugBPFacade;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class ProbeThreadContext extends ThLocalContext 
{
    
    private static final LongCounterMetric metricSymbolTableEntryCount =
        new LongCounterMetric(
            "# of",
            "symbols",
            "total # of symbols in the symbol table");

    private static final LongCounterMetric metricSymbolTableStringSize =
        new LongCounterMetric(
            "size of",
            "symbols",
            "total size of symbols in the symbol table");

    /**
     * The number of thread contexts currently monitored.
     */
    static final LongCounterMetric metricActiveContextSize =
        new LongCounterMetric(
            "# of",
            "threads",
            "total # of threads monitored by the probe");

    /**
     * The total number of events accepted for processing, aggregated
     * over the per-thread accepted event metrics.
     */
    private static final CompoundLongCounterMetric metricCpndAcceptedEventCount =
        new CompoundLongCounterMetric(
            "accepted",
            "events",
            "total # of events written to the bufferpool");

    /**
     * This metric counts all the potential events that for whatever
     * reason are discarded, aggregated over the per-thread dropped event metrics.
     */
    public static final CompoundLongCounterMetric metricCpndDroppedEventCount =
        new CompoundLongCounterMetric(
            "dropped",
            "events",
            "total # of events seen but dropped");

    /**
     * The number of events that were discarded because they didn't
     * meet the latency threshold configured.
     */
    static final CompoundLongCounterMetric metricCpndLatencyTrimmedEventCount =
        new CompoundLongCounterMetric(
            "latency trimmed",
            "events",
            "The number of events that were latency trimmed");

    private static final CompoundLongCounterMetric metricCpndIgnoredEventCount =
        new CompoundLongCounterMetric(
            "ignored",
            "events",
            "The number of events that were ignored "+
            "(eg, depth trimmed, sampled, etc)");

    /**
     * The number of events that were discarded because they didn't
     * meet the latency threshold configured (as reported by the dispatcher).
     */
    public static final LongCounterMetric
        metricDispatcherLatencyTrimmedEventCount =
            new LongCounterMetric(
                "latency trimmed",
                "events",
                "The number of events that were latency trimmed"
                    + " (by the dispatcher)");

    static {
        metricCpndLatencyTrimmedEventCount.
            addMetric(metricDispatcherLatencyTrimmedEventCount);
    }
    
    /**
     * The number of events that were written to the consumer.
     */
    public static final LongCounterMetric metricDispatchedEventCount =
        new LongCounterMetric(
            "dispatched",
            "events",
            "The number of events that have been dispatched");

    private static final CompoundLongCounterMetric metricCpndBufferedEventCount =
        new CompoundLongCounterMetric(
            "buffered",
            "events",
            "total # of events currently awaiting dispatch");

    /**
     * List of all of the contexts.  The ArrayList is not thread safe;
     * access is synchronized on the threadLocalContext.
     */
    static List localContextList = new ArrayList();
    
    //next id handed out to a new thread context
    static int nextThreadId = 1;

    /**
     * Cached copy of the thread locals, used when the application server
     * forcefully clears thread local contents (Websphere workaround).
     */
    static final WeakHashMap cachedThreadLocals = new WeakHashMap();
    static boolean clearedThreadLocalsLogged = false;
    
    //The threadLocalContext is protected to allow overriding.
    protected static ThreadLocal threadLocalContext = new ThreadLocal() {
        protected synchronized Object initialValue() {
            Thread currentThread = Thread.currentThread();
            ThLocalContext ret = (ThLocalContext) cachedThreadLocals.get(currentThread);
            if (ret == null) {
                int id = nextThreadId;
                nextThreadId = id + 1;
                ret = new ProbeThreadContext(id);
                localContextList.add(ret);
                cachedThreadLocals.put(currentThread, ret);
            } else if (! clearedThreadLocalsLogged) {
                LoggerManager.info(
                    "com.melsaro.opal.capture.util", 
                    "ThreadLocalContext has been forcefully cleared at least once "+
                    "(Websphere workaround activated)"
                );
                clearedThreadLocalsLogged = true;
            }
            metricActiveContextSize.set(localContextList.size());
            return ret;
        }
    };
    
    /**
     * If true, all threads are being captured.  Otherwise, state is per-thread. 
     */
    private static boolean captureAllThreads = false;

    //code defines
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_TRANSACTION = 1;
    public static final int TYPE_NON_TRANSACTION = 2;

    /**
     * Object cache configuration control values
     */
    public static final int NONE = 0;
    public static final int THREAD_LOCAL = 1;

    public static int objectPoolingScheme;

    /**
     * Maximum object pool size.
     */
    public static int MAX_POOL_LENGTH;

    private static final BufferPool bufferPool;

    public static final int EMPTY_STRING;

    /**
     * The table used to share symbols between all threads
     */
    private static final IStringSymbolTableGen symbolTable;
     
    private static Class probeThreadContextClass;
    
    static {
        String threadPoolingScheme;

        // symbol table that counts each newly added symbol
        symbolTable = new SafeStringSymbolTableGen(42) {
            public synchronized int getToken(String value) throws NullPointerException {
                if (Metrics.MONITORING && super.lookupToken(value) == null) {
                    metricSymbolTableEntryCount.increment(1L);
                    metricSymbolTableStringSize.increment(value.length());
                }
                return super.getToken(value);
            }
        };
        EMPTY_STRING = symbolTable.getToken("");
    
       ModuleLoader loader = JavaProbe.getModuleLoader();
        ICaptureModule capture = (ICaptureModule)
            loader.getModule(
                ICaptureModule.class
                );

        ThreadContextAgent latencyAgent =
            (ThreadContextAgent) capture.getObjectByType(
            ThreadContextAgent.class
		);
        
        PropertiesUtil props = capture.getModuleProperties();
        validateProperties(loader, props);

        ThLocalContext.MAX_METHOD_NODES =
            props.getProperty("maximum.method.calls", 1000);

        //maximum object pool size
        MAX_POOL_LENGTH =
            props.getProperty("maximum.object.pool.size", 500);

        threadPoolingScheme =
            props.getProperty("object.pooling.scheme", "shared");

        if (threadPoolingScheme.equalsIgnoreCase("none")) {
            objectPoolingScheme =NONE;
        } else if (threadPoolingScheme.equalsIgnoreCase("threadlocal")) {
            objectPoolingScheme =THREAD_LOCAL;
        } else {
            objectPoolingScheme =THREAD_LOCAL;
        }
        
        // Create the Buffer Pool context callback class that will be passed
        // to the BufferPool

        BufferPool.IBufferPoolThreadContext poolContext =
            new BufferPool.IBufferPoolThreadContext() {
                public int getLatencyThrottle() {
                    return ThreadContextAgent.latencyTrimMillis;
                }
                
                public void setLatencyThrottle(int latency) {
                    ThreadContextAgent.setLatencyThrottle(latency);
                }
                
                public void setCanThrottleExceptionalMethods(boolean value) {
                    ThreadContextAgent.canThrottleExceptionalMethods = value;
                }
                
                public void setDepthThrottle(int depth) {
                    ThreadContextAgent.setDepthThrottle(depth);
                }
                
                public ThLocalContext[] cleanContextList(ThLocalContext[] list) {
                    // Build a list each time through of all of the existing 
                    // contexts, removing the ones that are finished.
                    
                    synchronized(threadLocalContext) {
                        final int localContextSize = localContextList.size();
                        if (list.length < localContextSize) {
                            list = new ThLocalContext[localContextSize + 10];
                        }
                        final Iterator contexts = localContextList.iterator();
                        int index = 0;
                        while (contexts.hasNext()) {
                            ThLocalContext context = (ThLocalContext)contexts.next();
                            list[index] = context;
                            if (!context.cleanupContext()) {
                                contexts.remove();
                                context.finished();
                            }
                            ++index;
                        }
                        for (int clearIndex = localContextSize; clearIndex < list.length; ++clearIndex) {
                            list[clearIndex] = null;
                        }
                        metricActiveContextSize.set(localContextList.size());
                        return list;
                    }
                }
            };
        bufferPool = new BufferPool(props, capture, capture.getBufferSink(), poolContext);
        bufferPool.addMetrics();
        bufferPool.start();

        try {
            DebugBPFacade facade = (DebugBPFacade)
                (JavaProbe.getModuleLoader()).getComponentInstanceOfType(
                DebugBPFacade.class
		);
            if (facade != null) {
              facade.setBufferPool(bufferPool);
            }
        } catch (IllegalArgumentException iae) {
          //ignored: the debug facade is optional
          }
        
        if (Metrics.MONITORING) {
            metricCpndBufferedEventCount.addMetric(
                metricCpndAcceptedEventCount);

            metricCpndBufferedEventCount.addMetric(
                metricDispatchedEventCount);
        }

        Metrics.addMetric(
            bufferPool,
            new RateMetric(
                metricCpndAcceptedEventCount));

        Metrics.addMetric(
            bufferPool,
            new RateMetric(
                metricCpndDroppedEventCount));

        Metrics.addMetric(
            bufferPool,
            new RateMetric(
                metricCpndLatencyTrimmedEventCount));
        
        Metrics.addMetric(
            bufferPool,
            new RateMetric(
                metricCpndIgnoredEventCount));

        
        Metrics.addMetric(bufferPool, metricCpndBufferedEventCount);

        IMetricProvider imp =
            new IMetricProvider () {
            public String getMetricProviderName() {return "SymbolTable";}
        };
	
        Metrics.addMetric(imp, metricSymbolTableEntryCount);
        Metrics.addMetric(imp, metricSymbolTableStringSize);

        imp = new IMetricProvider () {
            public String getMetricProviderName() {return "ProbeThreadContext";}
        };
        Metrics.addMetric(imp, metricActiveContextSize);
    }

    public void finished() {
        metricCpndLatencyTrimmedEventCount.
            removeMetric(metricLatencyTrimmedEventCount);

        metricCpndDroppedEventCount.
            removeMetric(metricDroppedEventCount);
        if (Metrics.MONITORING) {
            metricCpndAcceptedEventCount.
                removeMetric(metricAcceptedEventCount);
        }
    }

    public static ProbeThreadContext getContext() {
        return (ProbeThreadContext) threadLocalContext.get();
    }
    
    /**
     * Returns a list of all of the current ThreadContexts.
     *
     * Note that a copy is returned so the caller can iterate
     * through this list safely.
     */
    public static ThLocalContext[] getContextList() {
        ThLocalContext[] contexts;
        synchronized(threadLocalContext) {
            contexts = (ThLocalContext [])
                localContextList.toArray(new ThLocalContext[localContextList.size()]);
        }
        return contexts;
    }
    
    private static void validateProperties(ModuleLoader loader, PropertiesUtil props)
    {
        MainModule mainModule = (MainModule) loader.getModule(
            MainModule.class);
        if (mainModule == null) {
            return; // we can't make any assumptions here
        }
        int active = mainModule.getActiveProducts();
        // bit 1 marks Deep Diagnostics as active
        boolean dd = (active & 1) != 0;
        
        if (dd) {
            if (props.getTimeDurationProperty("minimum.method.latency", 0L) != 0L
                && !props.getProperty("dd.can.trim.latency", false)) {
                LoggerManager.info(

                    ProbeThreadContext.class,
		    
		    "As Deep Diagnostics is enabled, configured minimum.method.latency " +
                    "is ignored.  You can override this behavior by setting " +
                    "'dd.can.trim.latency=true' in capture.properties"); 
               props.setProperty("minimum.method.latency", Integer.toString(0));
                // force to 0, since it won't be honored by DD
            } // latency override check
        }
    } // validateProperties
    
    private static void setMaximumPropertyValue(PropertiesUtil props, String property, int value)
    {
        int current_value = props.getProperty(property, value);
        if (current_value > value) {
            LoggerManager.warning(

                probeThreadContextClass!=null ? probeThreadContextClass : 
                (probeThreadContextClass=
		 loadClass("com.melsaro.opal.capture.util.ProbeThreadContext")),
		
                "Probe trial mode: reset " + property
                        + " to " + value);
            props.setProperty(property, Integer.toString(value) );
        }
    }
    
    private static void setMinimumPropertyValue(PropertiesUtil props, String property, int value)
    {
        int current_value = props.getProperty(property, value);
        if (current_value < value) {
            LoggerManager.warning(
                probeThreadContextClass!=null ? probeThreadContextClass : 
                (probeThreadContextClass=
		 loadClass("com.melsaro.opal.capture.util.ProbeThreadContext")),

                "Probe trial mode: reset " + property + " to " 
                    + value);
            props.setProperty(property, Integer.toString(value) );
        }
    
    } // setPropertyValue


    public static BufferPool getBufferPool() {
        return bufferPool;
    }

    
    public IStringSymbolTableGen getSymbolTable() {
        return symbolTable;
    }

    public static IStringSymbolTableGen getGlobalSymbolTable() {
      return symbolTable;
    }

    public static void captureAllThreads(boolean enabled) {
        synchronized(threadLocalContext) {
            captureAllThreads = enabled;
            if (captureAllThreads) {
                Iterator iterator = localContextList.iterator();
                while (iterator.hasNext()) {
                    ThLocalContext context = (ThLocalContext) iterator.next();
                    context.enableThread();
                }
            }
        }
    } // captureAllThreads
    
    protected int _getTokenForSymbol(String symbol) {
        return symbolTable.getToken(symbol);
    }
    
    public void disableThread() {
        super.threadEnabled = captureAllThreads;
    } // disableThread
    
    /**
     * @return a new DataBuffer instance
     */
    protected DataBuffer _getNewBuffer() {
        return (DataBuffer) bufferPool.getNextAvailable(this);
    }

    protected long getDroppedEventCount() {
        return metricDroppedEventCount.longValue();
    } // getDroppedEventCount

    /**
     * Increments of the per-thread metrics go through these methods.
     */
    protected void incrementAcceptedEventCount(int count) {
        this.metricAcceptedEventCount.increment(count);
    }

    protected void incrementDroppedEventCount(int count) {
        this.metricDroppedEventCount.increment(count);
    }

    public void incrementIgnoredEventCount(int count) {
        this.metricIgnoredEventCount.increment(count);
    }

    public void incrementLatencyTrimmedEventCount(int count) {
        this.metricLatencyTrimmedEventCount.increment(count);
    }

    /**
     * Load and return a Class definition for the passed in String.
     * @param className the name
     * @return the class definition.
     * @throws NoClassDefFoundError if the class name definition
     * is not found by Class.forName.
     */
    static Class loadClass(String className)
            throws NoClassDefFoundError {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage()); 
        }
    }

    /**
     * The total number of events accepted for processing for this
     * thread context.
     */
    protected LongCounterMetric metricAcceptedEventCount;

    /**
     * The total number of events of this thread context that were
     * for whatever reason discarded.
     */
    protected LongCounterMetric metricDroppedEventCount;

    /**
     * The number of events that were discarded because they didn't
     * meet the latency threshold configured.
     */
    public LongCounterMetric metricLatencyTrimmedEventCount;

    public LongCounterMetric metricIgnoredEventCount;
    
    protected ProbeThreadContext(int threadId) {
        super(threadId, captureAllThreads);
        initMetrics();
    } // constructor

    /**
     * Initialize the per-thread metrics and add them to the
     * aggregate metrics.  Used by the constructor.
     */
    private final void initMetrics() {
        this.metricAcceptedEventCount =
            new LongCounterMetric(
                "total",
                "events",
                "total # of events written to the bufferpool for this thread");

        if (Metrics.MONITORING) {
            metricCpndAcceptedEventCount.addMetric(metricAcceptedEventCount);
        }

        this.metricDroppedEventCount =
            new LongCounterMetric("dropped", "events", "todo");

        metricCpndDroppedEventCount.addMetric(metricDroppedEventCount);

        this.metricLatencyTrimmedEventCount =
            new LongCounterMetric(
                "latency trimmed",
                "events",
                "The number of events that were latency trimmed");

        metricCpndLatencyTrimmedEventCount.
            addMetric(metricLatencyTrimmedEventCount);
        
        this.metricIgnoredEventCount =
            new LongCounterMetric(
                "ignored",
                "events",
                "The number of events that were ignored (eg, depth trimmed, sampled, etc)");

        if (Metrics.MONITORING) {
            metricCpndIgnoredEventCount.addMetric(metricIgnoredEventCount);
        }
    }
}

// ProbeThreadContext
