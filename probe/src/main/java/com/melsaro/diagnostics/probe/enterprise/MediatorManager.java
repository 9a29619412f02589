package com.melsaro.diagnostics.probe.enterprise;

import com.melsaro.diagnostics.common.loader.AbstractModuleObject;
import com.melsaro.diagnostics.common.loader.IModule;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.modules.webserver.IJettyWebServer;
import com.melsaro.diagnostics.common.net.registrar.health.ProbeKeepAliveInfo;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.probe.IMainModule;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class MediatorManager extends AbstractModuleObject implements IMediatorManager {

    /** Delay after which we retry connecting. */
    private static final long UNSET_RETRY_DELAY = 5000;

    /** The list of mediators we are managing. */
    private Map mediators = new HashMap();

    /** The mediator connection thread. */
    private MediatorConnectionThread connectionThread;

    /** Used to control settings that can be dynamically modified. */
    private DynamicMediatorControl dynamic;

    /** The link to the registrar. */
    private final IRegistrarCommunication registrar;

    /** The link to the controller. */
    private final IExternalCommunication control;

    /** The main module. */
    private final IMainModule mainModule;

    /** The manager logger. */
    private Logger logger;

    /**
     * Constructs a new MediatorManager instance managing the mediator
     * registration for the specified control and registrar modules.
     */
    public MediatorManager(IMainModule mainModule, IExternalCommunication control, IRegistrarCommunication registrar) {
        this.mainModule = mainModule;
        this.control = control;
        this.registrar = registrar;
    } // end new.

    /**
     * Gets the link to the registrar.
     */
    public IRegistrarCommunication getRegistrar() {
        return registrar;
    }

    /**
     * Gets the link to the controller.
     */
    public IExternalCommunication getControl() {
        return control;
    }
    
    public void postInitialize(IModule module) {
        
        // Initialize.
        super.postInitialize(module);
        this.logger = LoggerManager.getLogger(com.melsaro.diagnostics.probe.enterprise.MediatorManager.class);
        PropertiesUtil properties = module.getModuleProperties();

        // Retrieve the webserver that we need to wait for.
        final IJettyWebServer webserver = (IJettyWebServer) getModule().getObjectByType(com.melsaro.diagnostics.common.modules.webserver.IJettyWebServer.class);

        // Get the period that will be enforced.
        long delay = getReloadDelay(properties);
        final int reloadDelay = (int) delay;

        // probe in standalone mode
        if (!mainModule.enterpriseEnabled()) {
            // the rest of initialization is Enterprise mode only
            return;
        } // end if...

        // Wait until the webserver has been initialized.
        webserver.whenInitialized(30 * 1000, new Runnable() {

            public void run() {

                // Wait for the webserver to start up - it should've started
                // already.
                boolean timedout = false;
                if (!webserver.isStarted()) {
                    logger
                            .severe("Waited 30s for the probe webserver to start up. Continuing to wait until the initialization completes.");
                    timedout = true;
                }
                webserver.waitUntilInitialized(0L);
                if (timedout) {
                    logger.severe("Webserver initialization complete.");
                }

                // Create the connection thread.
                long mRetryRate = properties.getTimeDurationProperty("server.retry.rate", // $NON-NLS-1$
                        UNSET_RETRY_DELAY);
                connectionThread = new MediatorConnectionThread(MediatorManager.this, mRetryRate);

                // Create the dynamic mediator controller.
                synchronized (MediatorManager.this) {
                    dynamic = new DynamicMediatorControl(MediatorManager.this, properties, reloadDelay);
                }
            }
        });
    }

    /**
     * Requests are checked a maximum of once every 'throttle' seconds.
     */
    static int getReloadDelay(PropertiesUtil properties) {

        // Check for any period override.
        long delay = properties.getTimeDurationProperty("dynamic.properties.reload.interval", UNSET_RETRY_DELAY);
        if (0 >= delay) delay = UNSET_RETRY_DELAY;
        return (int) (delay / 1000);
    }

    /**
     * Call this to determine whether we have an active run (thus a valid run ID
     * stored as resource settings) on the mediators we are currently connected
     * to.
     * 
     * @return the run ID that we should use for our user events or null if no
     *         run is active.
     */
    public String getRunId() {

        HostPort[] list = getMediatorList();
        for (int i = 0; i < list.length; i++)
            if (null != list[i].runId) return list[i].runId;
        return null;
    }

    /**
     * Returns the dynamic mediator control for this manager.
     */
    public DynamicMediatorControl getDynamicMediatorControl() {
        return dynamic;
    }

    /**
     * Gets the link to the mediators.
     */
    public synchronized Map getMediators() {
        return new HashMap(mediators);
    }

    /**
     * Gets the list of mediators to which we are currently linked.
     */
    public synchronized HostPort[] getMediatorList() {
        return (HostPort[]) mediators.values().toArray(new HostPort[mediators.size()]);
    } // end getMediatorList

    /**
     * Adds a list of mediators to manage from this instance.
     * 
     * @throws ConnectionFailedException
     *             The connection to the mediators were not established. The
     *             mediators have still been added and the connection will be
     *             retried at the default rate.
     */
    public synchronized void addMediators(HostPort[] mList) throws ConnectionFailedException {

        // Log the entire list if necessary.
        if (logger.isEnabledFor(Logger.DEBUG)) {

            StringBuffer out = new StringBuffer("addMediators: ");
            out.append(mList.length);
            out.append("\n");
            for (int i = 0; i < mList.length; i++)
                out.append("  ").append(mList[i]).append("\n");
            logger.debug(out.toString());
        } // end if...

        // We create the algorithm if we have more than one server.
        String runId = null;
        if (mList.length > 1) HostPort.createAlgorithm(mList);

        // for each mediator in the list
        for (int i = 0; i < mList.length; i++) {

            // Make sure we're not already connected to it.
            HostPort current = (HostPort) mediators.get(mList[i].key);
            if (null != current) {
                throw new IllegalArgumentException("The server at " + mList[i] + "is already being controlled!");
            } // end if...

            // Store the run ID if necessary.
            if (null == runId) runId = mList[i].runId;

            // Add and register it. We use the probe provided in the definition.
            registrar.registerProbe(mList[i].probe, this.control.createRegistrationData());
            mediators.put(mList[i].key, mList[i]);

        } // end for...
        // Now launch the connection thread if not an active run.
        // Otherwise, do it now.
        if (null == runId) {
            connectionThread.connectMediators(mList);
        }
        else {
            connectMediators(mList);
        } // end if... else
    } // end addMediators.

    /**
     * Removes a list of mediators from our interrogation and report lists.
     */
    public synchronized void removeMediators(HostPort[] mList) {

        // Log the entire list if necessary.
        if (logger.isEnabledFor(Logger.DEBUG)) {

            StringBuffer out = new StringBuffer("removeMediators: ");
            out.append(mList.length);
            out.append("\n");
            for (int i = 0; i < mList.length; i++)
                out.append("  ").append(mList[i]).append("\n");
            logger.debug(out.toString());
        } // end if...

        // Make sure we stop trying to establish the link to those mediators.
        connectionThread.abortConnection(mList);

        // Make sure all connections are closed first.
        disconnectMediators(mList, (short) -1);

        // Remove them from the live / waiting lists.
        for (int i = 0; i < mList.length; i++) {

            // Remove it from the map.
            HostPort current = (HostPort) mediators.remove(mList[i].key);

            // Remove the data from the registrar.
            this.registrar.removeMediatorLinkStatus(current);

            // If it was auto-generated, remove the registration.
            if (null != mList[i].original) {
                this.registrar.unregisterProbe(mList[i].probe.id);
            } // end if...
        } // end for...
    } // end removeMediators.

    /**
     * Cleanly remove all mediators.
     */
    public synchronized void removeAllMediators() {
        removeMediators(getMediatorList());
        registrar.clearAllMediatorLinks();
    }

    /**
     * Establishes connection to the specified list of mediators.
     * 
     * @param mList The list of mediators to contact.
     * 
     * @throws ConnectionFailedException if the connection failed.
     */
    protected void connectMediators(HostPort[] mList) throws ConnectionFailedException {

        // Trace the list if necessary.
        if (logger.isEnabledFor(Logger.DEBUG)) {

            StringBuffer out = new StringBuffer("connectMediators: ");
            out.append(mList.length);
            out.append("\n");
            for (int i = 0; i < mList.length; i++)
                out.append("  ").append(mList[i]).append("\n");
            logger.debug(out.toString());
        } // end if...

        // If the control is flagged as exiting, cancel the operation.
        if (control.isProbeExiting()) {
            String message = "Aborting connection try, probe is exiting.";
            logger.info(message);
            throw(new ConnectionFailedException(message));
        } // end if...

        HostPort mediator = null;
        String connectMessage = null;
        try {

            for (int i = 0; i < mList.length; i++) {
                mediator = mList[i];
                connectMediator(mediator);
            }
            // Now notify the connections that they've been established and
            // shouldn't retry.
            for (int i = 0; i < mList.length; i++)
                control.mediatorConnected(mList[i]);

        }
        catch (IOException ioe) {
            connectMessage = "Unable to establish connection to server [" + mediator + "] " + ioe;

            // Log the failure only once per mediator.
            if (mediator != null && !mediator.connectErrorLogged) {
                mediator.connectErrorLogged = true;
                logger.warning(connectMessage);
            }

            // Remove all those mediators from the live list.
            disconnectMediators(mList, (short) 6);
            throw(new ConnectionFailedException(connectMessage));
        }
    }

    /**
     * Opens a socket connection to a mediator then wraps a communication
     * protocol object around it to perform the communication.
     * 
     * @throws ConnectionFailedException if the link is established but not
     *             possible.
     */
    private void connectMediator(HostPort mediator) throws IOException, ConnectionFailedException {

        // Log the connection attempt.
        if (logger.isEnabledFor(Logger.DEBUG)) {
            logger.debug("connectMediator: " + mediator);
        } // end if...

        // Lock the mediator.
        synchronized (mediator) {

            // If this mediator is already connected
            if (mediator.isConnected()) {

                // There's nothing to do.
                return;
            } // end if...

            // Log the start of connection.
            logger.info("Connecting to server: " + mediator);

            // Prepare the mediator link status.
            registrar.initMediatorLinkStatus(mediator);
            registrar.setMediatorLinkStatus(mediator,
                    (short) 2);

            // Now connect...
            try {
                if (logger.isEnabledFor(Logger.DEBUG)) {
                    logger.debug("  Link status setup, actually connecting!");
                } // end if...
                mediator.connect(this);

                if (mediator.connectErrorLogged) {
                    // Remove the mediator connection error flag and write a
                    // message that the issue has been resolved.
                    mediator.connectErrorLogged = false;
                    logger.info("Successful connection to server: " + mediator);
                } // end if...

                if (logger.isEnabledFor(Logger.DEBUG)) {
                    logger.debug("  Success.  Connected.");
                } // end if...

                // Store the connection status.
                registrar.setMediatorLinkStatus(mediator,
                        (short) 3);
            }
            // If it didn't work, set the link status and rethrow.
            catch (IOException ioex) {
                registrar.setMediatorLinkStatus(mediator,
                        (short) 4);
                throw(ioex);
            }
            catch (RuntimeException rex) {
                logger.severe("Unexpected error connecting to server.", rex);
                registrar.setMediatorLinkStatus(mediator,
                        (short) 5);
                throw(new IOException(rex.toString()));
            }
        }
    }

    /**
     * Disconnects the connection to the specified list of mediators.
     * 
     * @param mList The list of mediators.
     * @param registrarStatus The status to use when registering the
     *            disconnection.
     */
    protected void disconnectMediators(HostPort[] mList, short registrarStatus) {

        // Log the list if necessary.
        if (logger.isEnabledFor(Logger.DEBUG)) {

            StringBuffer out = new StringBuffer("disconnectMediators: ");
            out.append(mList.length);
            out.append("\n");
            for (int i = 0; i < mList.length; i++)
                out.append("  ").append(mList[i]).append("\n");
            logger.debug(out.toString());
        } // end if...

        for (int i = 0; i < mList.length; i++) {

            HostPort mediator = mList[i];
            disconnectMediator(mediator, registrarStatus);
        } // end for...
    } // end disconnectMediators.

    /**
     * Disconnect the communication with a mediator.
     * 
     * @param mediator The mediator.
     * @param registrarStatus The status to use when registering the
     *            disconnection.
     */
    private void disconnectMediator(HostPort mediator, short registrarStatus) {

        // Log the disconnection attempt.
        if (logger.isEnabledFor(Logger.DEBUG)) {
            logger.debug("disconnectMediator: " + mediator);
        } // end if...

        // Make sure we're connected.
        synchronized (mediator) {
            if (!mediator.isConnected()) {

                // Not connected, nothing to do.
                return;
            } // end if...
        } // end synchronized

        // Now we try to disconnect.
        this.registrar.setMediatorLinkStatus(mediator, registrarStatus);

        // Notify the controller, then disconnect.
        this.control.mediatorDisconnected(mediator);
        mediator.disconnect();
    } // end disconnectMediator.

    // Handles a mediator disconnection, optionally queuing a reconnection.
    public void mediatorDisconnected(HostPort mediator, boolean retry) {
        disconnectMediator(mediator, (short) -1);
        if (retry) {
            connectionThread.connectMediators(new HostPort[] {mediator});
        }
    }

    /**
     * Appends to the passed string buffer a string describing the current
     * status of this manager and the servers it is connected to.
     * 
     * @param body The buffer to add to.
     */
    public void getStatusBodyString(StringBuffer body) {

        if (mainModule.enterpriseEnabled()) {

            // display the active run ID (if any)
            String runId = getRunId();
            if (null == runId) {
                body.append("No active run");
            }
            else {
                body.append("AD Run ID:  ").append(runId);
            }

            // Get the list of mediators we're connecting to.
            HostPort[] mediators = getMediatorList();
            if (mediators.length > 0) {

                // Add a new list to the buffer.
                body.append("<br>Server status:");
                body.append("<table border=\"1\" cellpadding=\"10\">");
                for (int i = 0; i < mediators.length; i++) {

                    short status = this.registrar.getMediatorLinkStatus(mediators[i]);
                    body.append("<tr>");
                    body.append("<td>");
                    body.append(mediators[i].toString());
                    body.append("</td>");
                    body.append("<td>");
                    body.append(ProbeKeepAliveInfo.getStringStatus(status));
                    body.append("</td>");
                    body.append("</tr>");
                } // end for...
                body.append("</table>");

            } // end if...
        } // end if...
    } // end getStatusBodyString.

    /**
     * Returns a string representation of this instance.
     */
    public String toString() {
        return "MediatorManager [mode=Enterprise]";
    }

}
