/*
 * Builds and caches the RemoteServer used for network delivery, along with the RemoteRegistrar and
 * RemoteFacade that talk to the commander. The constructor reads PropertiesUtil once. Proxy
 * settings go into a ProxyConfiguration, and the registrar and facade URLs come from
 * commander.url. The server's protocol, host and port come from the
 * dispatcher.server.delivery.url_* keys, each falling back to the matching part of commander.url.
 * getServer builds the server lazily from those parts, or asks the registrar when no host is set,
 * and applies the proxy again on every call.
 */
package com.melsaro.diagnostics.common.net.server;

import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.net.commander.RemoteFacade;
import com.melsaro.diagnostics.common.net.registrar.ProxyData;
import com.melsaro.diagnostics.common.net.registrar.RemoteRegistrar;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.net.MalformedURLException;
import java.net.URL;

import mercury.picocontainer.PicoContainer;

public class ServerLocator {
    /**
     * Used whenever commander.url is absent, and as the fallback when its value does not parse as
     * a URL.
     */
    private static final String DEFAULT_COMMANDER_URL = "http://localhost:2006";
    //~ Instance fields ////////////////////////////////////////////////////////////////////////////////////////////

    private String urlProtocol;
    /**
     * Null until the last steps of the constructor; while it is null, getServer looks the server
     * up through the registrar instead of building a URL.
     */
    private String hostProperty;
    /**
     * Kept as a string; when it is taken from a commander.url with no explicit port it is "-1",
     * the value URL.getPort reports.
     */
    private String portProperty;

    private final ProxyConfiguration proxyConfig;
    /**
     * Cached result of getServer, read and written there under the instance lock.
     */
    private RemoteServer server;

    protected final RemoteRegistrar registrar;
    protected final RemoteFacade facade;
    protected final PicoContainer pico;

    //~ Methods ////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     *
     * @return The server matching the locating properties that COULD BE NULL
     * @stereotype getter
     */
    public synchronized RemoteServer getServer()
    {
        if (server == null) {
            if (hostProperty == null) {
                if (registrar != null) {
                    server = (RemoteServer) registrar.get("server", "server", pico);
                }
            } else {
                StringBuffer url = new StringBuffer();
                url.append(urlProtocol).append("://");
                url.append(hostProperty).append(":").append(portProperty);
                server = new RemoteServer(pico, url.toString());
            }
        }
        if (server != null) {
            // Runs on every call, not only when the server is created, so the proxy is set again
            // each time; with a blank proxy.host, getProxy returns null and the server keeps
            // whatever proxy it already had.
            ProxyData proxy = proxyConfig.getProxy();
            if (proxy != null) {
                server.setProxy(proxy);
            }
        }

        return server;
    }

    public RemoteRegistrar getRegistrar() {
        return registrar;
    }


    private static RemoteRegistrar getRemoteRegistrar(PicoContainer container, PropertiesUtil properties) {
        RemoteRegistrar registrar = null;
        String registrarUrl = new StringBuffer()
            .append(properties.getProperty("commander.url", DEFAULT_COMMANDER_URL))
            .append("/registrar/").toString();
        if (registrarUrl != null) {
            // Read without a default, so lanId may be null here, unlike ProxyConfiguration, which
            // defaults it to "Default".
            String lanId = properties.getProperty("lanid");
            String proxyHost = properties.getProperty("proxy.host");
            String proxyPortProperty = properties.getProperty("proxy.port", null);
            // Port 80 is kept when proxy.port is missing or empty; otherwise the int overload of
            // getProperty reads it, again with 80 as its default.
            int proxyPort = 80;
            if (proxyPortProperty != null && !proxyPortProperty.equals("")) {
                proxyPort = properties.getProperty("proxy.port", 80);
            }
            String proxyProtocol = properties.getProperty("proxy.protocol", "http");
            if (proxyProtocol.equals("")) {
                proxyProtocol = "http";
            }

            String proxyUserId  = properties.getProperty("proxy.user", null);
            String proxyPassword = properties.getProperty("proxy.password", null);

            ProxyData proxy = null;
            // A proxy is made only for a non-blank host and a port other than -1, which arises
            // only when proxy.port is set to -1; otherwise the registrar gets a null proxy.
            if ((proxyHost != null) && (!("".equals(proxyHost.trim()))) && (-1 != proxyPort)) {
                proxy = new ProxyData(proxyHost, proxyPort, lanId, proxyProtocol, proxyUserId, proxyPassword);
                Loggers.COMMON.log(Logger.INFO, new StringBuffer("Registrar proxy set to ")
                    .append(proxyHost).append(":").append(proxyPort)
                    .append(" Local LAN ID=").append(lanId).toString());
            }
            registrar = new RemoteRegistrar(container, proxy, registrarUrl, lanId);
        }
        return registrar;
    }

    public static RemoteFacade getRemoteFacade(PicoContainer container, PropertiesUtil properties) {
        RemoteFacade facade = null;
        // The facade uses commander.url as it is, without the /registrar/ suffix the registrar
        // adds.
        String facadeUrl = properties.getProperty("commander.url", DEFAULT_COMMANDER_URL);
        if (facadeUrl != null) {
            facade = new RemoteFacade(container, facadeUrl);
        }
        return facade;
    }

