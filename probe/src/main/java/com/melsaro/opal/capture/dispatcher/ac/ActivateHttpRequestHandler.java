/*
 * HTTP handler that checks the AppCritic data it was built with before activation: it answers 503
 * Service Unavailable when there is no data and 424 Failed Dependency when the data is not an
 * AppCriticSink, sending an HTML message each time.
 */
package com.melsaro.opal.capture.dispatcher.ac;

import com.melsaro.appcritic.web.AbstractHttpRequestHandler;
import com.melsaro.appcritic.web.IAppCriticData;
import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;

import java.io.IOException;

import org.mortbay.http.HttpException;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;

public class ActivateHttpRequestHandler extends AbstractHttpRequestHandler {

    protected void _handle(final String pathInContext, final String pathParams, final HttpRequest request, final HttpResponse response, final boolean xmlOutput) throws HttpException, IOException {
        if (super.appCriticData == null) {
            AbstractWebServerModule.sendHTMLResponse(HttpResponse.__503_Service_Unavailable, "No IAppCriticData", response);
            return;
        }
        // Only an AppCriticSink can be activated; any other IAppCriticData implementation is
        // turned away.
        if (!(super.appCriticData instanceof AppCriticSink)) {
            AbstractWebServerModule.sendHTMLResponse(HttpResponse.__424_Failed_Dependency, "IAppCriticData is not a AppCriticSink, cannot activate", response);
            return;
        }

    }


    public ActivateHttpRequestHandler(final IAppCriticData appCriticData, final AbstractWebServerModule ws) {
        super(appCriticData, ws);
    }
}
