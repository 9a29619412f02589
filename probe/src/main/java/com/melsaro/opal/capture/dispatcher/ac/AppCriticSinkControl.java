/*
 * Controls the lifecycle of one AppCriticSink: initialize reads the autostart and timeout
 * settings, builds the sink and links it to the AppCritic web module, then either registers it at
 * once or leaves that to the first startDefaultCapture call. A static MutableBoolean shared by all
 * instances stops the sink being registered twice. When autostart is off, a RequestTimeout task on
 * the shared infrequent scheduler unregisters and closes the sink once no request has come within
 * the timeout. It then clears the running flag so a later start can register again.
 */
package com.melsaro.opal.capture.dispatcher.ac;

import com.melsaro.appcritic.web.AppCriticWebServerModule;
import com.melsaro.diagnostics.common.loader.IModule;
import com.melsaro.diagnostics.common.loader.ModuleLoader;
import com.melsaro.diagnostics.common.loader.SynchronizedPicoContainer;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.modules.license.ProfilerLicenseInfo;
import com.melsaro.diagnostics.common.util.InfrequentEventScheduler;
import com.melsaro.diagnostics.common.util.MutableBoolean;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.opal.capture.JavaProbe;
import com.melsaro.opal.capture.api.ICaptureModule;
import com.melsaro.opal.capture.dispatcher.Dispatcher;
import com.melsaro.opal.capture.dispatcher.ISink;
import com.melsaro.opal.capture.dispatcher.ISinkControl;

public class AppCriticSinkControl implements ISinkControl
{

	public void initialize(PropertiesUtil properties)
	{
		// autoStart is static, so the value from the last initialize is what every instance sees.
		autoStart = properties.getProperty(AC_AUTOSTART_PROPERTY, true);
		// If a sink already exists createAppCriticSink returns at once, so a repeat initialize
		// keeps the first sink.
		createAppCriticSink();
		long minTimeout = 90L;
		// ac.timeout is in seconds and defaults to the 90-second minimum; 30 gives 30000 ms, below
		// 90000, so it is raised to 90000 with a warning, while 120 gives 120000 and is kept.
		requestTimeoutInMs = 1000L * properties.getProperty(AC_TIMEOUT_PROPERTY, minTimeout);
		if(requestTimeoutInMs < minTimeout * 1000L)
		{
			requestTimeoutInMs = minTimeout * 1000L;
			LoggerManager.warning(
				AppCriticSinkControl.class, 
				(new StringBuffer()).append("ac.timeout is lower than the minimum of ").append(minTimeout).append(". Using minimum instead").toString());
		}
		ModuleLoader loader = JavaProbe.getModuleLoader();
		ICaptureModule capture = (ICaptureModule)loader.getModule(ICaptureModule.class);
		PropertiesUtil captureProps = capture.getModuleProperties();
		// ac.register.sink comes from the capture module's properties, not the ones passed in;
		// false makes startDefaultCapture return without registering.
		shouldRegisterSink = captureProps.getProperty("ac.register.sink", true);
		if(autoStart)
		{
			startDefaultCapture();
		} else
		{
			LoggerManager.info(
				AppCriticSinkControl.class, 
				"ac.autostart==false, Diagnostics Profiler data collection will start when you first connect");
		}
	}

	public void close()
	{
		sinkDisconnected(appCriticSink);
	}

	private void createAppCriticSink()
	{
		if(appCriticSink != null)
		{
			return;
		}
		try
		{
			ModuleLoader loader = JavaProbe.getModuleLoader();
			AppCriticWebServerModule facade = (AppCriticWebServerModule)loader.getComponentInstanceOfType(AppCriticWebServerModule.class);
			// The Class is looked up by name once and cached in a static field; the loader is cast
			// to SynchronizedPicoContainer for this lookup.
			ProfilerLicenseInfo licenseInfo = (ProfilerLicenseInfo)((SynchronizedPicoContainer)loader).getComponentInstanceOfType(licenseInfoClass != null ? licenseInfoClass : 
				(licenseInfoClass = classForName("com.melsaro.diagnostics.common.modules.license.ProfilerLicenseInfo")));
			// The sink is created even when the web module is missing; only the profile-source
			// link is skipped.
			appCriticSink = new AppCriticSink(dispatcher, this, licenseInfo);
			if(facade != null)
			{
				facade.setProfileSource(appCriticSink);
			} else
			{
				LoggerManager.warning(
					AppCriticSinkControl.class, 
					"Unable to locate app critic web module!");
			}
		}
		catch(IllegalArgumentException iae)
		{
			// Only IllegalArgumentException is caught here; appCriticSink then stays null, so a
			// later call tries creation again.
			LoggerManager.severe(
				AppCriticSinkControl.class, 
				(new StringBuffer()).append("Unable to locate probe's webserver module! ").append(iae).toString(), iae);
		}
	}

