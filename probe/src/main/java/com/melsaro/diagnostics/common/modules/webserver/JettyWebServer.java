/*
 * Runs the embedded Jetty HTTP server as a loadable module. start() builds the server through
 * initServer and configureServer, starts it, and then releases any threads blocked in
 * waitUntilInitialized or whenInitialized. Configuration uses etc/jetty.xml when it exists;
 * otherwise it adds RangeSocketListener listeners, either SSL or plain, plus a plain loopback
 * listener when the first one is https. Each AbstractWebServerModule known to the module loader
 * then installs its handlers, and a registered 404 handler is added to the root context last. The
 * started flag, guarded by this object's monitor, is the state shared between the starting thread
 * and the waiters; the port and protocol getters read the server's listeners and fall back to
 * defaults before it exists.
 */
package com.melsaro.diagnostics.common.modules.webserver;

import com.melsaro.diagnostics.common.loader.AbstractModule;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.modules.security.SSLManager;
import com.melsaro.diagnostics.common.modules.security.SecurityModule;
import com.melsaro.diagnostics.common.modules.webserver.handlers.AbstractFour04Handler;
import com.melsaro.diagnostics.common.modules.webserver.handlers.SmokeTimeControl;
import com.melsaro.diagnostics.common.util.JettyStreamLogSink;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.util.Iterator;

import org.mortbay.http.HttpContext;
import org.mortbay.http.HttpListener;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.SocketListener;
import org.mortbay.jetty.Server;
import org.mortbay.util.Code;
import org.mortbay.util.Log;
import org.mortbay.util.MultiException;

public class JettyWebServer extends AbstractModule implements IJettyWebServer
{
    private static final String
        WEBSERVER_CAT = "com.melsaro.opal.util.webserver";

    /**
     * module property specifying the directory to use as the jetty logs
     * directory.
     */
    public static final String
        LOG_DIR_PROP = "jetty.log.dir";

    /**
     * Created once, in initServer. It stays null if configuration throws before it is assigned,
     * which start and every getter check for.
     */
    private Server resourceServer;

    /**
     * Set under this object's monitor at the end of start, whether or not the server came up;
     * waiters are notified at the same moment.
     */
    private boolean started = false;

    public JettyWebServer()
    {
    }

    /**
     * Swaps the thread's context class loader for this class's loader while configuring, so
     * lookups through the context loader see this module's classes. The caller's loader is
     * restored in finally, even on error. Any Throwable is logged rather than rethrown, so start
     * carries on and relies on resourceServer being null when construction failed.
     */
    private void initServer()
    {
        ClassLoader
            cl = Thread.currentThread().getContextClassLoader();
        try
        {
            // set the context classloader for this thread to our own while
            // the server is being configured.
            Thread.currentThread().setContextClassLoader(getClass()
                .getClassLoader());

            getModuleProperties();

            // route jetty logging through our log sink.
            JettyStreamLogSink logSink = new JettyStreamLogSink();
            logSink.start();
            // The sink is added to Jetty's global Log before the server is built, so messages from
            // configuration also reach it.
            Log.instance().add(logSink);

            // don't suppress warnings; enable debug output only when
            // JETTY_DEBUG is set.
            Code.setSuppressWarnings(false);
            // Boolean.getBoolean reads a system property, e.g. -DJETTY_DEBUG=true; an absent
            // property or any other value counts as false.
            if(Boolean.getBoolean("JETTY_DEBUG"))
            {
                Code.setDebug(true);
            }

            // Same system-property test; SmokeTimeControl is registered only when
            // mercury.smoketime is true.
            if (Boolean.getBoolean("mercury.smoketime"))
            {
                registerObjectByType(SmokeTimeControl.class);
            }

            // A second initialization would replace a server that may already own listeners and
            // handlers, so it is refused.
            if(resourceServer != null)
            {
                throw new IllegalStateException("Initialized more than once!");
            }

            resourceServer = new Server();
            configureServer();
        }
        catch(Throwable ioe)
        {
            LoggerManager.severe(WEBSERVER_CAT, "error configuring webserver", ioe);
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(cl);
        }
    }

