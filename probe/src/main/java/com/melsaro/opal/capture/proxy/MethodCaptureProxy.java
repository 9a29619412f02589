/*
 * Static entry points that instrumented code calls around a method invocation, forwarding each
 * event to the capture module's methodCapture object, which is looked up once when the class
 * initializes. The beforeInvocation overloads fill any missing string, signature or callee with
 * null and all end in one four-argument method that reorders them for the agent. The
 * afterInvocation overloads take each primitive return type, an Object or a Throwable, and pass
 * null for whatever was not given. With no agent, beforeInvocation returns null and every other
 * method returns without effect.
 */
package com.melsaro.opal.capture.proxy;

import com.melsaro.opal.capture.JavaProbe;
import com.melsaro.opal.capture.api.IMethodSignature;

public class MethodCaptureProxy
    extends AnyProxy
{
    /**
     * Set only by the static initializer; a failed lookup leaves it null.
     */
    private static IMethodCapture agent;
    public static boolean captureAgentChanged = false;


    static
    {
        acquireImplementation();
    }


    private synchronized static void acquireImplementation()
    {
        try
        {
            agent = (IMethodCapture) getModuleObject("capture", "methodCapture");
            captureAgentChanged = false;
        }
        catch (Throwable t)
        {
            JavaProbe.getLog("com.melsaro.opal.capture.proxy").severe("Error acquiring proxy implementation", t);
        }
    }


    /**
     * The only beforeInvocation overload that reaches the agent, which takes the signature first,
     * the callee second and the string third, so (s, sig, obj, loc) arrives as (sig, obj, s, loc).
     */
    public static Object beforeInvocation (String argument, IMethodSignature arguments, Object callee, Location location)
    {
        if (agent == null)
        {
            return null;
        }
        return agent.beforeInvocation(arguments, callee, argument, location);
    }


    /**
     * This and the overloads below only supply null for the parts a call site does not pass, then
     * reach the four-argument form.
     */
    public static Object beforeInvocation (IMethodSignature arguments, Object callee, Location location)
    {
        return beforeInvocation((String) null, arguments, callee, location);
    }


    public static Object beforeInvocation (String argument, IMethodSignature arguments, Location location)
    {
        return beforeInvocation(argument, arguments, null, location);
    }


    public static Object beforeInvocation (IMethodSignature arguments, Location location)
    {
        return beforeInvocation(null, arguments, null, location);
    }


    public static Object beforeInvocation (String argument, Object callee, Location location)
    {
        return beforeInvocation(argument, null, callee, location);
    }


    public static Object beforeInvocation (Object callee, Location location)
    {
        // The String cast is required: with a bare null, both the (String, Object, Location) and
        // (IMethodSignature, Object, Location) overloads would apply and the call would be
        // ambiguous.
        return beforeInvocation((String) null, callee, location);
    }


    public static Object beforeInvocation (String argument, Location location)
    {
        return beforeInvocation(argument, null, null, location);
    }


    public static Object beforeInvocation (Location location)
    {
        return beforeInvocation(null, null, null, location);
    }


    // return value overload types
    public static void afterInvocation (Object returnValue,
                                        Object entry,
                                        Throwable thrown)
    {
        // entry and thrown are forwarded unchanged; with no agent the event is dropped.
        if (agent == null)
        {
            return;
        }
        agent.afterInvocation(returnValue, entry, thrown);
    }


    /**
     * One overload per primitive type lets a call site pass its returned value as is, without
     * boxing, and each forwards that same type to the agent.
     */
    public static void afterInvocation (double returnValue,
                                        Object entry,
                                        Throwable thrown)
    {
        if (agent == null)
        {
            return;
        }
        agent.afterInvocation(returnValue, entry, thrown);
    }


    public static void afterInvocation (float returnValue,
                                        Object entry,
                                        Throwable thrown)
    {
        if (agent == null)
        {
            return;
        }
        agent.afterInvocation(returnValue, entry, thrown);
    }


    public static void afterInvocation (long returnValue,
                                        Object entry,
                                        Throwable thrown)
    {
        if (agent == null)
        {
            return;
        }
        agent.afterInvocation(returnValue, entry, thrown);
    }


    public static void afterInvocation (int returnValue,
                                        Object entry,
                                        Throwable thrown)
    {
        if (agent == null)
        {
            return;
        }
        agent.afterInvocation(returnValue, entry, thrown);
    }


    public static void afterInvocation (short returnValue,
                                        Object entry,
                                        Throwable thrown)
    {
        if (agent == null)
        {
            return;
        }
        agent.afterInvocation(returnValue, entry, thrown);
    }


    public static void afterInvocation (byte returnValue,
                                        Object entry,
                                        Throwable thrown)
    {
        if (agent == null)
        {
            return;
        }
        agent.afterInvocation(returnValue, entry, thrown);
    }


    public static void afterInvocation (boolean returnValue,
                                        Object entry,
                                        Throwable thrown)
    {
        if (agent == null)
        {
            return;
        }
        agent.afterInvocation(returnValue, entry, thrown);
    }


    public static void afterInvocation (char returnValue,
                                        Object entry,
                                        Throwable thrown)
    {
        if (agent == null)
        {
            return;
        }
        agent.afterInvocation(returnValue, entry, thrown);
    }


    // no exception versions

    public static void afterInvocation (Object returnValue,
                                        Object entry)
    {
        if (agent == null)
        {
            return;
        }
        // The two-argument forms report normal completion by passing null as thrown.
        agent.afterInvocation(returnValue, entry, null);

    }


    public static void afterInvocation (double returnValue,
                                        Object entry)
    {
        if (agent == null)
        {
            return;
        }
        agent.afterInvocation(returnValue, entry, null);
    }


    public static void afterInvocation (float returnValue,
                                        Object entry)
    {
        if (agent == null)
        {
            return;
        }
        agent.afterInvocation(returnValue, entry, null);
    }


    public static void afterInvocation (long returnValue,
                                        Object entry)
    {
        if (agent == null)
        {
            return;
        }
        agent.afterInvocation(returnValue, entry, null);

    }


    public static void afterInvocation (int returnValue,
                                        Object entry)
    {
        if (agent == null)
        {
            return;
        }
        agent.afterInvocation(returnValue, entry, null);
    }


    public static void afterInvocation (short returnValue,
                                        Object entry)
    {
        if (agent == null)
        {
            return;
        }
        agent.afterInvocation(returnValue, entry, null);
    }


    public static void afterInvocation (byte returnValue,
                                        Object entry)
    {
        if (agent == null)
        {
            return;
        }
        agent.afterInvocation(returnValue, entry, null);
    }


    public static void afterInvocation (boolean returnValue,
                                        Object entry)
    {
        if (agent == null)
        {
            return;
        }
        agent.afterInvocation(returnValue, entry, null);
    }


    public static void afterInvocation (char returnValue,
                                        Object entry)
    {
        if (agent == null)
        {
            return;
        }
        agent.afterInvocation(returnValue, entry, null);
    }


    /**
     * Picked over the (Object, Object) form whenever the first argument's static type is a
     * Throwable, so the value is reported as thrown with a null return value.
     */
    public static void afterInvocation (Throwable thrown,
                                        Object entry)
    {
        if (agent == null)
        {
            return;
        }
        agent.afterInvocation(null, entry, thrown);
    }


    public static void discover (String appName, String appVersion, Location location)
    {
        if (agent == null)
        {
            return;
        }
        // The agent takes the location first, then appName and appVersion.
        agent.discover(location, appName, appVersion);
    }

}
