/*
 * Publishes buffer pool usage through the host web server for DebugBP clients. getHandlers
 * registers a /data handler that, on each request, streams the BufferPool's usage record into the
 * response. The pool arrives later through setBufferPool, and until then requests get no data. The
 * component serves debugbp.html as its welcome page from the install's lib directory and requires
 * authentication.
 */
package com.melsaro.opal.capture.util.debugbp;

import com.melsaro.diagnostics.common.loader.IModule;
import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;
import com.melsaro.diagnostics.common.modules.webserver.JettyWebServer;
import com.melsaro.opal.capture.util.BufferPool;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.mortbay.http.HttpException;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;
import org.mortbay.http.handler.AbstractHttpHandler;
import org.mortbay.jetty.Server;

/**
 * Facade between the {@link com.melsaro.opal.capture.util.debugbp.DebugBPPanel}
 * and the host diagnostics application's Buffer Pool.
 *
 */
public class DebugBPFacade extends AbstractWebServerModule {
    private BufferPool bufferPool = null;

    public void setBufferPool(BufferPool aPool) {
        bufferPool = aPool;
    }
    public String getComponentName() {return "debugbp";}
    public void postInitialize(IModule module) {
        super.postInitialize(module);
    }

    public String getComponentDescription() {return null;}

    public Map getHandlers() {
        HashMap handlers = new HashMap();
        handlers.put("/data", new DebugBPDataHandler(this));
        return handlers;
    }

    protected void setupHandlers(JettyWebServer module, Server webserver) {
        super.setupHandlers(module, webserver);
        // Makes debugbp.html the page returned for the component's root path.
        componentContext.setWelcomeFiles(new String[]{"debugbp.html"});
    }

    public String getResourcePath() {
        String installDir = getModuleLoader().getInstallDir().getPath();
        // With no install directory, no resource path is returned.
        if (installDir != null) {
            return installDir+"/lib";
        } else {
            return null;
        }
    }

    private static class DebugBPDataHandler extends AbstractHttpHandler {
        private final DebugBPFacade facade;
        public void handle(String pathInContext, String pathParams, HttpRequest request, HttpResponse response)
                throws HttpException, IOException {
            // With no pool set, nothing is written and the response is left empty.
            if (facade.bufferPool == null) return;
            response.setField("content-type", "application/x-java-serialized-object");
            DataOutputStream out = new DataOutputStream(response.getOutputStream());
            // The pool writes the record that DebugBP._handleDataFrom parses field by field, so
            // both sides must keep the same order.
            facade.bufferPool.getBufferUsage(out);
            response.commit();
        }
        DebugBPDataHandler(DebugBPFacade facade) {
            this.facade = facade;
        }
    }

    protected int requiredPrivileges() {
        return 4;
    }

    protected boolean requiresAuthentication() {
        return true;
    }

}
