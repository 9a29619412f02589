package com.melsaro.diagnostics.common.modules.webserver.handlers;

import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;
import com.melsaro.diagnostics.common.util.CurrentTimeMillisBridge;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.mortbay.http.HttpException;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;
import org.mortbay.http.handler.AbstractHttpHandler;

/**
 * Lets a smoke-test harness set the probe's clock ({@link CurrentTimeMillisBridge}); the web
 * server registers it only with <code>-Dmercury.smoketime=true</code>.
 * <code>/smoketime/?time=MS</code> stops the clock at MS (a negative MS lets it run again),
 * <code>?advance=MS</code> moves it on; each answer is the clock's time. Needs role "system".
 */
public class SmokeTimeControl extends AbstractWebServerModule {
    public String getComponentName() {
        return "smoketime";
    }

    protected boolean requiresAuthentication() {
        return true;
    }

    protected int requiredPrivileges() {
        return 0;
    }

    protected Map getHandlers() {
        Map handlers = new HashMap();
        handlers.put("/", new AbstractHttpHandler() {
            public void handle(String pathInContext, String pathParams, HttpRequest request, HttpResponse response)
                    throws HttpException, IOException {
                if (!SimpleSecurityHandler.verifyPrivileges(request, response, "system")) {
                    return;
                }
                try {
                    String time = request.getParameter("time");
                    String advance = request.getParameter("advance");
                    if (time != null) {
                        CurrentTimeMillisBridge.setCurrentTimeMillis(Long.parseLong(time));
                    } else if (advance != null) {
                        CurrentTimeMillisBridge.setCurrentTimeMillis(
                            CurrentTimeMillisBridge.currentTimeMillis() + Long.parseLong(advance));
                    }
                } catch (NumberFormatException e) {
                    sendTextResponse(HttpResponse.__400_Bad_Request, e.getMessage(), response);
                    return;
                }
                sendTextResponse(Long.toString(CurrentTimeMillisBridge.currentTimeMillis()), response);
            }
        });
        return handlers;
    }
}
