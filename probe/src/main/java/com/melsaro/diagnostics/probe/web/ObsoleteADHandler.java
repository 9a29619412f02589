/*
 * Serves legacy capture-control requests over HTTP as a web server module with no authentication
 * and zero required privileges. When the main module reports enterprise mode, one handler is
 * mounted at "/". It reads the "id" and "action" parameters. Without an action, it answers only
 * the current-time id through the shared probe state. With an action, it checks privileges, then
 * passes POSTed start and stop capture requests to ADMediatorControl and returns its text as the
 * reply.
 */
package com.melsaro.diagnostics.probe.web;

import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;
import com.melsaro.diagnostics.probe.IMainModule;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.mortbay.http.HttpException;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;
import org.mortbay.http.handler.AbstractHttpHandler;

/**
 * Handler for obsolete start/stop capture requests.
 *
 */
public class ObsoleteADHandler extends AbstractWebServerModule
{

	public ObsoleteADHandler(ProbeState probeState, IMainModule theMainModule) {
		this.probeState = probeState;
		this.mainModule = theMainModule;
	}
		/* (non-Javadoc)
		 * @see com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule#getComponentName()
		 */
		public String getComponentName() {
			return "";
		}

		/* (non-Javadoc)
		 * @see com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule#getComponentDescription()
		 */
		public String getComponentDescription() {
			return "";
		}

		/* (non-Javadoc)
		 * @see com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule#getHandlers()
		 */
		public Map getHandlers() {
			Map handlers = new HashMap();
	
			// The "/" mapping exists only in enterprise mode; otherwise the map is empty and this
			// module serves no paths.
			if (mainModule.enterpriseEnabled()) {
				// old AD
				handlers.put("/",new OldADHandler(this));
			}
			
			return handlers;
		}

		public String getResourcePath() {
			return null;
		}

		/* (non-Javadoc)
		 * @see com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule#requiredPrivileges()
		 */
		protected int requiredPrivileges() {
			return 0;
		}

		/* (non-Javadoc)
		 * @see com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule#requiresAuthentication()
		 */
		protected boolean requiresAuthentication() {
			return false;
		}

	private static class OldADHandler extends AbstractHttpHandler {
		private OldADHandler(ObsoleteADHandler obsoleteADHandler) {
			this.owner = obsoleteADHandler;
		}
		public void handle(String pathInContext, String pathParams, HttpRequest request, HttpResponse response) throws HttpException, IOException
		{
			String requestId = request.getParameter("id");
			String action = request.getParameter("action");
		    // A request without an id gets no body written at all.
		    if (null == requestId) {
		    	return;
		    }
			
		    LoggerManager.debug("com.melsaro.opal.capture.web", "ObsoleteADHandler: id=" + requestId + ", action=" + action);
		    String message = null;
		    boolean isPost = request.getMethod().equals("POST");
		    int id = -1;
		    try {
		    	// A non-numeric id jumps to the catch before the action is looked at, e.g. id=abc
		    	// yields "invalid request id: abc".
		    	id = Integer.parseInt(requestId);
				if (null == action) {
					// Only id 24 is served when no action is given; e.g. id=7 gets "Unhandled
					// request id: 7".
					switch (id) {
					case 24: // ICurrentTime
						owner.probeState.handleCurrentTime(response);
						return; // short cut - not a text response
						
					default:
						message = "Unhandled request id: " + requestId;
						break;
					}
				}
				else if (!owner.getSecurityHandler().requirePrivileges(0, request, response)) {
					return; // the login challenge is sent, as for /status/startrun
				}
				else if (action.equals("startcapture")) {
					// A GET gets an error text instead; the whole request is handed on so the
					// mediator can read its own parameters.
					message = isPost ? ADMediatorControl.handleStartRun(request) : "Invalid non-POST request for startRun";
				}
				else if (action.equals("stopcapture")) {
					message = isPost ? ADMediatorControl.handleStopRun(request) : "Invalid non-POST request for stopRun";
				}
				else {
					message = "Unknown request action: " + action;
				}
			}
			catch (NumberFormatException nfe) {
				message = "invalid request id: " + requestId;
				LoggerManager.warning("com.melsaro.opal.capture.web", message);
			}
			// Every branch that did not return early ends here with a non-null message.
			AbstractWebServerModule.sendTextResponse(message, response);
		}
		/**
		 * Lets the static nested handler reach its module's probe state and security handler.
		 */
		final ObsoleteADHandler owner;
	}
	
	private final ProbeState probeState;

	private final IMainModule mainModule;
	
}
