package com.melsaro.diagnostics.capture.metrics;

import com.melsaro.diagnostics.common.io.BigEndianFixedByteArrayDataOutputStream;
import com.melsaro.diagnostics.common.io.FixedByteArrayDataOutputStream;
import com.melsaro.diagnostics.common.loader.SynchronizedPicoContainer;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.metrics.CollectionFailedException;
import com.melsaro.diagnostics.common.metrics.IApplicationMetricCollector;
import com.melsaro.diagnostics.common.metrics.InitializationException;
import com.melsaro.diagnostics.common.modules.webserver.IJettyWebServer;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.PlatformName;
import com.melsaro.diagnostics.common.util.ProcessExecJava;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.opal.capture.Debug;
import com.melsaro.opal.capture.JavaProbe;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Facade for the system metrics collector.  Does the coordination
 * of launching the collector process and communicating with the process
 *
 */
public class SystemCollectorFacade implements IApplicationMetricCollector, Runnable {

    private final Logger logger = LoggerManager.getLogger(this.getClass());

    /**
     * CONFIG_NAME defines the name for the Config file
     *
     */
    public static final String CONFIG_NAME = "system".intern();

    /** Maximum time, in ms, to wait for a result from the process */
    public static final int MAXIMUM_WAIT = 30 * 1000;


    /** Maximum number of times to attempt to restart the process */
    public static final int MAX_RESTART_ATTEMPTS = 10;

    /** Command to add metrics to the metric collector */
    public static final String ADD_COMMAND_START = "A";
    public static final String ADD_COMMAND_END = "\n";

    /** Command to list all the metrics from the metric collector */
    public static final String LIST_COMMAND = "L\n";

    /** Command to collect metrics */
    public static final String COLLECT_COMMAND = "C\n";

    /** Command to shutdown the process */
    public static final String SHUTDOWN_COMMAND = "S\n";

    /** Process that will collect system metrics for us */
    private ProcessExecJava process;

    public static final String EXECUTABLE_NAME = "systemmetrics";

    private static final String LOGGING_CATEGORY = "com.melsaro.opal.capture.metrics";

    /** Datagram socket to listen to for UDP port resolution */
    private DatagramSocket listenSocket;

    /** Metric names registered with the process */
    private String[] metricNames;

    /** number of times the process has been restarted */
    private long restartAttempts;

    public String toString() {
        return "System Metric Collector";
    }

    /**
     * Start the process to collect system metrics.
     *
     * @param props properties for the collector
     * @return metric names registered with the process, or null if another
     * agent owns system metrics
     * @throws InitializationException if any obstacle to the initialization of
     * the collector cannot be overcome and collection cannot go on.
     */
    public String[] initialize(Properties props, String[] metricNames) throws InitializationException {

        // setup the properties
        PropertiesUtil properties = PropertiesUtil.getPropertiesUtil(props, LoggerManager.getLogFactory());

        // load in the port that will be used for registering metrics

        int udpPort = properties.getProperty("udp.port", -1);
        if (-1 == udpPort)
            throw new InitializationException("Invalid port [" + udpPort + " defined.");

        if (!createUDPSocket(udpPort))
            return null; // another agent is handling system metrics

        // register the metrics
        this.metricNames = startProcess(properties, metricNames);
        // start a new UDP receiver thread
        new Thread(this, "Metrics UDP Listener").start();

        return this.metricNames;
    }


    private String buildMetricString(String[] metricNames) {
        StringBuffer builder = new StringBuffer();

        // cycle thru the passed in metrics to join into a string
        for (int i=0; i<metricNames.length; i++) {
            if (i > 0)
                builder.append(",");

            builder.append(metricNames[i]);
        }

        return builder.toString();
    }

    private String[] explodeMetricNames(String s) {
        List ret = new ArrayList();

        StringTokenizer st = new StringTokenizer(s, ",");
        while (st.hasMoreTokens()) {
            ret.add(st.nextToken());
        }

        return (String[])ret.toArray(new String[ret.size()]);
    }

    private String[] startProcess(PropertiesUtil properties, String[] metrics) throws InitializationException {

        // process the name of our executable
        String executable = properties.getProperty("executable.name", PlatformName.getDefaultExecutableFilename(EXECUTABLE_NAME));

        // try to load it as a file handle
        // if that fails, try to build it up as a full path
        File exec = new File(executable);
        if (!exec.exists() && !exec.isAbsolute()) {
            File install = JavaProbe.getInstallDir();
            exec = new File(install, PlatformName.getExecutableName(executable));
        }

        // not there, throw exception
        if (!exec.canRead())
            throw new InitializationException("Unable to read executable " + exec);


        String[] command = new String[] {exec.getAbsolutePath()};
        boolean processStarted = startProcess(command);

        // unable to start the process for some reason that has already been logged/warned
        if (!processStarted)
            return null;

        return addMetricsToProcess(metrics);
    }