	public void startDefaultCapture()
	{
		// The flag is tested and set under its own lock, so concurrent starts, such as autostart
		// and an HTTP request, register only once; registration itself runs outside the lock.
		synchronized(appCriticIsRunning)
		{
			if(appCriticIsRunning.booleanValue() || !shouldRegisterSink)
			{
				return;
			}
			appCriticIsRunning.setValue(true);
		}
		dispatcher.registerSink(appCriticSink);
		// Resets the idle clock so the timeout task does not close a freshly started sink.
		appCriticSink.updateLastRequestTime();
		if(!autoStart)
		{
			// The timeout watch is scheduled only for on-demand starts; an autostarted sink has no
			// idle timeout.
			InfrequentEventScheduler.getSharedInstance().addEvent(new RequestTimeout(), 30);
		}
		LoggerManager.info(
			AppCriticSinkControl.class, 
			"Registered AppCriticSink with the dispatcher");
	}

	public void sinkDisconnected(ISink sink)
	{
		// The sink is removed from the dispatcher before it is closed, with -1 passed as the
		// server time to both calls.
		dispatcher.removeSink(sink, -1L);
		appCriticSink.close(-1L);
	}

	static Class classForName(String s)
	{
		try
		{
			return Class.forName(s);
		}
		catch(ClassNotFoundException e)
		{
			// A missing class is rethrown as NoClassDefFoundError, an Error, so the
			// IllegalArgumentException handler in createAppCriticSink does not catch it.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	public AppCriticSinkControl(Dispatcher dispatcher)
	{
		shouldRegisterSink = true;
		this.dispatcher = dispatcher;
	}

	/**
	 * Static, so every control instance shares one running flag and uses it as the lock.
	 */
	private static MutableBoolean appCriticIsRunning = new MutableBoolean(false);
	private static final String AC_AUTOSTART_PROPERTY = "ac.autostart";
	private static final String AC_TIMEOUT_PROPERTY = "ac.timeout";
	private final Dispatcher dispatcher;
	private AppCriticSink appCriticSink;
	private static boolean autoStart = false;
	private long requestTimeoutInMs;
	private boolean shouldRegisterSink;
	private static Class licenseInfoClass;

	private class RequestTimeout
		implements Runnable
	{

		/**
		 * Decides under the shared lock and closes outside it; with the 90000 ms minimum, a sink
		 * whose last request was 95 s ago is closed, while one at 60 s is left for the next run.
		 */
		public void run()
		{
			boolean shouldCloseSink = false;
			synchronized(AppCriticSinkControl.appCriticIsRunning)
			{
				shouldCloseSink = !AppCriticSinkControl.appCriticIsRunning.booleanValue() || System.currentTimeMillis() - appCriticSink.getLastRequestTime() > requestTimeoutInMs;
				if(shouldCloseSink)
				{
					AppCriticSinkControl.appCriticIsRunning.setValue(false);
				}
			}
			if(shouldCloseSink)
			{
				LoggerManager.info(AppCriticSinkControl.class, (new StringBuffer()).append("No requests received from AppCritic in the last ").append(requestTimeoutInMs / 1000L).append(" seconds.  Closing AppCritic sink.  ").append("This timeout can be changed by editing the ac.timeout property.").toString());
				close();
				// The task removes itself so it stops firing; a later startDefaultCapture
				// schedules a fresh one.
				InfrequentEventScheduler.getSharedInstance().removeEvent(this);
			}
		}

		RequestTimeout()
		{
		}
	}
}
