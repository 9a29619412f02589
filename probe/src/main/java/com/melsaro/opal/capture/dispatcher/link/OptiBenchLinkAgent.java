package com.melsaro.opal.capture.dispatcher.link;

import com.melsaro.diagnostics.common.data.captureevents.Streamable;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.net.link.DefaultLinkAgent;
import com.melsaro.diagnostics.common.net.link.LinkFactory;
import com.melsaro.diagnostics.common.net.link.MessageHelper;
import com.melsaro.diagnostics.common.net.link.api.ILink;
import com.melsaro.diagnostics.common.net.link.api.IMessage;
import com.melsaro.diagnostics.common.net.link.api.IMessageResponse;
import com.melsaro.diagnostics.common.net.link.api.LinkFailure;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.opal.capture.api.ILoggerDefines;
import com.melsaro.opal.capture.dispatcher.Dispatcher;
import com.melsaro.opal.capture.dispatcher.ISink;
import com.melsaro.opal.capture.dispatcher.ISinkControl;
import com.melsaro.opal.capture.inst.ClassMapUpdates;

import java.io.DataInput;
import java.io.IOException;
import java.net.BindException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * LinkAgent for local Opti Bench capture support. It is used when capture
 * data needs to be written to a file.
 *
 * @see ILinkAgent
 */
