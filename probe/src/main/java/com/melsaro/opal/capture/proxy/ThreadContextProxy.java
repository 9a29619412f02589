/*
 * Forwards HTTP thread-context updates and removals to an implementation looked up once, when the
 * class loads, from the "capture" module under "threadContext". Both forwarding methods do nothing
 * while that lookup has produced no agent. updateHttpContext first swaps in a fresh implementation
 * when contextAgentChanged has been set.
 */
package com.melsaro.opal.capture.proxy;

import com.melsaro.opal.capture.JavaProbe;
import com.melsaro.opal.capture.util.ParameterList;

public class ThreadContextProxy extends AnyProxy {

    private static IThreadContext agent = null;

    /**
     * Public so other code can ask for a new lookup; acquireImplementation clears it only when the
     * lookup and cast succeed.
     */
    public static boolean contextAgentChanged = false;

    static {
        acquireImplementation();
    }

    /**
     * Acquire the current implementation of an agent.
     */
    private static synchronized void acquireImplementation() {
        try {
            agent = (IThreadContext) AnyProxy.getModuleObject("capture", "threadContext");
            contextAgentChanged = false;
        } catch (Throwable t) {
            // A failed lookup or cast is logged, not thrown, so class initialization still
            // completes and agent keeps its previous value, which is null on first load.
            JavaProbe.getLog("com.melsaro.opal.capture.proxy").severe("Error acquiring proxy implementation", t);
        }
    }

    public static void updateHttpContext(Location loc, String lrStartTransactionName, String lrStartTransactionId, String pfmtCaptureTag, String hostName,
            String sessionName, String locationName, String transactionName, String transactionExecUniqueId, String httpColor, String requestURI,
            ParameterList parameters) {
        if (agent == null) {
            return;
        }
        // Re-acquiring before forwarding makes this call use the newly registered implementation.
        if (contextAgentChanged) {
            acquireImplementation();
        }
        agent.updateHttpContext(loc, lrStartTransactionName, lrStartTransactionId, pfmtCaptureTag, hostName, sessionName, locationName, transactionName, transactionExecUniqueId, httpColor, requestURI,
                parameters);
    }

    public static void removeHttpContext(Location loc) {
        if (agent == null) {
            return;
        }
        agent.removeHttpContext(loc);
    }
}