    /**
     * Order matters: jetty.xml first, then default listeners only if it defined none, then module
     * handlers, and the 404 handler last.
     */
    private void configureServer() throws IOException
    {
        PropertiesUtil
            properties = getModuleProperties();

        // make sure we have a canonical path for the install dir
        File
            installDir = getModuleLoader().getInstallDir();
        installDir.getCanonicalPath();

        // grab our max post size property - defaults to 2MB
        HttpRequest.__maxFormContentSize =
            properties.getProperty("jetty.max_request_size",2097152);

        // configure from etc/jetty.xml if it is present
        Iterator
            i;
        File
            jettyXml = new File(installDir, "/etc/jetty.xml");
        if(jettyXml.exists())
        {
            resourceServer.configure(jettyXml.getCanonicalPath());
        }

        // Listeners defined in jetty.xml take precedence; defaults are built only when there are
        // none, e.g. when there is no jetty.xml at all.
        if(resourceServer.getListeners() == null ||
            resourceServer.getListeners().length == 0)
        {
            SecurityModule security = (SecurityModule)
                getModuleLoader().getModule(SecurityModule.class);
            PropertiesUtil props = getModuleProperties();
            SSLManager sslManager = null;
            // Without the security module, sslManager stays null and createListener builds a plain
            // HTTP listener.
            if (security != null)
            {
                sslManager = security.getSSLManager();
            }
            SocketListener listener =
               RangeSocketListener.createListener(props, sslManager);
            resourceServer.addListener(listener);
            if (listener != null &&
                "https".equalsIgnoreCase(listener.getDefaultScheme()))
            {
                // add another plain socket listener on the loopback address
                // so internal traffic can come in on insecure.
                listener = RangeSocketListener.createListener(props, null);
                // Overrides the jetty.listen.host that createListener applied. This second
                // listener scans the plain jetty.port range, not the SSL range.
                listener.setHost("127.0.0.1");
                resourceServer.addListener(listener);
            }
        }

        // create all the handlers for this jetty server. Each registers
        // themselves as they are discovered.
        i = getModuleLoader().getComponentInstancesOfType(
            AbstractWebServerModule.class).iterator();
        // Each module gets this object and the Jetty server so it can add contexts and handlers;
        // the order is whatever the loader's collection yields.
        while(i.hasNext())
        {
            AbstractWebServerModule
                webObject = (AbstractWebServerModule)i.next();
            webObject.setupHandlers(this, resourceServer);
        }
        // Called after all modules have added their handlers, so the 404 handler comes after
        // anything they put on the root context.
        configureUnhandledHandler(resourceServer);
    }

    /**
     * Failures are logged and never thrown. If the failure is a MultiException holding a
     * BindException, the port-in-use message is logged as a warning; any other failure logs the
     * same message as severe. getPortInfo fills in the configured range, e.g. "8080->8082", or "?"
     * when no server was built.
     */
    public void start()
    {
        try
        {
            initServer();
            if(resourceServer != null)
            {
                resourceServer.start();
            }
        }
        catch(Throwable uhOh)
        {
            String
                message = "Unable to start the Web Server. "+
                    "Please check that the port(s) used by the " +
                    "Web Server [" + getPortInfo() + "] " +
                    "are not already in use by another application. " +
                    "If so, change the jetty port properties in the " +
                    "etc/webserver.properties file.";

            BindException
                be = null;
            // Jetty can bundle failures from several listeners into one MultiException; the last
            // BindException found in it is kept.
            if(uhOh instanceof MultiException)
            {
                MultiException
                    me = (MultiException)uhOh;
                Iterator
                    i = me.getExceptions().iterator();
                while(i.hasNext())
                {
                    Exception
                        e = (Exception)i.next();
                    if(e instanceof BindException)
                    {
                        be = (BindException)e;
                    }
                }
            }
            if(be != null)
            {
                LoggerManager.warning(WEBSERVER_CAT, message, be);
            }
            else
            {
                LoggerManager.severe(WEBSERVER_CAT, message, uhOh);
            }
        }
        finally
        {
            // Runs even when startup failed, so waiters are not left blocking; isStarted still
            // reports false if resourceServer is null.
            synchronized(this) {
                started = true;
                notifyAll();
            }
        }
    }

