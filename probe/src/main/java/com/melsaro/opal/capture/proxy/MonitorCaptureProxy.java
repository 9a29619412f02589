/*
 * Static hooks that instrumented code calls when a monitor is entered, released, acquired or
 * waited on, forwarding each to the capture module's monitorCapture object, which is looked up
 * once at class initialization. Without an agent, the enter, release and acquire hooks do nothing,
 * while the wait hooks call Object.wait themselves, so the caller still waits. The string
 * constants give each hook's name and JVM descriptor for code that emits calls to them.
 */
package com.melsaro.opal.capture.proxy;

import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;

public class MonitorCaptureProxy
    extends com.melsaro.opal.capture.proxy.AnyProxy
{

    /**
     * Must equal this class's fully qualified name.
     */
    public static final String CLASS_NAME = "com.melsaro.opal.capture.proxy.MonitorCaptureProxy";

    /**
     * Instrumenter agent that is notified of monitor events.
     */
    private static IMonitorCapture agent;

    /**
     * Flag used to detect a changed instrumenter agent.
     */
    private static boolean captureAgentChanged;


    // Static init acquires the agent.
    static
    {
        acquireImplementation();
    }

    /**
     * Notifies the instrumenter agent that a monitor was entered.
     *
     * @param moniitorObject monitor target object
     * @param location Location object
     */
    public static void monitorEntered (Object moniitorObject, Location location)
    {
        if (agent == null) return;
        agent.monitorEntered(moniitorObject, location);
    }


    public static void monitorReleasing (Object monitorObject, Location location)
    {
        if (agent == null) return;
        agent.monitorReleasing(monitorObject, location);
    }


    public static void monitorAcquired (Object monitorObject, Location location)
    {
        if (agent == null) return;
        agent.monitorAcquired(monitorObject, location);
    }


    public static void monitorWait (Object monitor, long miliseconds, int nanoseconds, Location location)
            throws InterruptedException
    {
        // Object.wait requires the caller to hold the monitor, else it throws
        // IllegalMonitorStateException; when an agent is present, the proxy itself does not wait.
        if (agent == null) { monitor.wait(miliseconds, nanoseconds); return; }
        agent.monitorWait(monitor, miliseconds, nanoseconds, location);
    }


    public static void monitorWait (Object monitor, long miliseconds, Location location)
            throws InterruptedException
    {
        if (agent == null) { monitor.wait(miliseconds); return; }
        // The milliseconds-only form reaches the agent with zero nanoseconds.
        agent.monitorWait(monitor, miliseconds, 0, location);
    }


    public static void monitorWait (Object monitor, Location location)
            throws InterruptedException
    {
        if (agent == null) { monitor.wait(); return; }
        // Zero milliseconds and zero nanoseconds are passed here; under Object.wait rules, a zero
        // timeout also means waiting with no time limit.
        agent.monitorWait(monitor, 0, 0, location);
    }


    /**
     * Method is called by the static initializer to acquire the implementation
     * of this proxy from the capture module.
     */
    private synchronized static void acquireImplementation()
    {
        try
        {
            agent = (IMonitorCapture) getModuleObject("capture", "monitorCapture");
            captureAgentChanged = false;
        }
        catch (Throwable t)
        {
            LoggerManager.log("com.melsaro.opal.capture.proxy", Logger.SEVERE, "Error acquiring proxy implementation",
                              t);
        }
    }


    public static final String MONITOR_ENTERED_METHOD_NAME = "monitorEntered";
    public static final String MONITOR_ENTERED_METHOD_SIGNATURE = "(Ljava/lang/Object;Lcom/melsaro/opal/capture/proxy/Location;)V";

    public static final String RELEASING_MONITOR_METHOD_NAME = "monitorReleasing";
    public static final String RELEASING_MONITOR_METHOD_SIGNATURE = "(Ljava/lang/Object;Lcom/melsaro/opal/capture/proxy/Location;)V";

    public static final String ACCUIRED_MONITOR_METHOD_NAME = "monitorAcquired";
    public static final String ACCUIRED_MONITOR_METHOD_SIGNATURE = "(Ljava/lang/Object;Lcom/melsaro/opal/capture/proxy/Location;)V";

    public static final String MONITOR_WAIT_METHOD_NAME = "monitorWait";
    /**
     * Reads as monitorWait(Object, long, int, Location) returning void.
     */
    public static final String MONITOR_WAIT_NANOS_METHOD_SIGNATURE = "(Ljava/lang/Object;JILcom/melsaro/opal/capture/proxy/Location;)V";
    public static final String MONITOR_WAIT_MILLIS_METHOD_SIGNATURE = "(Ljava/lang/Object;JLcom/melsaro/opal/capture/proxy/Location;)V";
    /**
     * Same descriptor as the enter, release and acquire hooks, since all of them take (Object,
     * Location).
     */
    public static final String MONITOR_WAIT_VOID_METHOD_SIGNATURE = "(Ljava/lang/Object;Lcom/melsaro/opal/capture/proxy/Location;)V";


}
