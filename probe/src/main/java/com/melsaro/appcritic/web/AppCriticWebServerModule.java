package com.melsaro.appcritic.web;

import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.mortbay.http.HttpException;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;

/**
 * The profiler's web front end, the context <code>/profiler</code> (login and privilege 1). It
 * serves the profile of its {@link IAppCriticData} source, one data path per source method, as
 * XML or as a serialized object (see {@link AbstractHttpRequestHandler}); the transaction is named
 * by the parameter <code>txName</code> (none: all transactions):
 * <ul>
 * <li><code>/methodsData</code>, <code>/topNSQLData</code>, <code>/exceptions</code>,
 * <code>/layerTrend</code>, <code>/transactionTypeTrend</code>: of a transaction;</li>
 * <li><code>/availableSlices</code>, <code>/lwmdData</code>, <code>/probeStatus</code>,
 * <code>/metricsData</code>, <code>/probeID</code>, <code>/threads</code> (the native thread
 * view: process, threads and thread dump);</li>
 * <li><code>/lwmdBaseline</code> takes a collection-leak baseline now, <code>/resetProfileData</code>
 * clears the profile; both answer "OK".</li>
 * </ul>
 * Each request counts as profiler activity and restarts the profile's capture if it was stopped.
 */
public class AppCriticWebServerModule extends AbstractWebServerModule {
    private static final String[] PATHS = {"/methodsData", "/topNSQLData", "/exceptions", "/layerTrend",
        "/transactionTypeTrend", "/availableSlices", "/lwmdData", "/probeStatus", "/metricsData", "/probeID",
        "/threads", "/lwmdBaseline", "/resetProfileData"};

    public static final String TRANSACTION_PARAMETER = "txName";

    protected IAppCriticData appCriticData;

    public String getComponentName() {
        return "profiler";
    }

    protected boolean requiresAuthentication() {
        return true;
    }

    protected int requiredPrivileges() {
        return 1;
    }

    public void setProfileSource(IAppCriticData appCriticData) {
        this.appCriticData = appCriticData;
    }

    protected Map getHandlers() {
        Map handlers = new HashMap();
        for (int i = 0; i < PATHS.length; i++) {
            handlers.put(PATHS[i], new DataHandler(i, appCriticData, this));
        }
        return handlers;
    }

    /** Answers one data path from the profile source. */
    private static class DataHandler extends AbstractHttpRequestHandler {
        private final int path;

        DataHandler(int path, IAppCriticData data, AbstractWebServerModule module) {
            super(data, module);
            this.path = path;
        }

        protected void _handle(String pathInContext, String pathParams, HttpRequest request, HttpResponse response,
                               boolean xmlOutput) throws HttpException, IOException {
            IAppCriticData data = appCriticData;
            if (data == null) {
                sendTextResponse(HttpResponse.__503_Service_Unavailable, "Diagnostics Profiler not enabled: there is no profile source.", response);
                return;
            }
            data.updateLastRequestTime();
            data.startCaptureIfNeeded();
            String txName = request.getParameter(TRANSACTION_PARAMETER);
            Serializable result;
            switch (path) {
            case 0: result = data.getMethodsData(txName); break;
            case 1: result = data.getTopNSQLData(txName); break;
            case 2: result = data.getExceptions(txName); break;
            case 3: result = data.getLayerTrend(txName); break;
            case 4: result = data.getTransactionTypeTrend(txName); break;
            case 5: result = data.getAvailableSlices(); break;
            case 6: result = data.getLWMDData(); break;
            case 7: result = data.getProbeStatus(); break;
            case 8: result = data.getMetricsData(); break;
            case 9: result = data.getProbeID(); break;
            case 10: result = getThreadView(data.getThreadToolInterface(), response); break;
            case 11: data.manualLWMDBaseline(); result = "OK"; break;
            default: data.resetProfileData(); result = "OK"; break;
            }
            if (result instanceof String && !xmlOutput) {
                sendTextResponse((String) result, response);
            } else if (result != null) {
                sendData(result, xmlOutput, request, response);
            }
        }

        /**
         * @return process, threads and thread dump; null after answering 503 if the tool is not initialised
         */
        private static Serializable getThreadView(IThreadTool tool, HttpResponse response) throws IOException {
            if (!tool.isSucessfullyInitialized() && !tool.initialize()) {
                sendTextResponse(HttpResponse.__503_Service_Unavailable, "Thread view not available: the native thread tool is not initialised ("
                        + (tool.isEnabled() ? "it runs on Windows only" : "threads.enabled is false") + ").",
                        response);
                return null;
            }
            HashMap view = new HashMap();
            view.put("process", tool.getProcess());
            view.put("threads", tool.getThreadsInfo());
            view.put("threadDump", tool.getThreadDumps());
            return view;
        }
    }
}
