package com.melsaro.opal.capture;

import com.melsaro.diagnostics.common.loader.AbstractModule;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.modules.timemanager.ICurrentTime;
import com.melsaro.diagnostics.common.util.ComponentInfo;
import com.melsaro.diagnostics.common.util.HtmlHelper;
import com.melsaro.diagnostics.common.util.OrderedShutdownManager;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.Version;
import com.melsaro.diagnostics.common.util.collections.LowmemLinkedList;
import com.melsaro.diagnostics.common.util.symboltable.IStringSymbolTableGen;
import com.melsaro.opal.capture.api.ICaptureModule;
import com.melsaro.opal.capture.api.IInstrumentationModule;
import com.melsaro.opal.capture.api.ILocationMap;
import com.melsaro.opal.capture.api.IObjectPool;
import com.melsaro.opal.capture.api.ISinkMetaData;
import com.melsaro.opal.capture.api.IUTListener;
import com.melsaro.opal.capture.dispatcher.Dispatcher;
import com.melsaro.opal.capture.inst.ClassMapUpdates;
import com.melsaro.opal.capture.inst.LocationData;
import com.melsaro.opal.capture.util.IBufferSink;
import com.melsaro.opal.capture.util.ProbeThreadContext;
import com.melsaro.opal.capture.util.ReusableObjectPool;
import com.melsaro.opal.capture.util.ThLocalContext;
import com.melsaro.opal.util.Timestamp;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Random;

public class CaptureModule extends AbstractModule implements OrderedShutdownManager.ShutdownEvent, ICaptureModule, ILocationMap.IListener, ICurrentTime
{
	private int lastLocation = 0;

	/**
	 * The default link port.
	 */
	public static final int HARD_DEFAULT_PORT_NUMBER = 30003;

	/** the Port number read from default.link.port in the module properties. */
	private int portNumber = HARD_DEFAULT_PORT_NUMBER;

	/** Holds a boolean flag to tell the CaptureModule if the system should be
	 *  capturing data all the time, or just wait for an LR script to request it.
	 */
	private boolean autoCapture;

	/** Set to true when the Probe is exiting, or a shutdown process has begun. */
	private boolean probeIsExiting;

	private final MainModule mainModule;

	/** Holds block of bytes uniquely identifying this process
	 *  for later use on the controller
	 */
	private byte[] uniqueProbeIdentifier;

	private Dispatcher dispatcher;

       /**
        * Module to handle thread context
        */
	private ThreadContextAgent threadContextAgent;

	public CaptureModule(MainModule mainModule, Dispatcher dispatcher)
	{
		this.mainModule = mainModule;
		this.dispatcher = dispatcher;

		// normally autoCapture will never be true here.
		autoCapture = false;

		// default port number
		portNumber = HARD_DEFAULT_PORT_NUMBER;
	}

	/**
	 * Initialize the capture module
	 */
	public void initialize()
	{
		super.initialize();

		// the instrumentation module gets its probe info before any other call:
		// an id for this probe in this JVM (a hash of the class path), the probe's name, and when
		IInstrumentationModule instrumentation = (IInstrumentationModule) getModule("inst");
		instrumentation.setProbeInfo(Integer.toString(System.getProperty("java.class.path", "").hashCode()),
			getProbeId(), System.currentTimeMillis());

		//initialize the function location map
		ILocationMap locationMap = (ILocationMap) getObjectByType(ILocationMap.class);
		locationMap.addListener(this);

		// log some details about the probe we are in
		logDetails();

		PropertiesUtil props = getModuleProperties();

		// initialize the time stamping class to use the correct method.
		Timestamp.initialize(props,
			(mainModule.getActiveProducts() & 1) != 0);

		// check to see if we are doing auto capture.
		autoCapture = props.getProperty(ICaptureModule.AUTO_CAPTURE_PROP, false);
		if (autoCapture)
		{
			// activate capture if we are auto capture.
			AbstractCaptureAgent.anyCaptureActive = true;
			ProbeThreadContext.captureAllThreads(true);
		}

		// set our port number once at startup.
		setPortNumber(props.getProperty("default.link.port", HARD_DEFAULT_PORT_NUMBER),"capture.properties");

		discoverProbeIdentification();

		// *after* the Dispatcher is initialized, we want to
		//		put a shutdown hook for the Dispatcher.
		OrderedShutdownManager.getManager().addShutdownHook(this);

		// look up the thread context agent
		threadContextAgent = (ThreadContextAgent) getObjectByType(ThreadContextAgent.class);
	}

	/**
	 * Discover a unique but comparable value for this probe which can be
	 * used as a secondary identifier for closing off EntryActions active
	 * during process shutdown.
	 */
	private void discoverProbeIdentification(){
		// The identifier is the current timestamp in microseconds followed by
		// a random value seeded from a hash of the probe id.
		Timestamp t = new Timestamp();
		t.timestamp();
		long usTimestamp = t.getTimeInMicroseconds();
		long seed = getProbeId().hashCode();
		Random generator = new Random(seed);
		int random = generator.nextInt(Integer.MAX_VALUE);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(out);
		try{
			data.writeLong(usTimestamp);
			data.writeInt(random);
		} catch(IOException ioe){}
		uniqueProbeIdentifier = out.toByteArray();
	}

