/*
 * Runs an HTTP proxy as a web server module. setupHandlers calls the base setup, adds a root
 * context holding the proxy handler and then registers one entry per server listener with a
 * registrar. getHandlers supplies XDR and ping handlers, and the XDR handler receives the channel
 * timeout read in postInitialize. No authentication or privileges are required, and registration
 * failures are logged as warnings without stopping setup.
 */
package com.melsaro.diagnostics.common.modules.webserver.proxy;

import com.melsaro.diagnostics.common.loader.IModule;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;
import com.melsaro.diagnostics.common.modules.webserver.JettyWebServer;
import com.melsaro.diagnostics.common.net.registrar.IRegistrar;
import com.melsaro.diagnostics.common.net.registrar.RegistrarData;
import com.melsaro.diagnostics.common.net.registrar.RemoteRegistrar;
import com.melsaro.diagnostics.common.net.registrar.health.IRegistrationInfo;
import com.melsaro.diagnostics.common.net.registrar.health.RegistrationInfo;
import com.melsaro.diagnostics.common.util.CanonicalHostName;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.mortbay.http.HttpContext;
import org.mortbay.http.HttpListener;
import org.mortbay.http.HttpServer;
import org.mortbay.http.handler.ProxyHandler;
import org.mortbay.jetty.Server;
import org.mortbay.util.URI;

/** Simple http proxy */

public class Proxy extends AbstractWebServerModule {
    public static final String PROXY_CAT = "com.melsaro.opal.util.webserver.proxy";
    public static final String PROXY_XDR_PATH = "/proxyXDR";
    public static final String PROXY_PING_PATH = "/proxyPing";
    private static final CanonicalHostName CANONICAL_HOSTNAME = new CanonicalHostName();

    protected HttpContext proxyContext;

    /**
     * In milliseconds: 1000 * 60 = 60000, one minute, passed as the fallback when
     * xdrproxy.channel.timeout is read.
     */
    private long xdrChannelTimeout = 1000 * 60; // default to one minute timeouts.

    public void postInitialize(IModule module) {
        PropertiesUtil properties = module.getModuleProperties();
        xdrChannelTimeout = properties.getProperty("xdrproxy.channel.timeout", xdrChannelTimeout);
        super.postInitialize(module);
    }

    protected void setupHandlers(JettyWebServer module, Server webserver) {
        super.setupHandlers(module, webserver);

        // A separate context at root path "/" holds the proxy handler, kept apart from the XDR and
        // ping handlers that getHandlers returns.
        proxyContext = new HttpContext(webserver, "/");
        proxyContext.addHandler(new RhttpProxyHandler(this));
        System.out.println("registered proixy context)");

        PropertiesUtil properties = module.getModuleProperties();

        secure(properties, module);
        // register reads the inherited componentContext, so it runs after super.setupHandlers.
        register(properties, module);

    }

    private void register(PropertiesUtil properties, IModule module) {
        // The LAN id defaults to "Default" and names the registration; for example, lanId "east"
        // registers as "proxy-east".
        String lanId = properties.getProperty("proxy.lanid", "Default");

        String registrarUrl = properties.getProperty("registrar.url");
        if (registrarUrl != null) {
            try {
                // A registrar already available as a module object is preferred; otherwise a
                // RemoteRegistrar is built for the configured URL and LAN id.
                IRegistrar registrar = (IRegistrar) getModuleObject(IRegistrar.class);
                if (registrar == null) {
                    registrar = new RemoteRegistrar(getModuleLoader(),
                        registrarUrl, lanId);
                }
                HttpListener[] listeners = null;
                HttpServer server = componentContext.getHttpServer();
                listeners = server.getListeners();
                InetAddress localhost = InetAddress.getLocalHost();
                // Registers once per listener, each time with the local machine's canonical host
                // name and that listener's port, so a server on two ports registers twice under
                // the same name; a null listener array registers nothing.
                for (int i = 0; listeners != null && i < listeners.length; i++) {
                    IRegistrationInfo registrationInfo = new RegistrationInfo(new StringBuffer("proxy-").append(lanId).toString(), "proxy", CANONICAL_HOSTNAME.getCanonicalHostName(localhost), listeners[i].getPort(), "proxy", lanId);
                    registrar.register(registrationInfo);
                }
            } catch (Throwable t) {
                LoggerManager.warning(PROXY_CAT, new StringBuffer("error registering with registrar at ").append(registrarUrl).toString(), t);
            }
        } else {
            LoggerManager.warning(PROXY_CAT, "Registrar URL not set, not registering");
        }
    }

    private void secure(PropertiesUtil properties, IModule module) {
    }

    public String getComponentName() {
        return "proxy";
    }

    public Map getHandlers() {
        Map handlers = new HashMap();
        handlers.put(PROXY_XDR_PATH, new ProxyXDRHandler(xdrChannelTimeout));
        handlers.put(PROXY_PING_PATH, new ProxyPingHandler());

        return handlers;
    }

    /**
     * Only peers whose component type is exactly "super_mediator" count as host/port compatible.
     */
    public boolean isHostPortCompatible(RegistrarData other) {
        return other.getComponentType().equals("super_mediator");
    }

    protected int requiredPrivileges() {
        return 0;
    }

    protected boolean requiresAuthentication() {
        return false;
    }

    private static class RhttpProxyHandler extends ProxyHandler {

        private final Proxy proxy;

        RhttpProxyHandler(Proxy proxy) {
            this.proxy = proxy;
        }

        /**
         * Returns whatever Jetty's own check returns and only adds a console trace.
         */
        protected URL isProxied(URI uri) throws MalformedURLException {
            URL superIP = super.isProxied(uri);

            System.out.println("isProxied: " + uri.toString() + " is proxied: " + superIP);

            return superIP;
        }

        /**
         * Override forbidden.
         * @param uri the uri to check.
         * @return true if the uri is forbidden; otherwise false.
         */
        protected boolean isForbidden(URI uri) {
            // URIs with the rhttp scheme, compared ignoring case, are never forbidden, which skips
            // the base check; all other schemes follow the base rule.
            if (uri.getScheme().equalsIgnoreCase("rhttp")) {
                return false;
            }

            return super.isForbidden(uri);
        }
    }
}
