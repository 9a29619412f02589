package com.melsaro.diagnostics.common.modules.webserver.handlers;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.mortbay.http.HttpContext;
import org.mortbay.http.HttpException;
import org.mortbay.http.HttpHandler;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;
import org.mortbay.http.handler.AbstractHttpHandler;

/**
 * Sends each request of a context to the handler mapped to its path in context: the handler of
 * the exact path, else that of the longest sub-tree key (a key ending in "/", such as
 * "/standalone/") the path starts with. The root key "/" answers only "/" itself, so other
 * paths fall through to the context's resource and 404 handlers. Unmatched requests are left
 * unhandled. Starts and stops the mapped handlers with itself.
 */
public class PathDispatcherHandler extends AbstractHttpHandler {
    private final Map handlers;

    /**
     * @param handlers path in context (String) to {@link HttpHandler}
     */
    public PathDispatcherHandler(Map handlers) {
        this.handlers = new HashMap(handlers);
    }

    /**
     * @return the handler for the path, or null if none matches
     */
    public HttpHandler getHandler(String pathInContext) {
        HttpHandler handler = (HttpHandler) handlers.get(pathInContext);
        if (handler != null) {
            return handler;
        }
        String best = null;
        for (Iterator i = handlers.keySet().iterator(); i.hasNext();) {
            String key = (String) i.next();
            if (key.length() > 1 && key.endsWith("/") && pathInContext.startsWith(key)
                    && (best == null || key.length() > best.length())) {
                best = key;
            }
        }
        return best == null ? null : (HttpHandler) handlers.get(best);
    }

    public void handle(String pathInContext, String pathParams, HttpRequest request, HttpResponse response)
            throws HttpException, IOException {
        HttpHandler handler = getHandler(pathInContext);
        if (handler != null) {
            handler.handle(pathInContext, pathParams, request, response);
        }
    }

    public void initialize(HttpContext context) {
        super.initialize(context);
        for (Iterator i = new HashSet(handlers.values()).iterator(); i.hasNext();) {
            ((HttpHandler) i.next()).initialize(context);
        }
    }

    public void start() throws Exception {
        for (Iterator i = new HashSet(handlers.values()).iterator(); i.hasNext();) {
            ((HttpHandler) i.next()).start();
        }
        super.start();
    }

    public void stop() throws InterruptedException {
        super.stop();
        for (Iterator i = new HashSet(handlers.values()).iterator(); i.hasNext();) {
            ((HttpHandler) i.next()).stop();
        }
    }
}