    /**
     * Returns at once if start has finished. Otherwise it waits up to maxWait ms for start's
     * notifyAll, where 0 means no limit, as with Object.wait. It can return before startup on
     * timeout or on an interrupt, which is swallowed, so callers should check isStarted.
     */
    public synchronized void waitUntilInitialized(long maxWait)
    {
        if (started == false)
        {
            try
            {
                wait(maxWait);
            }
            catch (InterruptedException ie)
            {
            }
        }
    } // waitUntilInitialized(long)

    /**
     * If start has finished, r runs on the calling thread. Otherwise a new thread waits up to
     * maxWait and then runs r whether or not startup completed. The flag is read under the lock,
     * but r runs outside it.
     */
    public void whenInitialized(final long maxWait, final Runnable r)
    {
        boolean
            alreadyStarted = false;
        synchronized(this)
        {
            if (started == true)
            {
                alreadyStarted = true;
            }
        }

        if (alreadyStarted)
        {
            r.run();
        }
        else
        {
            final Thread
                t = new Thread(
                    new Runnable() {
                        public void run() {
                            waitUntilInitialized(maxWait);
                            r.run();
                        }
                    }
                );
            t.start();
        }
    } // whenInitialized(long, Runnable)

    /**
     * Formats the first listener's range as "initial->max". A listener not built by
     * RangeSocketListener shows its own port at both ends, e.g. "8080->8080".
     */
    public String getPortInfo()
    {
        String
            ret = "?";

        if(resourceServer != null)
        {
            HttpListener
                l[] = resourceServer.getListeners();
            if(l != null)
            {
                if(l.length > 0)
                {
                    ret =
                        RangeSocketListener.getInitialPort(l[0]) +
                            "->" +
                            RangeSocketListener.getMaxPort(l[0]);
                }
            }
        }
        return ret;
    }

    /**
     * Return the port of the first listener of the server.
     * @return port number or -1 if it can't be found
     */
    public int getPort()
    {
        int ret = -1;
        if(resourceServer != null)
        {
            HttpListener
                l[] = resourceServer.getListeners();
            if(l != null)
            {
                if(l.length > 0)
                {
                    // RangeSocketListener moves the listener's port forward while scanning, so
                    // once started this is the port actually bound, not only the configured start.
                    ret = l[0].getPort();
                }
            }
        }
        return ret;
    }

    /**
     * Finds the first listener whose scheme is http, such as the loopback listener added beside an
     * https one; returns -1 with no server or no such listener.
     */
    public int getInSecurePort()
    {
        int ret = -1;
        if(resourceServer != null)
        {
            HttpListener
                l[] = resourceServer.getListeners();
            if(l != null)
            {
                for(int i = 0; i < l.length; i++)
                {
                    if("http".equalsIgnoreCase(l[i].getDefaultScheme()))
                    {
                        ret = l[i].getPort();
                        break;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Scheme of the first listener; "http" until the server has listeners.
     */
    public String getProtocol()
    {
        String
            ret = "http";
        if(resourceServer != null)
        {
            HttpListener
                l[] = resourceServer.getListeners();
            if(l != null)
            {
                if(l.length > 0)
                {
                    ret = l[0].getDefaultScheme();
                }
            }
        }
        return ret;
    }

    /**
     * Looks up at most one AbstractFour04Handler component; when none is registered the server is
     * left as it is.
     */
    private void configureUnhandledHandler(Server resourceServer)
    {
        // now see if we have a handler for 404's registered
        AbstractFour04Handler
            handler = (AbstractFour04Handler)
                getModuleLoader().getComponentInstanceOfType(
                    AbstractFour04Handler.class);
        if(handler != null)
        {
            // have one, register it on the root context.
            HttpContext componentContext;
            componentContext = resourceServer.getContext("/");
            componentContext.addHandler(handler);
        }
    }

    /**
     * The install directory plus "/html", or null when the loader has no install directory.
     */
    protected String getResourcePath()
    {
        File installDir = getModuleLoader().getInstallDir();
        if (installDir != null)
            return installDir.getPath() + "/html";
        else
            return null;
    }

    public String getLocalURL()
    {
        return getProtocol()+"://127.0.0.1:" + getPort() + "/";
    }

    /**
     * Requires both the flag set by start and a built server object. If Jetty's own start threw,
     * resourceServer is already set, so this still returns true.
     */
    public synchronized boolean isStarted()
    {
        return (started && resourceServer != null);
    }
}