public class OptiBenchLinkAgent
        extends DefaultLinkAgent
        implements ISinkControl, ILoggerDefines, ActivityCheck.IListener {
    /**
     * The name of the ("link.agent.port") port property; specify what
     * port this agent should automatically try to bind to.
     */
    public static final String PORT_PROPERTY_NAME = "link.agent.port";

    /**
     * the maximum number of stored method arguments - this can be set
     * with the "optibench.maxStoredMethodArgs" property.
     */
    public static int MAX_STORED_METHOD_ARGS = 20;

    /**
     * the maximum number of stored string argument characters (bytes) -
     * this can be set with the "optibench.maxStoredStringArgumentLength"
     * property.
     */
    static protected int MAX_STORED_STRING_LENGTH = 320;

    //
    // setup flags
    //

    /**
     * if true, server mode is used (listening for remote commmands).
     * if this flag is false, no link server is bound.
     */
    private boolean serverMode = true;

    /**
     * timeout in milliseconds waiting for any request from the server
     * side of the capture. If the timeout is -1, no timeout is used.
     */
    private int activityTimeout = -1;

    /**
     *  Flag to indicate that this object has finished initializing
     */
    private boolean fullyInitialized = false;

    /**
     *  Flag to indicate that this agent has been bound to its server port.
     */
    private boolean agentReady = false;

    /**
     * activity checker used to stop captures if server activity goes awry.
     */
    private ActivityCheck activity = null;

    /**
     * the dispatcher being controlled by this agent
     */
    private Dispatcher dispatcher;

    /**
     * mapping of oid's known to this agent to sinks on this dispatcher.
     * used to retrieve the appropriate work load capture sinks.
     * <p/>
     * keys (oid's), values (OptiBenchFileSinks)
     */
    private Map oidsToSinks = null;

    /**
     * default filename used for general (auto_tier_def based) captures
     */
    private String defaultFileName = null;

    //
    // ILinkAgent methods and helpers
    //

    /**
     * Get the name of this agent.  This name is used when locating an agent
     * for servicing a link request.
     *
     * @return Name of this agent
     * @see ILinkAgent
     */
    public String getName() {
        return "WkldCaptureAgent";
    }

    /**
     * Get the full class name of the remote portion of this agent.
     *
     * @return class name of the remote agent
     * @see ILinkAgent
     */
    public String getRemoteClassName() {
        return "com.performant.godel.wkld.link.WkldLinkAgent";
    }

    /**
     * Initialize this agent and sink controller against a dispatcher.
     *
     * @param properties dispatcher core properties
     */
    public void initialize(PropertiesUtil properties) {
        serverMode = properties.getProperty(
                "link.agent.server_mode", true);
        defaultFileName =
                properties.getProperty("link.agent.default_file_name", "captured.wkld");

        if (!serverMode) {
            // not in server mode - no link server is bound
            setFullyInitialized();
            return;
        }

        activityTimeout = properties.getProperty("link.agent.timeout", -1);

        MAX_STORED_METHOD_ARGS = properties.getProperty(
                "optibench.maxStoredMethodArgs", MAX_STORED_METHOD_ARGS);
        MAX_STORED_STRING_LENGTH = properties.getProperty(
                "optibench.maxStoredStringArgumentLength",
                MAX_STORED_STRING_LENGTH);

        if ((MAX_STORED_METHOD_ARGS < 0)
                || (MAX_STORED_METHOD_ARGS > 256)) {
            MAX_STORED_METHOD_ARGS = 20;
        }
        if ((MAX_STORED_STRING_LENGTH < 0)
                || (MAX_STORED_STRING_LENGTH > 1000000)) {
            MAX_STORED_STRING_LENGTH = 320;
        }
        MAX_STORED_STRING_LENGTH += Streamable.Format.TRUNC_STR.length;

        int port = dispatcher.getCaptureModule().getPortNumber();

        try {
            LoggerManager.log("com.melsaro.opal.capture.dispatcher.link", Logger.INFO, "Binding OptiBench link agent to port: " + port);

            LinkFactory.getFactory().bind(this, port);
            // start the probe agent on the same port
            new JVMProbeAgent(port);
            bound();
        } catch (BindException be) {
            // could not bind, probably because the port was taken
            LoggerManager.log("com.melsaro.opal.capture.dispatcher.link", Logger.WARNING, "Unable to bind to port " + port, be);
        } catch (IOException ioe) {
            LoggerManager.log("com.melsaro.opal.capture.dispatcher.link", Logger.SEVERE, "Unable to bind Link Agent server", ioe);
        }
        setFullyInitialized();
    }

    /**
     *  Close this link agent's server socket so that no further connections
     *  are received.
     */
    public void close() {
        getLinkServer().close();
    }

    /**
     *  Indicates that this object is fully initialized.
     */
    private void setFullyInitialized() {
        fullyInitialized = true;
    }

    /**
     *  Return the flag which indicates that this object has finished
     *  initializing itself.
     *
     * @return boolean, <code>true</code> if fully initialization is complete
     */
    public boolean fullyInitialized() {
        return fullyInitialized;
    }

    /**
     * indicate that the link has successfully bound to a server port.
     */
    private void bound() {
        agentReady = true;
    }

    /**
     * Return true if ready for work
     *
     * @return boolean, true if the agent has been bound to its port
     */
    public boolean isReady() {
        return agentReady;
    }

    /**
     * Return true if working
     *
     * @return boolean, true
     */
    public boolean isRunning() {
        return true;
    }

    /**
     * Notify the listener whenever there has not been communication between
     * the agent and the listener. Tell this agent to stop all captures that
     * are now in progress.
     *
     * @param idleMillis - how long (ms) since communication last happened.
     * @see com.melsaro.opal.capture.dispatcher.link.ActivityCheck.IListener#noActivity(long)
     */
    public void noActivity(long idleMillis) {
        LoggerManager.log("com.melsaro.opal.capture.dispatcher.link", Logger.WARNING, "No activity from controlling server for "
                + idleMillis + "ms, stopping all capture activity.");
        stopCaptures();
    }

    //
    //ISinkControl interface methods
    //

    /**
     * A sink was unregistered from this source controller.
     *
     * @param sink sink that was unregistered
     * @see ISinkControl
     */
    public void sinkDisconnected(ISink sink) {
    }

    /**
     * Return information specific to the probe.
     * Returns null if the request fails.
     *
     * @return String containing probe-specific details
     */
    public String getProbeInfo() {
        try {
            IMessage msg = createAgentMessage(DefaultLinkAgent.EMPTY_BYTE_ARRAY,
                    getName(), "getProbeInfo");
            IMessageResponse resp = link.send(msg);
            DataInput h = new MessageHelper(resp.getReturnedData());
            return h.readUTF();
        } catch (LinkFailure lf) {
        } catch (IOException ioe) {
        }
        return null;
    }

    /**
     * Return the probe info to the caller.
     *
     * @param data msg data (no expected input)
     * @param link link that this message arrived from (not used)
     * @return byte array containing serialized probe information
     * @throws IOException if an i/o error occurs
     */
    public byte[] _getProbeInfo(byte[] data, ILink link) throws IOException {
        if (dispatcher == null) {
            return null;
        }
        MessageHelper h = new MessageHelper();
        String id = dispatcher.getProbeInfo();
        if (id == null) {
            id = "";
        }
        h.writeUTF(id);
        return h.getOutData();
    }

    /**
     * Retrieves the system time of the remote machine
     *
     * @return the system time on the remote machine
     */
    public long getCurrentTimeMillis() {
        try {
            IMessage msg =
                    createAgentMessage(DefaultLinkAgent.EMPTY_BYTE_ARRAY, getName(), "getCurrentTimeMillis");
            IMessageResponse resp = link.send(msg);
            DataInput h = new MessageHelper(resp.getReturnedData());
            return h.readLong();
        } catch (IOException ioe) {
            LoggerManager.log("com.melsaro.opal.capture.dispatcher.link", Logger.SEVERE, "Error in getCurrentTimeMillis", ioe);
        }
        return 0;
    }


    /**
     * Retrieves the system time of the current machine
     *
     * @param data msg data (no expected input)
     * @param link link that this message arrived from (not used)
     * @return byte array containing the current time in milliseconds
     * @throws IOException if an i/o error occurs
     */
    public byte[] _getCurrentTimeMillis(byte[] data, ILink link) throws IOException {
        if (dispatcher == null) return null;

        MessageHelper h = new MessageHelper();
        h.writeLong(System.currentTimeMillis());
        return h.getOutData();
    }

    /**
     * Retrieves an object which contains the class info updates from the
     * remote side.
     *
     * @param lastRefreshProbeTime (in) "minTime" of last class updates, or zero
     * @param count                (in) maximum number of classes to supply
     * @param startAfterClassName  (in) class name that starts the segment
     * @return ClassMapUpdates object, or null if none was returned
     */
    public ClassMapUpdates getClassMapUpdates(long lastRefreshProbeTime, int count, String startAfterClassName) {
        try {
            // (1) Send the client's lastUpdateProbeTime to the server.
            MessageHelper h = new MessageHelper();
            h.writeLong(lastRefreshProbeTime);
            h.writeInt(count);
            h.writeUTF(startAfterClassName);
            IMessage msg =
                    createAgentMessage(h.getOutData(), getName(), "getClassMapUpdates");

            // (2a) Retrieve ClassMapUpdates object from the response.
            // (2b) If the server's classmap is unavailable,
            // an empty array will be returned, so just return null.
            IMessageResponse resp = link.send(msg);

            byte[] returned = resp.getReturnedData();
            if (returned.length > 0) {
                h = new MessageHelper(returned);
                ClassMapUpdates updates = new ClassMapUpdates();
                updates.read(h);
                return updates;
            }
        } catch (IOException ioe) {
            LoggerManager.log("com.melsaro.opal.capture.dispatcher.link", Logger.SEVERE, "Error in getClassMapUpdates", ioe);
        }
        return null;
    }

    /**
     * Returns the serialized class map updates from the dispatcher.
     *
     * @param data msg data (long - lastRefreshProbeTime, int - count, String - startAfterClassName)
     * @param link link that this message arrived from (not used)
     * @return serialized ClassMapUpdates, or an empty array if none are available
     * @throws IOException if an i/o error occurs
     */
    public byte[] _getClassMapUpdates(byte[] data, ILink link) throws IOException {
        if (dispatcher != null) {
            // Unpack the client's lastUpdateProbeTime from the incoming data.
            MessageHelper h = new MessageHelper(data);
            long lastRefreshProbeTime = h.readLong();
            int count = h.readInt();
            String startAfterClassName = h.readUTF();
            // Build new ClassMapUpdates object
            ClassMapUpdates classMapUpdates = dispatcher.getClassMapUpdates(lastRefreshProbeTime, count, startAfterClassName);
            if (classMapUpdates != null) {
                classMapUpdates.write(h);
                return h.getOutData();
            }
        }
        return DefaultLinkAgent.EMPTY_BYTE_ARRAY;
    }

    /**
     * Returns true if the remote side is alive; false otherwise.
     *
     * @return true if alive
     */
    public boolean isAlive() {
        try {
            IMessage msg =
                    createAgentMessage(new byte[0], getName(), "isAlive");
            IMessageResponse resp = link.send(msg);
            DataInput h = new MessageHelper(resp.getReturnedData());
            return h.readBoolean();
        } catch (LinkFailure lf) {
        } catch (IOException ioe) {
        }
        return false;
    }

    /**
     * Return true indicating the probe is alive.
     *
     * @param data msg data (no expected input)
     * @param link link that this message arrived from (not used)
     * @return serialized boolean true
     * @throws IOException if an i/o error occurs
     */
    public byte[] _isAlive(byte[] data, ILink link) throws IOException {
        MessageHelper h = new MessageHelper();

        // let the activity reset itself so the timer keeps measuring
        // communication from the server.
        if (activity != null) {
            activity.activity();
        }

        h.writeBoolean(true);
        return h.getOutData();
    }

    /**
     * Sends a request to stop the workload capture for the given oid.
     *
     * @param oid       String  the OID
     * @param timestamp long    the timestamp of the message
     */
    public synchronized void stopWkld(String oid, long timestamp) {
        try {
            MessageHelper h = new MessageHelper();
            h.writeUTF(oid);
            h.writeLong(timestamp);
            IMessage msg =
                    createAgentMessage(h.getOutData(), getName(), "stopWkld");
            link.send(msg);
        } catch (IOException ioe) {
            LoggerManager.log("com.melsaro.opal.capture.dispatcher.link", Logger.SEVERE, "Error in stopWkld", ioe);
        }
    }

    /**
     * Stops the workload capture for the given oid - no data returned.
     *
     * @param data msg data (String - oid, long - timestamp)
     * @param link link that this message arrived from (not used)
     * @return empty array
     * @throws IOException if an i/o error occurs
     */
    public byte[] _stopWkld(byte[] data, ILink link) throws IOException {
        if (dispatcher == null) return new byte[0];

        DataInput h = new MessageHelper(data);
        String oid = h.readUTF();
        long timestamp = h.readLong();

        // stop the capture for this oid
        stopCapture(oid, timestamp);

        return new byte[0];
    }

    /**
     * Sends a request to start a capture for the specified tier definition.
     *
     * @param oid             String    the oid of the server that will receive the data
     *                        for this WkldCapture
     * @param fileName        String    the full file name where captured data will be written
     * @param tierDefinition  long      the tier definitions
     * @param timestamp       long      the time when the message originated
     */
    public void startWkld(String oid, String fileName, long tierDefinition, long timestamp) {
        try {
            MessageHelper h = new MessageHelper();
            h.writeUTF(oid);
            h.writeUTF(fileName);
            h.writeLong(tierDefinition);
            h.writeLong(timestamp);
            IMessage msg =
                    createAgentMessage(h.getOutData(), getName(), "startWkld");
            link.send(msg);
        } catch (IOException ioe) {
            LoggerManager.log("com.melsaro.opal.capture.dispatcher.link", Logger.SEVERE, "Error in startWkld", ioe);
        }
    }

    /**
     * Starts a capture for the specified tier definitions, registering an
     * OptiBenchFileSink that writes the capture data into the specified file.
     *
     * @param data msg data (String - oid, String - fileName, long - tier definitions, long - server time)
     * @param link link that this message arrived from
     * @return empty array
     * @throws IOException if an i/o error occurs
     */
    public byte[] _startWkld(byte[] data, ILink link) throws IOException {
        if (dispatcher == null) return new byte[0];

        DataInput h = new MessageHelper(data);
        String oid = h.readUTF();
        String fileName = h.readUTF();
        long tierDefs = h.readLong();
        long serverTime = h.readLong();

        // don't quite start the inactivity checker until the first startwkldmessage
        // has come in.
        synchronized (this) {
            if (activity == null) {
                activity = new ActivityCheck(this, activityTimeout);
                activity.start();
            }
        }

        startCapture(oid, tierDefs, fileName, serverTime, link);
        return new byte[0];
    }

    //
    // optibench and capture methods.
    //

    /**
     * Start a single default capture.  This starts a capture that is based
     * only on tier definitions.
     */
    public void startDefaultCapture() {
        long tierDef = Long.getLong("pfmt.auto_tier_def", Long.MAX_VALUE);
        LoggerManager.log("com.melsaro.opal.capture.dispatcher.link", Logger.INFO, "Default filename capture starting : " + defaultFileName);
        startCapture("defaultOID", tierDef, defaultFileName, -1, null);
    }

    /**
     * Starts a capture for the specified tierDefinitions by registering an
     * OptiBenchFileSink that writes the capture data into the specified file.
     *
     * @param oid             String  the oid of the server that will receive the set of tiers
     *                        specified by the tierDefs parameter
     * @param tierDefs        long    the tier definitions
     * @param fileName        String  name of the file
     * @param serverTime      long    the time on the server when the message originated
     * @param link            ILink   link for status updates, or null
     */
    private void startCapture(String oid, long tierDefs, String fileName, long serverTime, ILink link) {
        try {
            // sets up the file and dispatcher sinks to write capture info.

            // can be null in the default capture case.
            OptiBenchUpdateAgent update = null;
            if (link != null) {
                update = new OptiBenchUpdateAgent(oid, link);
            }
            OptiBenchFileSink fileSink = new OptiBenchFileSink(dispatcher, update, oid, tierDefs, fileName, serverTime);
            synchronized (this) {
                oidsToSinks.put(oid, fileSink);
            }

            LoggerManager.log("com.melsaro.opal.capture.dispatcher.link", Logger.INFO, "Starting capture for tierDefinitions: " + tierDefs);
            dispatcher.registerSink(fileSink);
            LoggerManager.log("com.melsaro.opal.capture.dispatcher.link", Logger.INFO, " .. capture started for tierDefinitions: " + tierDefs);
        } catch (IOException ioe) {
            LoggerManager.log("com.melsaro.opal.capture.dispatcher.link", Logger.SEVERE, "Error opening file: " + fileName, ioe);
        } catch (Exception e) {
            LoggerManager.log("com.melsaro.opal.capture.dispatcher.link", Logger.SEVERE, "Error opening file: " + fileName, e);
        }
    }

    /**
     * Stops the all current workload capture.
     */
    private void stopCaptures() {
        OptiBenchFileSink[] fileSinks = null;
        synchronized (this) {
            fileSinks = (OptiBenchFileSink[]) oidsToSinks.values().toArray(new OptiBenchFileSink[0]);
        }
        for (int i = 0; i < fileSinks.length; i++) {
            stopCapture(fileSinks[i], -1);
        }
    }

    /**
     * Stops the capture for the specified oid so that the dispatcher
     * stops pushing data to its OptiBenchFileSink.
     *
     * @param oid             String  the oid of the capture
     * @param serverTime      long    the time in milliseconds on the server-side representing
     *                        when the message originated
     */
    private void stopCapture(String oid, long serverTime) {
        OptiBenchFileSink fileSink = null;
        synchronized (this) {
            fileSink = (OptiBenchFileSink) oidsToSinks.get(oid);
        }

        // request a garbage collection before stopping.
        System.gc();

        stopCapture(fileSink, serverTime);
    }

    /**
     * Does the hard work of stopping the capture and closing up the
     * capture sink.
     */
    private void stopCapture(OptiBenchFileSink fileSink, long serverTime) {

        // no capture is known for this oid.
        if (fileSink == null) return;

        synchronized (this) {
            oidsToSinks.remove(fileSink.oid);

            // stop checking for comm interruptions from the server, nothing
            // to capture.
            if ((activity != null)
                    && (oidsToSinks.size() == 0)) {
                activity.interrupt();
                activity = null;
            }

        }

        LoggerManager.log("com.melsaro.opal.capture.dispatcher.link", Logger.INFO, "Stopping capture for tierDefinitions: " + fileSink.metaData.tierDefinition);
        dispatcher.removeSink(fileSink, serverTime);
        // close this file sink after removal from the dispatcher.
        fileSink.close(serverTime);
        LoggerManager.log("com.melsaro.opal.capture.dispatcher.link", Logger.INFO, " .. capture stopped for tierDefinitions: " + fileSink.metaData.tierDefinition);
    }

    /**
     * Print out the values of this agent for debugging purposes.
     *
     * @return string representation of this class
     */
    public String toString() {
        return "[OptiBench link agent]";
    }

    //
    // setup constructors
    //

    /**
     * Constructor for file capture agent.
     *
     * @param aDispatcher dispatcher controlled by this agent
     */
    public OptiBenchLinkAgent(Dispatcher aDispatcher) {
        dispatcher = aDispatcher;
        oidsToSinks = new HashMap();
    }
}
