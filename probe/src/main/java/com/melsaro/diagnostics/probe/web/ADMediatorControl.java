/*
 * Serves the probe's start-run and stop-run HTTP endpoints. addHandlers stores the ProbeState in a
 * static field and, when enterprise mode is on, registers POST-only handlers that delegate to
 * handleStartRun and handleStopRun. Those two static methods read the mediator manager through
 * that shared state, so addHandlers must run before either is called, including calls from other
 * handlers. Start parses a line-based request body, registers mediators with the manager and
 * starts the run. Stop ends the run and clears the mediators, and each method returns a plain text
 * result for the caller to send.
 */
package com.melsaro.diagnostics.probe.web;

import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;
import com.melsaro.diagnostics.probe.IMainModule;
import com.melsaro.diagnostics.probe.enterprise.ConnectionFailedException;
import com.melsaro.diagnostics.probe.enterprise.DynamicMediatorControl;
import com.melsaro.diagnostics.probe.enterprise.HostPort;
import com.melsaro.diagnostics.probe.enterprise.IMediatorManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.mortbay.http.HttpException;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;
import org.mortbay.http.handler.AbstractHttpHandler;

/**
 * Handlers for starting and stopping AD runs on the mediators.
 *
 */
public abstract class ADMediatorControl extends AbstractHttpHandler
{
	public static void addHandlers(Map handlers, ProbeState theState)
	{
		// Assigned before the enterprise check, so the shared state is set whichever branch is
		// taken.
		state = theState;
		IMainModule mainModule = state.getMainModule();
			if (mainModule.enterpriseEnabled()) {
			handlers.put("/startrun", new ADStartRunHandler());
			handlers.put("/stoprun", new ADStopRunHandler());
		}
	}

	private static class ADStartRunHandler extends ADMediatorControl {
		public void handle(String pathInContext, String pathParams, HttpRequest request, HttpResponse response) throws HttpException, IOException
		{
			String message = null;
			// Any method other than POST gets this error text instead of running start, and a text
			// response is still sent.
			if (!request.getMethod().equals("POST")) {
				message = "Invalid non-POST request for startRun";
			} else {
				message = handleStartRun(request);
			}
			AbstractWebServerModule.sendTextResponse(message, response);
		}
	}
	
	private static class ADStopRunHandler extends ADMediatorControl {
		public void handle(String pathInContext, String pathParams, HttpRequest request, HttpResponse response) throws HttpException, IOException
		{
			String message = null;
			if (!request.getMethod().equals("POST")) {
				message = "Invalid non-POST request for stopRun";
			} else {
				message = handleStopRun(request);
			}
			AbstractWebServerModule.sendTextResponse(message, response);
		}
	}
	
	/**
	 * Handle a Start Capture request
	 */
	public static String handleStartRun(HttpRequest request) {		
		IMediatorManager manager = state.getMediatorManager();
		HostPort[] newMediators = null;
		if (null == manager) {
			return "No registered server manager";
		}

		// Mediators from any earlier run are cleared first, so a body that later fails to parse
		// leaves the manager with none registered.
		manager.removeAllMediators();
		LoggerManager.debug("com.melsaro.opal.capture.web", "ADMediatorControl: startRun");
		
		// Without a protocolversion parameter the body is read as version 1, which has no color
		// percent line and returns a bare "success".
		int protocolVersion = 1;
		String protocolVersionString = request.getParameter("protocolversion");
		if (protocolVersionString != null) {
			try {
				protocolVersion = Integer.parseInt(protocolVersionString);
			} catch (NumberFormatException nfe) {
				// an unparsable version is treated as protocol version 5
				protocolVersion = 5;
			}
		}
		
		try {
			Reader input = new InputStreamReader(request.getInputStream());
			BufferedReader reader = new BufferedReader(input);
			// For version 2, the body lines "run42", "25", "2", "hostA:8080" and "hostB:9090" give
			// run id run42, color percent 25 and two mediators on ports 8080 and 9090. A missing
			// line makes readLine return null, and parsing that throws into the catch at the end.
			String newRunId = reader.readLine();
			String line = null;
			int serverRequestColorPercent = 0;

			if (protocolVersion >= 2) {
				serverRequestColorPercent = Integer.parseInt(reader.readLine());
			}

			List mediators = null;
			int mediatorCount = Integer.parseInt(reader.readLine());
			// A count of zero asks the dynamic mediator control for the run's mediators instead of
			// reading host lines.
			if (mediatorCount == 0) {
				mediators = manager.getDynamicMediatorControl().getMediatorListForAD(newRunId);
			} else {
				String[] hosts = new String[mediatorCount];
				int[] ports = new int[mediatorCount];
				for (int i=0; i<mediatorCount; i++) {
					line = reader.readLine();
					// Each host line must be host:port; any colon-separated tokens after the port
					// are ignored.
					StringTokenizer tokenizer = new StringTokenizer(line, ":");
					hosts[i] = tokenizer.nextToken();
					ports[i] = Integer.parseInt(tokenizer.nextToken());
				}			

				mediators = DynamicMediatorControl.createMediators(hosts, ports, newRunId, state.getMainModule(), manager.getControl());
			}
			newMediators  = (HostPort[]) mediators.toArray(new HostPort[0]);
			// Only version 5 and later reject an empty mediator list; older versions go on to
			// start the run with none. This check also guarantees that element 0 exists for the
			// append below.
			if (protocolVersion >= 5 && newMediators.length == 0) {
				return "start capture failed: no mediators available";
			}
			
			try
			{
				manager.addMediators(newMediators);
 				manager.getControl().startADRun(newRunId, serverRequestColorPercent);
  			}
			catch (ConnectionFailedException cfe)
			{
				// Undoes only the registration just made and returns the exception's own message,
				// without the "start capture failed" prefix.
				manager.removeMediators(newMediators);
				return cfe.getMessage();
			}
			
			StringBuffer response = new StringBuffer("success");
			
			if (protocolVersion >= 5) {
				// Version 5 replies with two lines: "success" and then the mediator OID taken from
				// the first mediator's channel.
				response.append("\n" + newMediators[0].getChannel().getMediatorOID());
			}
			
			return response.toString();
		}
		catch (Throwable t) {
			// Any other failure, such as a bad number or a short body, is logged as severe and
			// returned with this prefix.
			String message = "start capture failed: " + t.getMessage();
			LoggerManager.severe("com.melsaro.opal.capture.web", message);
			return message;
		}
	}
	

	/**
	 * Handle a stop capture request.
	 *
	 */
	public static String handleStopRun(HttpRequest request) {
		IMediatorManager manager = state.getMediatorManager();
		if (null == manager) {
			return "No registered server manager";
		}
		LoggerManager.debug("com.melsaro.opal.capture.web", "ADMediatorControl: stopRun");
		// Stops the run first, then clears the registered mediators, then calls updateAMMediators
		// on the dynamic mediator control; no request body is read.
		manager.getControl().stopADRun();
		manager.removeAllMediators();
		manager.getDynamicMediatorControl().updateAMMediators();
		
		return "success";
	}
	
	/**
	 * Shared by both handlers and by ObsoleteADHandler's calls, and null until addHandlers runs.
	 */
	protected static ProbeState state;
}
