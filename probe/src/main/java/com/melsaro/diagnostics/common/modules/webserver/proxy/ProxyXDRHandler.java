package com.melsaro.diagnostics.common.modules.webserver.proxy;

import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.mortbay.http.HttpException;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;
import org.mortbay.http.handler.AbstractHttpHandler;
import org.mortbay.util.IO;

/**
 * The proxy's relay channels (<code>/proxy/proxyXDR?channel=ID</code>), for two parties that
 * can reach the proxy but not each other: a POST queues its body on the channel (at most
 * {@link #MAX_QUEUED} waiting, else 503); a GET takes the oldest body, waiting up to the channel
 * timeout for one (204 if none came).
 */
public class ProxyXDRHandler extends AbstractHttpHandler {
    public static final int MAX_QUEUED = 100;

    private final long channelTimeout;
    /** channel id -> LinkedList of byte[] */
    private final Map channels = new HashMap();

    public ProxyXDRHandler(long channelTimeout) {
        this.channelTimeout = channelTimeout;
    }

    public void handle(String pathInContext, String pathParams, HttpRequest request, HttpResponse response)
            throws HttpException, IOException {
        String id = request.getParameter("channel");
        if (id == null) {
            AbstractWebServerModule.sendTextResponse(HttpResponse.__400_Bad_Request, "no channel", response);
        } else if ("POST".equals(request.getMethod())) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            IO.copy(request.getInputStream(), body, request.getContentLength());
            boolean queued;
            synchronized (channels) {
                LinkedList queue = (LinkedList) channels.get(id);
                if (queue == null) {
                    channels.put(id, queue = new LinkedList());
                }
                queued = queue.size() < MAX_QUEUED;
                if (queued) {
                    queue.addLast(body.toByteArray());
                    channels.notifyAll();
                }
            }
            AbstractWebServerModule.sendTextResponse(queued ? HttpResponse.__200_OK : HttpResponse.__503_Service_Unavailable, queued ? "OK" : "channel full", response);
        } else {
            byte[] message = null;
            long end = System.currentTimeMillis() + channelTimeout;
            synchronized (channels) {
                LinkedList queue;
                long left;
                while (((queue = (LinkedList) channels.get(id)) == null || queue.isEmpty())
                        && (left = end - System.currentTimeMillis()) > 0) {
                    try {
                        channels.wait(left);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                if (queue != null && !queue.isEmpty()) {
                    message = (byte[]) queue.removeFirst();
                    if (queue.isEmpty()) {
                        channels.remove(id);
                    }
                }
            }
            if (message == null) {
                AbstractWebServerModule.sendResponse(HttpResponse.__204_No_Content, (byte[]) null, response);
            } else {
                response.setContentType("application/octet-stream");
                AbstractWebServerModule.sendResponse(message, response);
            }
        }
    }
}
