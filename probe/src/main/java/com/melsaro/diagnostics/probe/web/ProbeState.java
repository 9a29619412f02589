/*
 * Main probe web module. getHandlers builds the status, current time and version handlers and asks
 * ADMediatorControl to add the start and stop run handlers, which also stores this object as their
 * shared state. The module requires authentication, and the status, time and version handlers also
 * check roles on each request. The status page joins HTML fragments from the main module and the
 * mediator manager, while the time and version replies are bare ASCII numbers. The manager, clock
 * and main module are fixed at construction and exposed through getters for the other handlers.
 */
package com.melsaro.diagnostics.probe.web;

import com.melsaro.diagnostics.common.modules.timemanager.ICurrentTime;
import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;
import com.melsaro.diagnostics.common.modules.webserver.handlers.SimpleSecurityHandler;
import com.melsaro.diagnostics.common.util.StringByteEncoder;
import com.melsaro.diagnostics.common.util.Version;
import com.melsaro.diagnostics.probe.IMainModule;
import com.melsaro.diagnostics.probe.enterprise.IMediatorManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.mortbay.http.HttpException;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;
import org.mortbay.http.handler.AbstractHttpHandler;

/**
 * Main handler for the probe web server: status, current time and version pages.
 */
public class ProbeState extends AbstractWebServerModule
{
	public ProbeState(ICurrentTime currentTime, IMediatorManager manager, IMainModule mainModule)
	{
		this.currentTime = currentTime;
		this.manager = manager;
		this.mainModule = mainModule;
	}
	
	
	public IMediatorManager getMediatorManager() {
		return this.manager;
	}
	
	public IMainModule getMainModule() {
		return this.mainModule;
	}
	
	 /* (non-Javadoc)
	 * @see com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule#getComponentName()
	 */
	public String getComponentName() {
		return "status";
	}
	
	/* (non-Javadoc)
	 * @see com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule#getComponentDescription()
	 */
	public String getComponentDescription() {
		return null;
	}
	
	public Map getHandlers() {
		Map handlers = new HashMap();
		handlers.put("/",new StatusHandler(this));
		handlers.put("/currenttime",new CurrentTimeHandler(this));
		handlers.put("/version",new VersionHandler(this));
		// Until this runs, ADMediatorControl's start and stop methods have no ProbeState to read
		// the manager from.
		ADMediatorControl.addHandlers(handlers, this);
		return handlers;
	}

	/* (non-Javadoc)
	 * @see com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule#requiresAuthentication()
	 */
	protected boolean requiresAuthentication() {
		return true;
	}
	
	/* (non-Javadoc)
	 * @see com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule#requiredPrivileges()
	 */
	protected int requiredPrivileges() {
		return 0;
	}

	public String getResourcePath() {
		return null;
	}
	
	/**
	 * The basic handler for probe status etc.
	 */
	private static class StatusHandler extends AbstractHttpHandler {

		private StatusHandler(ProbeState state) {
			this.owner = state;
		}
		/* (non-Javadoc)
		 * @see org.mortbay.http.HttpHandler#handle(java.lang.String, java.lang.String, org.mortbay.http.HttpRequest, org.mortbay.http.HttpResponse)
		 */
		public void handle(
			String pathInContext,
			String pathParams,
			HttpRequest request,
			HttpResponse response)
			throws HttpException, IOException	{
			// Only the "change" role is checked for the status page, while the time and version
			// handlers also accept "system".
			if (!SimpleSecurityHandler.verifyPrivileges(request,response,"change")) {
				return;
			}
			StringBuffer message = new StringBuffer("<html>");
			IMediatorManager manager =
				owner.getMediatorManager();
			message.append("<title>");
			owner.mainModule.getStatusTitleString(message);
			message.append(" status");
			message.append("</title>");
			message.append("<body>");
			message.append("Version: <code>");
			// This is the same literal 6 that VersionHandler returns.
			message.append(Version.getVersion()).append(" (wrel: ").append(6).append(") ");
			message.append("</code><hr>");
			
			owner.mainModule.getStatusBodyString(message);
			message.append("<hr>");
			
			// Remembers the length so that an <hr> is added only if the manager appended
			// something; an empty manager section gets no extra divider.
			int length = message.length();
			manager.getStatusBodyString(message);
			if (message.length() > length) {
				message.append("<hr>");
			}
			
			// A relative link, so it resolves to the currenttime handler beside this page.
			message.append("<a href=currenttime>Probe's current Timestamp</a>");
			message.append("</body>");
			message.append("</html>");
				
			sendHTMLResponse(message.toString(), response);
		}
		
		final ProbeState owner;
	}
	
	
	
	private static class CurrentTimeHandler extends AbstractHttpHandler
	{
		private CurrentTimeHandler(ProbeState state) {
			this.owner = state;
		}
		
		public void	handle(
			String pathInContext,
			String pathParams,
			HttpRequest request,
			HttpResponse response)
			throws HttpException, IOException
		{
			if (!SimpleSecurityHandler.verifyPrivileges(request,response,TIME_ROLES,false)) {
				return;
			}
			owner.handleCurrentTime(response);
		}
		
		final ProbeState owner;
	}
	
	
	private static class VersionHandler extends AbstractHttpHandler
	{
		private VersionHandler(ProbeState state) {
			this.owner = state;
		}
		
		public void	handle(
			String pathInContext,
			String pathParams,
			HttpRequest request,
			HttpResponse response)
			throws HttpException, IOException
		{
			if (!SimpleSecurityHandler.verifyPrivileges(request,response,VERSION_ROLES,false)) {
				return;
			}
			// Casting 6 to byte and back to a string gives "6", which is sent as the single ASCII
			// byte for that digit.
			String version = Byte.toString((byte) 6);
			byte[] ret = StringByteEncoder.getAsciiBytes(version);
			sendResponse(ret, response);
		}
		
		final ProbeState owner;
	}
	
	
	private static final String[] TIME_ROLES = new String[]
		{
			"system",
			"change"
		};
		
	private static final String[] VERSION_ROLES = new String[]
		{
			"system",
			"change"
		};
		
		
		private final IMediatorManager manager;
		private final ICurrentTime currentTime;
		private final IMainModule mainModule;
	
	/**
	 * @throws IOException
	 */
	public void handleCurrentTime(HttpResponse response) throws IOException {
		// Without a clock nothing is written here, for both /currenttime and the old id 24
		// request.
		if (null == currentTime) {
			return;
		}
		long current = currentTime.currentTimeMillis();
		// The value goes out as decimal ASCII digits with no newline; for example, 12345 ms
		// becomes the five bytes "12345".
		byte[] ret = StringByteEncoder.getAsciiBytes(Long.toString(current));
		sendResponse(ret, response);
	}
	
}
