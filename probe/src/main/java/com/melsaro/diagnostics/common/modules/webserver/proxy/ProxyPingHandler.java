package com.melsaro.diagnostics.common.modules.webserver.proxy;

import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;

import java.io.IOException;

import org.mortbay.http.HttpException;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;
import org.mortbay.http.handler.AbstractHttpHandler;

/**
 * Answers <code>/proxy/proxyPing</code> with "OK", so clients can tell the proxy is up.
 */
public class ProxyPingHandler extends AbstractHttpHandler {
    public void handle(String pathInContext, String pathParams, HttpRequest request, HttpResponse response)
            throws HttpException, IOException {
        AbstractWebServerModule.sendTextResponse("OK", response);
    }
}
