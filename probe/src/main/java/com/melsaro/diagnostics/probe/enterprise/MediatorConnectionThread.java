package com.melsaro.diagnostics.probe.enterprise;

import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;

import java.util.Iterator;
import java.util.LinkedList;

public class MediatorConnectionThread implements Runnable {

    /** The class managing this thread. */
    private final MediatorManager manager;

    /** The delay between each retry attempt. */
    private final long retryDelay;

    /** The thread serving this instance, null if stopped. */
    private Thread _thread = null;

    /** The list of list of mediators waiting for retry. */
    private final LinkedList retryList = new LinkedList();

    /** The list of mediators currently being connected. */
    private HostPort[] currentList = null;

    /** Should the current connection list be aborted. */
    private boolean abortCurrentList = false;

    /** The logger. */
    private final Logger logger;

    /**
     * Constructs a new MediatorConnectionThread.
     */
    public MediatorConnectionThread(MediatorManager manager, long retryDelay) {
        this.manager = manager;
        this.logger = LoggerManager.getLogger(manager.getClass());
        this.retryDelay = retryDelay;

        startAnew();
    }

    /**
     * Starts the mediator connection thread.
     */
    public synchronized void startAnew() {

        if (null != this._thread) {
            throw new IllegalStateException();
        }

        _thread = new Thread(this, "Server connection Thread");

        _thread.setDaemon(true);
        _thread.setContextClassLoader(manager.getClass().getClassLoader());
        _thread.start();
    }

    /**
     * The thread main loop for the manager.
     */
    public void run() {

        // Wait for the entire module load to complete before trying to connect
        manager.getModuleLoader().waitUntilInitialized();

        while (Thread.currentThread() == _thread) {
            try {

                // Get the next list of mediators if any.
                synchronized (this) {

                    currentList = null;
                    if (0 >= retryList.size()) {
                        wait();
                    }
                    else {
                        wait(retryDelay);
                    } // end if... else...

                    if (0 < retryList.size()) {
                        currentList = (HostPort[]) retryList.removeFirst();
                        abortCurrentList = false;
                    } // end if...
                } // end synchronized

                // Trace if necessary.
                if (logger.isEnabledFor(Logger.DEBUG) && null != currentList) {

                    StringBuffer out = new StringBuffer("MCT: Out of wait, list : ");
                    out.append(currentList.length);
                    out.append("\n");
                    for (int x = 0; x < currentList.length; x++) {
                        out.append("  ");
                        out.append(currentList[x]);
                    } // end for...
                    logger.debug(out.toString());
                } // end if...

                // Now if everything went OK...
                if (null != currentList) {

                    // Try to connect.
                    try {
                        manager.connectMediators(currentList);
                    }
                    catch (ConnectionFailedException cfe) {

                        // It failed, don't forget to retry.
                        if (logger.isEnabledFor(Logger.DEBUG)) {
                            logger.debug("MCT: Connection failed.");
                        } // end if...

                        synchronized (this) {
                            if (!abortCurrentList && Thread.currentThread() == _thread) {

                                if (logger.isEnabledFor(Logger.DEBUG)) {
                                    logger.debug("MCT: Re-adding to the retry list.");
                                } // end if...

                                retryList.add(currentList);
                            } // end if...
                        } // end synchronized
                    } // end try ... catch...
                } // end if...
            }
            catch (InterruptedException iex) {
                // ignore
            } // end try...catch...
        } // end while...
    } // end run..

    /**
     * Queues a list of mediators for being connected.
     */
    public synchronized void connectMediators(HostPort[] mList) {

        retryList.add(mList);
        notify();
    }

    /**
     * Queues abortion of connections to a list of mediators.
     */
    public synchronized void abortConnection(HostPort[] mList) {

        if (logger.isEnabledFor(Logger.DEBUG)) {

            StringBuffer out = new StringBuffer("abortConnection: ");
            out.append(mList.length);
            out.append("\n");
            for (int x = 0; x < mList.length; x++)
                out.append("  ").append(mList[x]).append("\n");
            logger.debug(out.toString());
        } // end if...

        // Abort any matching chunks waiting.
        for (Iterator i = retryList.iterator(); i.hasNext();) {

            // Remove that item if it is contained in the passed list.
            HostPort[] list = (HostPort[]) i.next();
            if (HostPort.allContainedIn(list, mList)) {
                i.remove();
            } // end if...
        } // end for...

        // Did the current retry attempt request to be aborted?
        if (null != currentList && HostPort.allContainedIn(currentList, mList)) {
            abortCurrentList = true;
            stopRunning();
            startAnew();
        } // end if...
    } // end abortConnection.

    /**
     * Stops the current thread by detaching and interrupting it.
     */
    private synchronized void stopRunning() {

        if (null == _thread) {
            return;
        } // end if...

        // Remove the thread, then interrupt it.
        Thread t = _thread;
        _thread = null;
        t.interrupt();
    }
}
