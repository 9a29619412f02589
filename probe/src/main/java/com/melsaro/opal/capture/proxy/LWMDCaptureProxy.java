/*
 * Forwards allocation events from instrumented code to the capture module's lwmdCapture object,
 * looked up once when the class initializes; a failed lookup is logged.
 */
package com.melsaro.opal.capture.proxy;

import com.melsaro.opal.capture.JavaProbe;

public abstract class LWMDCaptureProxy
    extends com.melsaro.opal.capture.proxy.AnyProxy
{
    private static ILWMDCapture agent;
    public static boolean captureAgentChanged = false;


    static
    {
        acquireImplementation();
    }


    private synchronized static void acquireImplementation()
    {
        try
        {
            agent = (ILWMDCapture) getModuleObject("capture", "lwmdCapture");
            captureAgentChanged = false;
        }
        catch (Throwable t)
        {
            JavaProbe.getLog("com.melsaro.opal.capture.proxy").severe("Error acquiring proxy implementation", t);
        }
    }


    public static void allocation(Object allocated, Location location)
    {
        // With no agent, the event is dropped.
        if (agent == null)
        {
            return;
        }
        agent.allocation(allocated, location);
    }
}