	/**
	 *  Get the probe's identification.
	 * @return byte[] A block of bytes which represent this object.
	 */
	public byte[] getProbeIdentification(){
		return uniqueProbeIdentifier;
	}

	private void logSystemProperty(String property)
	{
		StringBuffer buf = new StringBuffer();
		buf.append(property).append(" = ").append(System.getProperty(property));
		LoggerManager.log("com.melsaro.opal.capture", Logger.INFO, buf.toString());
	}

	/**
	 * Log the probe version and system properties.
	 */
	private void logDetails()
	{
		// first log the probe version
		String probeId = getProbeId();
		String probeVersion = Version.initVersionFromFile(new File(JavaProbe.getInstallDir(), "version.txt"));
		String versionLine = "Mercury Diagnostics J2EE Probe '" + probeId + "', version: " + probeVersion;
		System.err.println(versionLine);
		LoggerManager.log("com.melsaro.opal.capture", Logger.INFO, versionLine);
		ComponentInfo probeInfo = ComponentInfo.createProbeInfo(probeId, probeVersion);
		HtmlHelper.setComponentInfo(probeInfo);	/* fix the HtmlHelper so it provides the correct component info */

		if(LoggerManager.isEnabledFor("com.melsaro.opal.capture", Logger.DEBUG))
		{
			// Output all the system properties if we have the right log level.
			Properties systemProps = System.getProperties();
			Enumeration propNames = systemProps.propertyNames();
			LoggerManager.log("com.melsaro.opal.capture", Logger.DEBUG, "System properties:");
			while(propNames.hasMoreElements())
			{
				String propName = (String) propNames.nextElement();
				String propValue = systemProps.getProperty(propName);
				LoggerManager.log("com.melsaro.opal.capture", Logger.DEBUG, propName + "=" + propValue);
			}
		}
		else
		{
			// Log key environment properties
			logSystemProperty("java.version");
			logSystemProperty("java.vm.version");
			logSystemProperty("java.vm.vendor");
			logSystemProperty("java.vm.name");
			logSystemProperty("java.vm.info");
			logSystemProperty("os.name");
			logSystemProperty("os.arch");
			logSystemProperty("os.version");
		}
	}

	/**
	 * Returns an object pool for the given class, or null if pooling is disabled.
	 *
	 * @param c the class of the pooled objects
	 * @return the pool, or null
	 */
	public IObjectPool getSignaturePool(Class c)
	{
		IObjectPool ret = null;

		switch(ProbeThreadContext.objectPoolingScheme)
		{
			case ProbeThreadContext.THREAD_LOCAL:
				ret = new ReusableObjectPool(c, null, ProbeThreadContext.MAX_POOL_LENGTH);
				break;

			default:
				break;
		}
		
		return ret;
	}

	/**
	 * Returns if the probe started shutting down.  If it did, then many operations
	 * are disabled.
	 */
	synchronized public boolean isProbeExiting()
	{
		return probeIsExiting;
	}

	public boolean isSignaturePoolingEnabled()
	{
		return (ProbeThreadContext.objectPoolingScheme == ProbeThreadContext.THREAD_LOCAL);
	}

	public void run()
	{
		// we need to wait until the CaptureModule has all of it's data structures initialized.
		JavaProbe.waitUntilInitialized();

		synchronized(this)
		{
			probeIsExiting = true;
		}

		LoggerManager.log("com.melsaro.opal.capture", Logger.INFO, "CaptureModule:" +
							"OrderedShutdownManager.ShutdownEvent called, cleaning up");

		// we want to disable all capturing.
		updateCapture(0, false);

		// flush pending monitor data and the Probes buffers now.
		flushData(true);

		// close the dispatcher
		if (dispatcher != null)
		{
		    dispatcher.close();
		}
	}

	public int compareTo(Object otherHook)
	{
		//there is only one CaptureModule shutdown, it will run last
		return 1;
	}

	/**
	 * @return The portNumber that the Probe is using to talk to LR.
	 */
	public int getPortNumber()
	{
		return portNumber;
	}

	/**
	 * @param aPortNumber the new portNumber to use
	 */
	public void setPortNumber(int aPortNumber, String source)
	{
		if (aPortNumber > 1024)
		{
			portNumber = aPortNumber;
		}
		else
		{
			LoggerManager.log("com.melsaro.opal.capture", Logger.WARNING,
				"Invalid port number " + aPortNumber + " from " +
				source + ", using " + portNumber);
		}
	}

	/**
	 * Get the Probe Id.
	 * @return The Id of the Probe.
	 */
	public String getProbeId()
	{
		return mainModule.getProbeId().id;
	}

