/*
 * Builds Jetty socket listeners that scan a configured range of ports and bind the first free one.
 * createListener picks a plain, Sun JSSE or IBM JSSE subclass, applies thread, timeout and
 * keystore settings from properties, and sets the first port to try. Each subclass holds one
 * RangeSocketListener with the range; when Jetty asks it for a server socket, it hands off to
 * newServerSocket here. That method calls back through _newServerSocket to Jetty's real binding
 * and moves the listener's port forward after each BindException. getInitialPort and getMaxPort
 * report the range for any HttpListener.
 */
package com.melsaro.diagnostics.common.modules.webserver;

import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.modules.security.JsseSSLManager;
import com.melsaro.diagnostics.common.modules.security.SSLManager;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.UnknownHostException;

import org.mortbay.http.HttpListener;
import org.mortbay.http.SocketListener;
import org.mortbay.http.SunJsseListener;
import org.mortbay.http.ibmjsse.IbmJsseListener;
import org.mortbay.util.InetAddrPort;

/* The default port being listened on by a jetty listener is exposed by the
  ThreadedServer.getPort() method.  However, there is no way to get the real
  port number being listened on in the case of Jetty scanning for a port from
  a range of ports.  Remedy this by having newServerSocket set the port
  number on the listener.
*/

public class RangeSocketListener
{
    /**
     * Read once in the constructor. maxPort defaults to initialPort, so without a max property
     * only one port is tried.
     */
    private final int initialPort;
    private final int maxPort;
    /**
     * When true, each successful bind is also printed to standard output.
     */
    private final boolean logPortToStdOut;

    /**
     * SSL is used only when an SSL manager is given and reports SSL enabled; the JSSE branches
     * cast it to JsseSSLManager to get the keystore, key password and store password. Properties
     * that are not set fall back to the defaults shown, e.g. 1 to 5 threads and a 30000 ms idle
     * time. The port is set last, to the range start, so the scan begins there.
     */
    public static SocketListener createListener(PropertiesUtil props,
                                                SSLManager sslManager)
            throws UnknownHostException
    {
        SocketListener sl = null;
        RangeSocketListener rsl = null;
        if (sslManager != null && sslManager.sslEnabled())
        {
            rsl = new RangeSocketListener(props, true);
            if(!sslManager.usingIBM())
            {
                sl = new _SunJsseListener(rsl);
            }
            else
            {
                sl = new _IBMJsseListener(rsl);
            }
        }
        else
        {
            rsl = new RangeSocketListener(props, false);
            sl = new _SocketListener(rsl);
        }

        sl.setDaemon(
            props.getProperty("jetty.listener.isDaemon", false));
        sl.setHost(
            props.getProperty("jetty.listen.host", "0.0.0.0"));
        sl.setMinThreads(
            props.getProperty("jetty.threads.min", 1));
        sl.setMaxThreads(
            props.getProperty("jetty.threads.max", 5));
        sl.setMaxIdleTimeMs(
            props.getProperty("jetty.idle_time.max", 30000));
        sl.setLowResourcePersistTimeMs(
            props.getProperty("jetty.low_resource_persist_time", 5000));
        sl.setConfidentialPort(
            props.getProperty("jetty.port.confidential", 8443));
        sl.setIntegralPort(
            props.getProperty("jetty.port.integral", 8443));
        sl.setName(
            props.getProperty("jetty.pool.name", "RangeSocketListener"));

        // _SunJsseListener and _IBMJsseListener extend these Jetty classes, so only the branch
        // matching the listener built above runs.
        if (sl instanceof SunJsseListener)
        {
            SunJsseListener tmpListener = ((SunJsseListener)sl);
            tmpListener.setNonPersistentUserAgent(
                props.getProperty("jetty.nonpersistent.useragent", "MSIE 5"));
            tmpListener.setKeystore(((JsseSSLManager)sslManager).getKeyStore());
            tmpListener.setKeyPassword(((JsseSSLManager)sslManager).getKeyPassword());
            tmpListener.setPassword(((JsseSSLManager)sslManager).getKeyStorePassword());
        }
        if (sl instanceof IbmJsseListener)
        {
            IbmJsseListener tmpListener = (IbmJsseListener)sl;
            tmpListener.setNonPersistentUserAgent(
                props.getProperty("jetty.nonpersistent.useragent", "MSIE 5"));
            tmpListener.setKeystore(((JsseSSLManager)sslManager).getKeyStore());
            tmpListener.setKeyPassword(((JsseSSLManager)sslManager).getKeyPassword());
            tmpListener.setPassword(((JsseSSLManager)sslManager).getKeyStorePassword());
        }
        sl.setPort(rsl.initialPort);
        return sl;
    }

    /** Return the first port of the range for a range listener, or the
       listener's port otherwise.  Returns -1 if there is no listener.
    */
    public static final int getInitialPort(HttpListener l)
    {
        if (l == null)
        {
            return -1;
        }
        else if (l instanceof RangeListener)
        {
            return ((RangeListener)l).getInitialPort();
        }
        else
        {
            return l.getPort();
        }
    }

    /**
     * Last port of the range for a range listener, otherwise the listener's own port; -1 for null.
     */
    public static final int getMaxPort(HttpListener l)
    {
        if (l == null)
        {
            return -1;
        }
        else if (l instanceof RangeListener)
        {
            return ((RangeListener)l).getMaxPort();
        }
        else
        {
            return l.getPort();
        }
    }


