package com.melsaro.diagnostics.common.modules.webserver.handlers;

import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;
import com.melsaro.diagnostics.common.modules.webserver.IPingableObject;

import java.io.IOException;

import org.mortbay.http.HttpException;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;
import org.mortbay.http.handler.AbstractHttpHandler;

/**
 * Answers <code>&lt;context&gt;/Ping</code>: pings its object and replies "OK" as text.
 */
public class PingHandler extends AbstractHttpHandler {
    private final IPingableObject target;

    public PingHandler(IPingableObject target) {
        this.target = target;
    }

    public void handle(String pathInContext, String pathParams, HttpRequest request, HttpResponse response)
            throws HttpException, IOException {
        target.ping();
        AbstractWebServerModule.sendTextResponse("OK", response);
    }
}