	/**
	 * Get the information about what the Probe is running.
	 * @return a String representing the ProbeData.
	 */
	public String getProbeInfo()
	{
		IInstrumentationModule instrumentation=(IInstrumentationModule)getModule("inst");
		return instrumentation.getProbeInfo();
	}

	public boolean isRemote()
	{
		return false;
	}

	/**
	 * Get all entries still in use.
	 *
	 * @param metaData - the meta data describing the entries you want.
	 * @return the list of cached entries, or null if there is no context agent.
	 */
	public List acquireCachedEntries(ISinkMetaData metaData)
	{
		List entryList = null;

		// build thread list for the dispatcher
		if (AbstractCaptureAgent.contextAgent != null)
		{
			entryList = new  LowmemLinkedList();
			AbstractCaptureAgent.contextAgent.acquireCachedEntries(metaData, entryList);
		}

		return entryList;
	}

	/**
	 * Get map updates for any new locations.
	 *
	 * @param lastRefreshProbeTime the last timestamp at which data were copied.
	 * @param count the maximum number of updates to be returned.
	 * @param startAfterClassName the class name at which the return list should be started.
	 * @return map updates for any new locations.
	 */
	public ClassMapUpdates getClassMapUpdates(long lastRefreshProbeTime, int count, String startAfterClassName)
	{
		IInstrumentationModule instrumentation=(IInstrumentationModule)getModule("inst");
		return instrumentation.getClassMapUpdates(lastRefreshProbeTime, count, startAfterClassName);
	}

	/**
	 * This method enables the metric engine.
	 *
	 * @param activeCaptures Number of active captures that need to activate.
	 * @param allThreads indicates that all threads should be captured.
	 */
	public void updateCapture(int activeCaptures, boolean allThreads)
	{
		LoggerManager.log("com.melsaro.opal.capture", Logger.DEBUG, "updateCapture, active=" +
						  activeCaptures + " allThreads=" + allThreads + ", autoCapture=" + autoCapture);

		// be sure that changing the capture is thread safe.  But, it still
		// won't solve any bugs due to mid thread capture.
		synchronized (this)
		{
			if (activeCaptures > 0)
			{
				AbstractCaptureAgent.anyCaptureActive = true;
			}
			else
			{
				// set anyCaptureActive to the state of autoCapture
				// if there are no captures running anyway.
				AbstractCaptureAgent.anyCaptureActive = autoCapture;
			}

			// allow the autoCapture to override this for all threads.
			ProbeThreadContext.captureAllThreads(allThreads || autoCapture);
		}
	}

	/**
	 * Flush any outstanding MonitorEnter/MonitorExit data to the LR controller.
	 */
	public void flushData()
	{
	    flushData(false);
	}

	private void flushData(boolean fromShutdown)
	{
		// We do not want to call this if we are about to shutdown the probe.
	        if (!fromShutdown && isProbeExiting()) return;
		MonitorCaptureAgent monitorAgent = (MonitorCaptureAgent) getObjectByType(MonitorCaptureAgent.class);
		if (monitorAgent != null)
		{
			ThLocalContext context = ProbeThreadContext.getContext();

			try
			{
				monitorAgent.flushPendingData(context);
			}
			catch (IOException ioe)
			{
				LoggerManager.log("com.melsaro.opal.capture", Logger.SEVERE,
								  "Unable to flush outstanding monitor events.", ioe);
			}
		}

		// flush out the buffers.
		ProbeThreadContext.getBufferPool().flushAndWait();
	}

	/**
	 * Returns the buffer sink for writing buffers
	 */
	public IBufferSink getBufferSink()
	{
		return dispatcher;
	}

	/**
	 * Returns the global symbol map for applications indexes
	 */
	public IStringSymbolTableGen getSymbolTable()
	{
		return ProbeThreadContext.getGlobalSymbolTable();
	}

	/**
     * Update the Location's captureActive flag
     */
    public void updateLocations(LocationData[] list, boolean[] captureActive) {
		LocationData data;
	    for (int i = 0; i < list.length; i++) {
	    	data = list[i];
	    	if (data != null) {
	    		data.captureActive = autoCapture || captureActive[i];
	    	}
	    }
    }

    /**
     * A Location has been added to the location map
     */
    public void locationAdded(LocationData location) {
        if (dispatcher != null) {
            dispatcher.updateLocation(location);
        }
    }

    /**
     * Determines current time
     *
     */
    public Timestamp getCurrentTime()
    {
       Timestamp now = new Timestamp();
       now.timestamp();
       return now;
    }

    /**
     * Determines current time in milliseconds
     *
     */
    public long currentTimeMillis()
    {
       return getCurrentTime().getMilliseconds();
    }

    public void addUTListener(IUTListener utl) {
        AbstractCaptureAgent.UT_EVENT_LISTENER = utl;
    }

    public void setSamplingRate(int rate) {
    	threadContextAgent.setSamplingRate(rate);
    	threadContextAgent.resetRemoteSampling();
    }

    public void setInADRun(boolean run) {
    	threadContextAgent.setInADRun(run);
    }
}
