/*
 * Registers the instrumentation control web component under the key inst. It maps URL paths to
 * servlet handlers, sets inst.html as the welcome file, and points resource lookup at the lib
 * folder of the install directory. Access requires authentication and the privilege value this
 * module returns.
 */
package com.melsaro.opal.capture.inst.web;

import com.melsaro.diagnostics.common.loader.IModule;
import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;
import com.melsaro.diagnostics.common.modules.webserver.JettyWebServer;

import java.util.HashMap;
import java.util.Map;

import org.mortbay.jetty.Server;

public class InstWebServerModule extends AbstractWebServerModule {
    static final String KEY = "inst";

    public String getComponentName() {
        return KEY;
    }
    
    public void postInitialize(final IModule mainModule) {
        super.postInitialize(mainModule);
    }
    
      
    public String getComponentDescription() {
        return "Instrumentation Control";
    }

    /**
     * Each call builds new servlet instances, and the paths here are relative to this component.
     */
    public Map getHandlers() {
        final HashMap handlers = new HashMap();
        handlers.put("/classList", new ClassListServlet());
        // Only this handler receives the module itself in its constructor.
        handlers.put("/instrumentClass", new InstrumentClassServlet(this));
        handlers.put("/showClass", new ShowClassServlet());
        handlers.put("/layer", new LayerListServlet());
        handlers.put("/collections", new CollectionsServlet());
        handlers.put("/code-key", new CodeSnippetKeyServlet());

        try {
            // The thread-dump servlet is loaded by name, and any Throwable is swallowed, so when
            // the class cannot be loaded or instantiated the path is simply not registered.
            handlers.put("/threaddump", Class.forName("com.melsaro.opal.capture.jdk15.ThreadDumpServlet").newInstance());
        } catch (Throwable t) {
        }

        return handlers;
    }

    protected void setupHandlers(final JettyWebServer module, final Server webserver) {
        super.setupHandlers(module, webserver);

        // Runs after the base setup, which creates componentContext.
        componentContext.setWelcomeFiles(new String[] {"inst.html"});
    }

    public String getResourcePath() {
        String installDir = getModuleLoader().getInstallDir().getPath();
        // Returns null when the install directory has no path, leaving no resource folder.
        if (installDir != null) {
            return new StringBuffer().append(installDir).append("/lib").toString();
        }
        return null;
    }
    
    protected int requiredPrivileges() {
        return 2;
    }

    protected boolean requiresAuthentication() {
        return true;
    }

}