    /**
     * Tries ports from the address's port up to maxPort. For example, with range 8080..8082 and
     * 8080 taken, the bind fails, the port becomes 8081, the address is read again, and 8081 binds
     * and is returned. Only a BindException moves on to the next port; any other IOException from
     * binding leaves the method at once. If every port is taken, the last BindException is thrown.
     */
    protected ServerSocket newServerSocket(InetAddrPort address,
            int acceptQueueSize, RangeListener listener)
                    throws IOException
    {
        BindException
            lastException = null;
        while ( address.getPort() <= maxPort )
        {
            try
            {
                // _newServerSocket reaches Jetty's own socket creation; calling newServerSocket on
                // the listener would come straight back into this loop.
                ServerSocket socket = listener._newServerSocket(address,
                    acceptQueueSize);
                // bound successfully; report the address in use.
                Loggers.WEBSERVER.info("webserver listening on " + address);
                if (logPortToStdOut)
                {
                    // Only a SunJsseListener subclass gets the SSL tag in the printed line.
                    String
                        tag =
                            (listener instanceof SunJsseListener) ?
                                "SSL interface " :
                                "";
                    System.out.println(
                        "Diagnostics webserver listening on " + tag +
                        address);
                }

                return socket;
            }
            catch (BindException be)
            {
                Loggers.WEBSERVER.debug("Unable to bind webserver to " + address);
                lastException = be;
            }
            // If we are here, we had a problem.  Try the next port.
            listener.setPort(address.getPort() + 1);
            // setPort changes the listener's own address, so both the next attempt and a later
            // getPort see the new port. The cast holds because createListener builds every
            // RangeListener as a SocketListener.
            address = ((SocketListener)listener).getInetAddrPort();
        }
        // We only get here if each port fails.
        throw lastException;
    }

    /**
     * SSL listeners read jetty.ssl.port and jetty.ssl.max.port (start default 8443); plain ones
     * read jetty.port and jetty.max.port (start default 8080). Printing to stdout is on unless
     * jetty.log.listen.port.stdout is false.
     */
    private RangeSocketListener(PropertiesUtil props, boolean useSSL)
    {
        if (useSSL)
        {
            this.initialPort = props.getProperty("jetty.ssl.port", 8443);
            this.maxPort = props.getProperty("jetty.ssl.max.port", this.initialPort);
        }
        else
        {
            this.initialPort = props.getProperty("jetty.port", 8080);
            this.maxPort = props.getProperty("jetty.max.port", this.initialPort);
        }
        this.logPortToStdOut =
            props.getProperty("jetty.log.listen.port.stdout", true);
    }

    /**
     * Gives the shared scan code the range and a public path to each subclass's inherited socket
     * creation, which Jetty declares protected and so can't be called from this class.
     */
    private interface RangeListener extends HttpListener
    {
        public int getInitialPort();

        public int getMaxPort();

        public ServerSocket _newServerSocket(InetAddrPort address, int acceptQueueSize)
            throws IOException;
    }

    /**
     * Plain HTTP listener. Overriding newServerSocket sends Jetty's bind through the range scan.
     */
    private static class _SocketListener extends SocketListener implements RangeListener
    {
        final RangeSocketListener
            rsl;

        public int getInitialPort()
        {
            return rsl.initialPort;
        }

        public int getMaxPort()
        {
            return rsl.maxPort;
        }

        public ServerSocket _newServerSocket(InetAddrPort address, int acceptQueueSize)
            throws IOException
        {
            return super.newServerSocket(address, acceptQueueSize);
        }

        protected ServerSocket newServerSocket(InetAddrPort address,
                int acceptQueueSize)
                        throws IOException
        {
            return rsl.newServerSocket(address, acceptQueueSize, this);
        }

        _SocketListener(RangeSocketListener rsl)
        {
            this.rsl = rsl;
        }
    }

    /**
     * SSL listener for the Sun JSSE branch, wired to the range scan the same way as
     * _SocketListener.
     */
    private static class _SunJsseListener extends SunJsseListener implements RangeListener
    {
        final RangeSocketListener
            rsl;

        public int getInitialPort()
        {
            return rsl.initialPort;
        }

        public int getMaxPort()
        {
            return rsl.maxPort;
        }

        public ServerSocket _newServerSocket(InetAddrPort address, int acceptQueueSize)
            throws IOException
        {
            return super.newServerSocket(address, acceptQueueSize);
        }

        protected ServerSocket newServerSocket(InetAddrPort address,
                int acceptQueueSize)
                        throws IOException
        {
            return rsl.newServerSocket(address, acceptQueueSize, this);
        }

        _SunJsseListener(RangeSocketListener rsl)
        {
            this.rsl = rsl;
        }
    }

    /**
     * SSL listener for the IBM JSSE branch, wired to the range scan the same way as
     * _SocketListener.
     */
    private static class _IBMJsseListener extends IbmJsseListener implements RangeListener
    {
        final RangeSocketListener
            rsl;

        public int getInitialPort()
        {
            return rsl.initialPort;
        }

        public int getMaxPort()
        {
            return rsl.maxPort;
        }

        public ServerSocket _newServerSocket(InetAddrPort address, int acceptQueueSize)
            throws IOException
        {
            return super.newServerSocket(address, acceptQueueSize);
        }

        protected ServerSocket newServerSocket(InetAddrPort address,
                int acceptQueueSize)
                        throws IOException
        {
            return rsl.newServerSocket(address, acceptQueueSize, this);
        }

        _IBMJsseListener(RangeSocketListener rsl)
        {
            this.rsl = rsl;
        }
    }

}
