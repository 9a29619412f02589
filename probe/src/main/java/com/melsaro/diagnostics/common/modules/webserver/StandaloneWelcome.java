/*
 * Web module that serves a localized welcome page at the root path and static files under
 * /standalone/ from the install directory's html folder, with no authentication or privileges
 * required. initialize reads the login URL and looks up an optional Helper that supplies header
 * and footer text for each language. On every request the handler fills the standalone.welcomepage
 * resource string with the header, login URL and footer, and sends it back as HTML.
 */
package com.melsaro.diagnostics.common.modules.webserver;

import com.melsaro.diagnostics.common.loader.IModule;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManagerKey;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.mortbay.http.HttpException;
import org.mortbay.http.HttpHandler;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;
import org.mortbay.http.handler.AbstractHttpHandler;

public class StandaloneWelcome extends AbstractWebServerModule
{
    /**
     * Null when no Helper component is registered; the handler then uses &nbsp; for both header
     * and footer.
     */
    private Helper helper;
    private String welcomeHTML;
    private String loginURL;

    public interface Helper
    {
        public String getHeaderText(String language);
        public String getFooterText(String language);
    }

    protected int requiredPrivileges()
    {
        return 0;
    }

    protected boolean requiresAuthentication()
    {
        return false;
    }

    public StandaloneWelcome()
    {
    }

    public void initialize(IModule module)
    {
        super.initialize(module);

        Properties
            p = module.getModuleProperties();
        // Becomes the page's second format argument; "profiler" when login.url is not set.
        loginURL = p.getProperty("login.url", "profiler");

        // get any helper that has registered
        helper = (Helper)module.getModuleLoader().getComponentInstanceOfType(
            Helper.class);                                        
    }

    public String getComponentName()
    {
        return "";
    }

    protected String getResourcePath()
    {
        File installDir = getModuleLoader().getInstallDir();
        if (installDir != null)
            return installDir.getPath() + "/html";
        else
            return null;
    }

    /**
     * getHandlers below builds its own resource handler for the /standalone/ path.
     */
    protected boolean selfManagedResourceHandler()
    {
        return true;
    }

    protected Map getHandlers()
    {
        HashMap handlers = new HashMap();  

        // add a handler for the standalone welcome resources        
        handlers.put("/", new StandaloneWelcomeHandler(this));
        HttpHandler resourceHandler = createResourceHandler();
        handlers.put("/standalone/", resourceHandler);

        return handlers;
    }

    private static class StandaloneWelcomeHandler extends AbstractHttpHandler
    {
    	private final StandaloneWelcome welcome;
    	
        /**
         * The language comes from each request, so the page is rebuilt on every call. The result
         * is stored in the module's welcomeHTML field before being sent with status 200.
         */
        public void handle(String path,
                String pathParams,
                HttpRequest httpRequest,
                HttpResponse httpResponse)
        throws HttpException, IOException
        {
            // determine language and get replacement strings to use.
            String
                language = getDefaultLanguageFromRequest(httpRequest);
            IResourceManager
                resourceManager = ResourceManager.getResourceManager(ResourceManagerKey.class, language);

            String
                headerStr = welcome.helper != null? welcome.helper.getHeaderText(language) : null,
                footerStr = welcome.helper != null? welcome.helper.getFooterText(language) : null;
            // Arguments in order: header, login URL, footer. A non-breaking space takes the place
            // of any header or footer text the helper did not supply.
            welcome.welcomeHTML = resourceManager.getFormattedString(
                "standalone.welcomepage",
                new String[] {
                    headerStr != null? headerStr : "&nbsp;",
                    welcome.loginURL,
                    footerStr != null? footerStr : "&nbsp;"
                });

            sendHTMLResponse(
                HttpResponse.__200_OK, welcome.welcomeHTML, httpResponse);
        }

        private StandaloneWelcomeHandler(StandaloneWelcome welcome)
        {
        	this.welcome = welcome;
        }
    } // StandaloneWelcomeHandler   
} // StandaloneWelcome
