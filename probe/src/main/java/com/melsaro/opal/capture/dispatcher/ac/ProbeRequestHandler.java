/*
 * Serves the probe's root page. After the caller passes requirePrivileges(1, ...), it finds the
 * AppCritic sink control through the dispatcher, starts capture on demand, and returns applet HTML
 * that carries the session's query string. Any path other than the root gets no response from this
 * handler.
 */
package com.melsaro.opal.capture.dispatcher.ac;

import com.melsaro.appcritic.web.AbstractHttpRequestHandler;
import com.melsaro.appcritic.web.IAppCriticData;
import com.melsaro.appcritic.web.VendAppletServlet;
import com.melsaro.diagnostics.common.loader.ModuleLoader;
import com.melsaro.diagnostics.common.modules.security.SessionData;
import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;
import com.melsaro.opal.capture.JavaProbe;
import com.melsaro.opal.capture.dispatcher.Dispatcher;

import java.io.IOException;
import java.util.Properties;

import org.mortbay.http.HttpException;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;

public class ProbeRequestHandler extends AbstractHttpRequestHandler {
	
	AppCriticSinkControl sinkControl;
	
	protected void _handle(final String pathInContext, final String pathParams, 
			final HttpRequest request, final HttpResponse response, 
			final boolean xmlOutput) throws HttpException, IOException {
		// Check for authorization.
		final SessionData sessionData;
		// When the check fails the handler returns without writing anything itself, leaving the
		// response to the security handler it was given.
		if (pwsModule.getSecurityHandler().requirePrivileges(1,
				request, response)) {
			sessionData = pwsModule.getSecurityHandler().getSessionData(request);
		}
		else {
			return;
		}
		if (pathInContext.equals("/")) {
			AppCriticSinkControl localSinkControl = null;
			// The control is looked up lazily and cached under this handler's lock; a null result
			// is not cached, so each request repeats the lookup until the control is registered.
			synchronized (this) {
				if (sinkControl == null) {
					ModuleLoader loader = JavaProbe.getModuleLoader();
					Dispatcher dispatcher = (Dispatcher)loader
							.getComponentInstanceOfType(Dispatcher.class);
					sinkControl = (AppCriticSinkControl)dispatcher.getSinkControl("ac.AppCriticSinkControl");
				}
				// Copied to a local so the rest of the request runs outside the lock.
				localSinkControl = sinkControl;
			}
			if (localSinkControl == null) {
				// 503 when no AppCritic sink control is registered with the dispatcher.
				AbstractWebServerModule.sendHTMLResponse(HttpResponse.__503_Service_Unavailable, 
						"Diagnostics Profiler not enabled - please contact Northwind Support.", response);
				return;
			}
			else {
				// Runs on every root request; after the first it returns at once because the
				// running flag is set, unless the idle timeout has cleared it since.
				localSinkControl.startDefaultCapture();
			}
			final Properties params = new Properties();
			// The session's query string reaches the applet as the session_data parameter.
			params.put("session_data", sessionData.getQueryString());
			final String appletHtml = VendAppletServlet.getAppletHtml(params, false, 
					"100%", "100%",
					"/profiler");
			AbstractWebServerModule.sendHTMLResponse(appletHtml, response);
		}
		
	}

	public void handle(final String pathInContext, final String pathParams,
			final HttpRequest request, final HttpResponse response)
			throws HttpException, IOException {
		// The XML flag is worked out and passed on, though the root-page path in _handle never
		// reads it.
		final boolean xmlOutput = isRequestingXmlOutput(request);
		_handle(pathInContext, pathParams, request, response, xmlOutput);
	}

	final ProbeWebServerModule pwsModule;

	public ProbeRequestHandler(ProbeWebServerModule pws, IAppCriticData appcriticData) {
		super(appcriticData, pws);
		pwsModule = pws;
	}

}