    private String[] addMetricsToProcess(String[] metricNames) throws InitializationException {
        try {
            // build up our command
            String stdin = ADD_COMMAND_START  + buildMetricString(metricNames) + ADD_COMMAND_END;

            if (Debug.enabled(Debug.LOG_METRICS))
                Debug.LOG.println("SystemMetrics: adding metrics: " + stdin);

            process.writeToStdin(stdin);
            // should only be one line with the metrics list
            String stdout = process.checkStdout(MAXIMUM_WAIT, 20);

            if (stdout == null)
                throw new InitializationException("Failed to initialize system metrics in a timely fashion (waited at least " + MAXIMUM_WAIT + "ms)", null);

            if (Debug.enabled(Debug.LOG_METRICS))
                Debug.LOG.println("SystemMetrics: process returned metrics: " + stdout);

            return explodeMetricNames(stdout);

        }
        catch (IOException ioe) {
            throw new InitializationException("Failed to initialize system metrics.", ioe);
        }
    }

    /**
     * Start the process using the passed string as the command
     * @return true if everything went ok
     */
    private boolean startProcess(String[] command) {
        // execute the process
        try {
            if (Debug.enabled(Debug.LOG_METRICS))
                Debug.LOG.println("SystemMetrics: starting process: " + command[0]);

	    String encoding;

            if (PlatformName.isZOS()) {
                encoding = "IBM-037";
            } else {
                encoding = "US-ASCII";
            }

            process = new ProcessExecJava(command, encoding);

            process.startRunning();
            new Thread(new StandardErrorLogger(process), "System Metric Logger").start();

        } catch (IOException ie) {
            LoggerManager.warning(LOGGING_CATEGORY, "Error starting system metrics process", ie);
            return false;
        }

        LoggerManager.info(LOGGING_CATEGORY, "Successfully started system metrics process");
        return true;
    }

    private void stopProcess() {
        if (process != null) {

            if (Debug.enabled(Debug.LOG_METRICS))
                Debug.LOG.println("SystemMetrics: stopping process.");

            try {
                // gently ask to stop :)
                process.writeToStdin(SHUTDOWN_COMMAND);
            } catch (IOException ioe) {
                // nothing
            }

            // forcibly kill the process
            process.stopRunning();
            process = null;
        }
    }

    /**
     * Bind the UDP port that marks this agent as the owner of system metrics
     * @return false if another agent already owns the port
     */
    private boolean createUDPSocket(int udpPort) throws InitializationException {
        if (listenSocket != null)
            return true;
        
        // open the port
        try {
            // open a datagram socket on the desginator
            listenSocket = new DatagramSocket(udpPort);
            Logger log = InfrequentLogger.getInfrequentLogger(logger,
                "udp-success",
                "udp-fail",
                Long.MAX_VALUE);
            log.info("Successfully bound to UDP port [" + udpPort + "], owning system metrics.");
        } catch (BindException be) {
            // already running
            Logger log = InfrequentLogger.getInfrequentLogger(logger,
                "udp-fail",
                "udp-success",
                Long.MAX_VALUE);
            log.info("Another Agent owns system metrics on port [" + udpPort + "]");
            return false;
        } catch (SocketException se) {
            throw new InitializationException("Error binding UDP port", se);
        }

        return true;
    }


    public String[] getAvailableMetrics() {
        try {
            // send a request to list all availble metrics
            process.writeToStdin(LIST_COMMAND);
            // get those metrics back
            String stdout = process.checkStdout(5000, 20);

            if (stdout != null) {
                // pass back array of the metrics
                List available = new ArrayList();

                StringTokenizer st = new StringTokenizer(stdout, ",");
                while (st.hasMoreTokens()) {
                    available.add(st.nextToken());
                }

                return (String[])available.toArray(new String[]{});

            }

        } catch (IOException ioe) {
            logger.severe("Error getting available metrics", ioe);
        }

        return null;
    }

    /**
     * Collect system metrics
     */
    public void collect(double[] values) throws CollectionFailedException {
        try {
            // request starting up the metric collection process
            process.writeToStdin(COLLECT_COMMAND);

            // the process outputs a single line containing all the metrics
            String stdout = process.checkStdout(MAXIMUM_WAIT, 20);
            if (stdout == null) {
                if (process.processFinished()) {
                    // the process has exited, so restart the collector
                    restartProcess();
                    return;
                }
                throw new CollectionFailedException("Failed to collect system metrics in a timely fashion (waited at least " + MAXIMUM_WAIT + "ms)", null);
            }

            if (Debug.enabled(Debug.LOG_METRICS))
                Debug.LOG.println("    [[ SystemMetrics stdout: " + stdout);

            // parse the out put
            StringTokenizer st = new StringTokenizer(stdout, ",");

            int i = 0;
            while (st.hasMoreTokens() && i < values.length) {
                String token = st.nextToken();
                try {
                    values[i++] = Double.parseDouble(token);
                }
                catch (NumberFormatException nfe) {
                    throw new CollectionFailedException("Error parsing value", nfe);
                }
            }

            // reset the attempts counter, we made collection, collection, collection ....
            restartAttempts = 0;

        } catch (IOException ioe) {
            // if the process finished, the catch the excpetion so that we can restart it!
            if (!process.processFinished())
                throw new CollectionFailedException("Error collecting", ioe);

            // process exited, restart it and continue hoping for the best!
            restartProcess();
        }
    }