    public RemoteFacade getCommandingFacade()
    {
        return facade;
    }

    //~ Methods ////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Allow new server to be found after a connection failure.
     */
    public void resetServer() {
        // Only a server found through the registrar is cleared; a server built from the host and
        // port settings stays cached, since rebuilding it would give the same URL.
        if(hostProperty == null) {
            server            = null;
        }
    }

    //~ Constructors ///////////////////////////////////////////////////////////////////////////////////////////////

    public ServerLocator(
        PropertiesUtil properties,
        PicoContainer container)
    {
        // Created first because getServer, called two lines below, reads proxyConfig.
        proxyConfig = new ProxyConfiguration(properties);
        pico = container;
        // At this point hostProperty is unset and registrar is still null, so getServer leaves
        // server null; the first call after construction builds it.
        server = getServer();
        registrar = getRemoteRegistrar(container, properties);
        if (registrar == null) {
            Loggers.COMMON.log(Logger.WARNING, "Unable to determine registrar URL.");
        }
        facade = getRemoteFacade(container, properties);
        if (facade == null) {
            Loggers.COMMON.log(Logger.WARNING, "Unable to determine facade URL.");
        }

        URL commanderURL = null;
         //use "dispatcher.server.delivery.url..." keys to define server URL, if not provided use commander.url property
        try {
            commanderURL = new URL(properties.getProperty("commander.url", DEFAULT_COMMANDER_URL));
        } catch(MalformedURLException mue) {
            Loggers.COMMON.severe("Value of commander.url property is not a valid URL. Defaulting to " + DEFAULT_COMMANDER_URL);
            try {
                commanderURL = new URL(DEFAULT_COMMANDER_URL);
            } catch(MalformedURLException mue2) {
                Loggers.COMMON.severe(DEFAULT_COMMANDER_URL + " is not a valid URL. Cannot correctly initialize network delivery for WDE.");
                // Returning here leaves urlProtocol, hostProperty and portProperty null, so later
                // getServer calls go to the registrar.
                return;
            }
        }

        String urlProtocolProperty = properties.getProperty("dispatcher.server.delivery.url_protocol");
        if(urlProtocolProperty != null) {
            urlProtocol = urlProtocolProperty;
        } else {
            urlProtocol = commanderURL.getProtocol();
        }

        String urlHostProperty = properties.getProperty("dispatcher.server.delivery.url_host");
        if(urlHostProperty != null) {
            hostProperty = urlHostProperty;
        } else {
            hostProperty = commanderURL.getHost();
        }

        String urlPortProperty = properties.getProperty("dispatcher.server.delivery.url_port");
        if(urlPortProperty != null) {
            portProperty = urlPortProperty;
        } else {
            portProperty = String.valueOf(commanderURL.getPort());
        }
    }


    //~ Inner Classes //////////////////////////////////////////////////////////////////////////////////////////////

    protected static class ProxyConfiguration
    {
        //~ Instance fields ////////////////////////////////////////////////////////////////////////////////////////

        protected final String lanidProperty;
        public final String proxyHostProperty;
        public final int proxyPortProperty;
        public final String proxyProtocolProperty;
        public final String proxyUserId;
        public final String proxyPassword;
        //~ Methods ////////////////////////////////////////////////////////////////////////////////////////////////

        public ProxyData getProxy()
        {
            ProxyData proxy = null;
            // Unlike getRemoteRegistrar, there is no port check here: any non-blank host yields a
            // proxy, using the port worked out in the constructor.
            if ((proxyHostProperty != null) && (!("".equals(proxyHostProperty.trim())))) {
                proxy = new ProxyData(proxyHostProperty, proxyPortProperty, lanidProperty, proxyProtocolProperty, proxyUserId, proxyPassword);
            }

            return proxy;
        }

        //~ Constructors ///////////////////////////////////////////////////////////////////////////////////////////

        public ProxyConfiguration(PropertiesUtil properties)
        {
            lanidProperty = properties.getProperty("lanid", "Default");
            String proxyProtocol = properties.getProperty("proxy.protocol", "http");
            if (proxyProtocol.equals("")) {
                proxyProtocol = "http";
            }
            proxyProtocolProperty = proxyProtocol;
            proxyHostProperty = properties.getProperty("proxy.host", null);
            int proxyPort=0;
            try {
                // The default port comes from the protocol's handler, for example 80 for http and
                // 443 for https; a protocol with no handler makes URL throw, which becomes an
                // IllegalArgumentException and aborts the ServerLocator constructor.
                proxyPort = new URL(proxyProtocolProperty, proxyHostProperty, "").getDefaultPort();
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException(new StringBuffer("invalid proxy configuration: ").append(e).toString());
            }
            String proxyPortPropString = properties.getProperty("proxy.port", null);
            // An explicit, non-empty proxy.port replaces the protocol default.
            if (proxyPortPropString != null && !proxyPortPropString.equals("")) {
            proxyPort = properties.getProperty("proxy.port", 80);
            }
            proxyPortProperty = proxyPort;

            proxyUserId = properties.getProperty("proxy.user", null);
            proxyPassword  = properties.getProperty("proxy.password", null);
        }
    }
}
