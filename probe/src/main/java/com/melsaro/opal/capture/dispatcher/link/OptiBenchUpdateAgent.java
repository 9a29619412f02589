package com.melsaro.opal.capture.dispatcher.link;

import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.net.link.DefaultLinkAgent;
import com.melsaro.diagnostics.common.net.link.MessageHelper;
import com.melsaro.diagnostics.common.net.link.api.ILink;
import com.melsaro.diagnostics.common.net.link.api.IMessage;
import com.melsaro.diagnostics.common.net.link.api.LinkFailure;
import com.melsaro.opal.capture.JavaProbe;
import com.melsaro.opal.capture.api.ILoggerDefines;
import com.melsaro.opal.util.ArrayListSet;

import java.io.IOException;
import java.util.List;

/**
 * OptiBenchUpdateAgent writes status updates to the server for a workload
 * capture in progress.
 * <p/>
 * No threads are used per agent - instead a single static thread flushes
 * the status of all registered agents, once every statusUpdateTime
 * milliseconds.
 *
 * @see ILinkAgent
 */
public class OptiBenchUpdateAgent extends DefaultLinkAgent implements ILoggerDefines {
    /**
     * thread that periodically flushes status of all registered agents.
     */
    private static Thread updateThread = null;

    /**
     * maintains list of active update agents.
     */
    private final static List updateAgentList = new ArrayListSet();

    /**
     * length of time that should elapse before sending out update information.
     * unit is milliseconds.
     */
    private static int statusUpdateTime = 1000;

    /**
     * update id
     */
    private String oid = null;

    /**
     * record statistics
     */
    private long recordsWritten = 0;
    private long txnsProcessed = 0;

    private int linkFailures = 0;

    /**
     * called on every transaction processed from within this update's
     * sink
     */
    public void incrementTransactionsProcessed() {
        txnsProcessed++;
    }

    /**
     * called for every record written from the sink.
     */
    public void incrementWritten() {
        recordsWritten++;
    }

    //
    // ILinkAgent methods and helpers
    //

    /**
     * Get the name of this agent.  This name is used when locating an agent
     * for servicing a link request.
     *
     * @return Name of this agent
     * @see com.melsaro.diagnostics.common.net.link.api.ILinkAgent
     */
    public String getName() {
        return "WkldUpdateAgent";
    }


    //
    //update interface
    //

    /**
     * Begin servicing update requests.
     */
    public void start() {
        start(this);
    }

    /**
     * Stop servicing update requests - this happens if the agent is
     * going to die.
     */
    public void stop() {
        flush();
        stop(this);
    }

    /**
     * Write single status update to server.
     */
    public void flush() {
        if (link.isClosed()) return;

        try {
            MessageHelper h = new MessageHelper();
            h.writeUTF(oid);
            h.writeLong(recordsWritten);
            h.writeLong(0);
            h.writeLong(0);
            h.writeLong(txnsProcessed);
            IMessage msg =
                    createAgentMessage(h.getOutData(), getName(), "wkldStatusUpdate");
            link.send(msg);
            linkFailures = 0;
        } catch (LinkFailure lf) {
            if (linkFailures++ > 2) {
                // too many problems sending updates, close link assuming server is dead
                LoggerManager.log("com.melsaro.opal.capture.dispatcher.link", Logger.WARNING, "Too many comm failures while sending status, closing link.", lf);
                link.close();
            } else {
                LoggerManager.log("com.melsaro.opal.capture.dispatcher.link", Logger.WARNING, "Comm failure while sending status.", lf);
            }
        } catch (IOException ioe) {
            if (linkFailures++ > 2) {
                // too many problems sending updates, close link assuming server is dead
                LoggerManager.log("com.melsaro.opal.capture.dispatcher.link", Logger.WARNING, "Too many comm failures while sending status, closing link.", ioe);
                link.close();
            } else {
                LoggerManager.log("com.melsaro.opal.capture.dispatcher.link", Logger.WARNING, "Comm failure while sending status.", ioe);
            }
        }
    }

    //
    //notification thread maintenance - used to inform server of status.
    //

    /**
     * Add an info collection agent to the default list for updating
     */
    private static void start(OptiBenchUpdateAgent updateAgent) {
        synchronized (updateAgentList) {
            // start server notify thread when its needed.
            if (updateThread == null) {
                updateThread = new Thread(new Runnable() {
                    public void run() {
                        JavaProbe.waitUntilInitialized();
                        try {
                            while (updateThread == Thread.currentThread()) {
                                OptiBenchUpdateAgent.flushAll();
                                Thread.sleep(statusUpdateTime);
                            }
                        } catch (InterruptedException ie) {
                            // ignore - should be stopped
                        }
                        // flush link agents an extra pass before quitting.
                        flushAll();
                        synchronized (updateAgentList) {
                            if (updateThread == Thread.currentThread()) {
                                updateThread = null;
                            }
                        }
                    }

                });
                updateThread.setDaemon(true);
                updateThread.start();
            }
            updateAgentList.add(updateAgent);
        }
    }

    /**
     * Update status on all openened update agents
     */
    private static void flushAll() {
        OptiBenchUpdateAgent[] agents = new OptiBenchUpdateAgent[0];
        synchronized (updateAgentList) {
            agents = (OptiBenchUpdateAgent[]) updateAgentList.toArray(agents);
        }

        for (int i = 0;
             (i < agents.length)
                     && (updateThread != null);
             i++) {
            try {
                agents[i].flush();
            } catch (Throwable t) {
                // ignore failed updates - server gone, disconnected, or
                // whatever.

                LoggerManager.log("com.melsaro.opal.capture.dispatcher.link", Logger.WARNING, "Problem updating status information.", t);
            }
        }
    }

    /**
     * Remove an info collection agent from the internal list for updating
     * that it manages. If the last agent is removed, inform the thread it
     * is looking at that it should die.
     */
    private static void stop(OptiBenchUpdateAgent updateAgent) {
        synchronized (updateAgentList) {
            updateAgentList.remove(updateAgent);

            if ((updateThread != null)
                    && (updateAgentList.size() == 0)) {
                final Thread thread = updateThread;
                updateThread = null;
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            // give thread a chance to report final status
                            thread.join(statusUpdateTime * 1010);
                        } catch (InterruptedException ie) {
                            ;  // ignore - will be interrupted
                        }
                        thread.interrupt();
                    }
                }).start();
            }
        }
    }


    /**
     * Constructor
     */
    public OptiBenchUpdateAgent(String anOid, ILink link) {
        super(link);
        oid = anOid;
    }

}