    private final void restartProcess() throws CollectionFailedException {
        logger.warning("System metrics process exited, code: " + process.getExitValue());

        if (restartAttempts++ > MAX_RESTART_ATTEMPTS)
            throw new CollectionFailedException("Exceeded maximum consecutive system metrics restart attempts, aborting.");

        // attempt to restart the process
        String[] command = process.getCommand();

        // stop the process, in case it is hung
        stopProcess();

        try {
            startProcess(command);

            // make sure that the new process can handle the same
            // metrics we have been trying for this process
            if (!Arrays.equals(addMetricsToProcess(metricNames), metricNames))
                throw new CollectionFailedException("New metrics process" +
                                                    "does not have the same metrics");
        } catch (InitializationException ie) {
            throw new CollectionFailedException("Failed to restart system metrics", ie);
        }
    }

    /**
     * Shutdown the collection process
     */
    public void shutdown() {
        stopProcess();

        synchronized (this) {
            if (listenSocket != null) {
                Logger log = InfrequentLogger.getInfrequentLogger(logger,
                    "udp-fail",
                    "udp-success",
                    Long.MAX_VALUE);
                log.info("Collector.shutdown - Closing down UDP port.");
                listenSocket.close();
                listenSocket = null;
            }
        }
    }

    /**
     * Called when the config changes.  This can add new metrics to the process (if
     * any were added to the config file)
     */
    public String[] configChanged(Properties props, String[] metricNames) throws InitializationException {
        if (process == null)
            return null;

        // setup the properties
        PropertiesUtil.getPropertiesUtil(props, LoggerManager.getLogFactory());
        this.metricNames = addMetricsToProcess(metricNames);
        return this.metricNames;


    }

    /**
     * Basic loop to implement the UDP glue (if enabled).
     */
    public void run() {
        // wait for the agent to start up
        JavaProbe.waitUntilInitialized();

        try {
            // acquire the web server port
            SynchronizedPicoContainer container = JavaProbe.getModuleLoader();

            // primitive catastrophic error handling follows.  If webserver is null, this will explode.
            IJettyWebServer webserver = (IJettyWebServer)container.getComponentInstanceOfType(IJettyWebServer.class);

            // wait until the web server is initialized.
            webserver.waitUntilInitialized(0);

            // Contents of the inbound datagram we are ignoring.
            byte[] data = new byte[1024];

            // desinator for the metrics webserver port
            int webserverPort = webserver.getPort();

            // outgoing data to send to the client
            FixedByteArrayDataOutputStream stream = new BigEndianFixedByteArrayDataOutputStream(4);
            stream.writeInt(webserverPort);

            byte[] portData = stream.getByteArray();

            while (true) {
                DatagramPacket packet = new DatagramPacket(data, data.length);
                DatagramSocket socket = null;

                // copy the socket handle to avoid concurrency issues
                // with shutting down the socket
                synchronized (this) {
                    socket = listenSocket;
                }

                // return from the thread once the socket is null
                if (socket == null)
                    return;

                // wait for the message (which is useless)
                socket.receive(packet);

                // put the data into the packet
                packet.setData(portData);

                // send it back to the guy who sent us the message
                socket.send(packet);

                socket.disconnect();
            }
        } catch (SocketException se) {
            // **
            // * just return here because the socket was shutdown
            // * most likely, the agent is stopping for one
            // * reason or another.
            // **
        } catch (IOException ioe) {
            logger.severe("Exception during UDP handling", ioe);
        }
    }

    private final class StandardErrorLogger implements Runnable  {
        BufferedReader reader;

        public void run() {
            try {
                String s;
                while ( (s = reader.readLine()) != null) {

                    if (Debug.enabled(Debug.LOG_METRICS))
                        Debug.LOG.println("    [[ SystemMetrics stderr receieved: " + s);

                    // first char is a flag as to what the string needs to be logged as
                    if (s != null && s.length() > 0) {
                        char level = s.charAt(0);
                        String message = s.substring(1);
                        switch (level) {
                            case 'W':
                                LoggerManager.warning(SystemCollectorFacade.this.getClass(), "[redirect] " + message);
                                break;
                            case 'I':
                                LoggerManager.info(SystemCollectorFacade.this.getClass(), "[redirect] " + message);
                                break;
                            case 'D':
                                LoggerManager.debug(SystemCollectorFacade.this.getClass(), "[redirect] " + message);
                                break;
                            case 'S':
                            default:
                                // it it wasn't one of those fancy debug/info/warn/severe message types,
                                // that it was probably from the underlying process and
                                // we should severe it anyway
                                if (level != 'S')
                                    message = level + message;
                                LoggerManager.severe(SystemCollectorFacade.this.getClass(), "[redirect] " + message);
                                break;
                        }
                    }
                }
            } catch (IOException e) {
                logger.debug("Recieved exception trying to read from stderr.", e);

            }
        }

        StandardErrorLogger(ProcessExecJava process) {
            reader = new BufferedReader(new InputStreamReader(process.getProcess().getErrorStream()));
        }
    }

}
