/*
 * AppCritic web module adapted to the probe. postInitialize reads disable.profiler from the main
 * module's properties before the parent initializes, and setupHandlers skips all handler setup
 * when it is true. getHandlers maps the root path to a ProbeRequestHandler. Resources come from
 * the lib folder under the install directory.
 */
package com.melsaro.opal.capture.dispatcher.ac;

import com.melsaro.appcritic.web.AppCriticWebServerModule;
import com.melsaro.diagnostics.common.loader.IModule;
import com.melsaro.diagnostics.common.modules.webserver.JettyWebServer;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.opal.capture.MainModule;

import java.util.Map;

import org.mortbay.jetty.Server;

public class ProbeWebServerModule extends AppCriticWebServerModule {
    
     /* (non-Javadoc)
     * @see com.melsaro.diagnostics.common.loader.IModule#postInitialize(com.melsaro.diagnostics.common.loader.IModule)
     */
    public void postInitialize(IModule caller) {
        
        // Read before super.postInitialize so the flag is already set when the parent's
        // initialization runs.
        MainModule mainModule = (MainModule) caller.getModuleLoader().getModule(MainModule.class);
        
        PropertiesUtil props = mainModule.getModuleProperties();
        
        this.isProfilerDisabled = props.getProperty("disable.profiler", false);
        
        super.postInitialize(caller);
    }
    
        /* (non-Javadoc)
     * @see com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule#getResourcePath()
     */
    public String getResourcePath() {
        // An install directory of /opt/probe gives /opt/probe/lib.
        String installDir = this.getModuleLoader().getInstallDir().getPath();
        if (installDir != null)
            return installDir + "/lib";
        return null;
    }
    
    
    /* (non-Javadoc)
     * @see com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule#getHandlers()
     */
    public Map getHandlers() {
        Map handlers = super.getHandlers();
        if (handlers != null) {
            // A new handler is built on each call and kept in localHandler, replacing whatever the
            // parent mapped to the root path.
            localHandler = new ProbeRequestHandler(this, super.appCriticData);
			handlers.put("/", localHandler);
        }
        return handlers;    
    }
    
      /* (non-Javadoc)
     * @see com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule#setupHandlers(com.melsaro.diagnostics.common.modules.webserver.JettyWebServer, org.mortbay.jetty.Server)
     */
    protected void setupHandlers(JettyWebServer webModule, Server server) {
        // With the profiler disabled no handlers are set up at all, including the parent's.
        if (this.isProfilerDisabled)
            return;
        
        super.setupHandlers(webModule, server);
    }
    
   boolean isProfilerDisabled = false;
   ProbeRequestHandler localHandler;
}
