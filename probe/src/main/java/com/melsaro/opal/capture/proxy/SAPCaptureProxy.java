package com.melsaro.opal.capture.proxy;

import com.melsaro.opal.capture.JavaProbe;

public class SAPCaptureProxy extends AnyProxy {
    private static ISAPCapture agent = null;

    /*
     * Use the proxy class as a launcher of loading the agent implementation.
     */
    static {
        /*
         * When this class is loaded, it will load the agent implementation
         * registered for the "capture" module.
         */
        acquireImplementation();
    }

    /**
     * Acquire the current implementation of an agent.
     */
    private synchronized static void acquireImplementation() {
        try {
            agent = (ISAPCapture) AnyProxy.getModuleObject("capture", "sapCapture");
        } catch (Throwable t) {
            JavaProbe.getLog("com.melsaro.opal.capture.proxy").severe(
                    "Error acquiring proxy implementation", t);
        }
    }

    public static String generateHomogeneousTID(String rfcName) {
        if (agent == null) {
            return null;
        }
        return agent.generateHomogeneousTID(rfcName);
    }

    /**
     * API for SAP wrapper. Method snippet name [String].
     */
    public static final String GENERATE_HOMOGENEOUS_TID = "generateHomogeneousTID";
    /**
     * API for SAP wrapper. Method snippet signature [String].
     */
    public static final String GENERATE_HOMOGENEOUS_TID_SIG = "(Ljava/lang/String;)Ljava/lang/String;";

}
