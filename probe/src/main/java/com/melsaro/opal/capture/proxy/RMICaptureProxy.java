package com.melsaro.opal.capture.proxy;

import com.melsaro.opal.capture.JavaProbe;
import com.melsaro.opal.capture.api.IPfmtRemoteObject;
import com.melsaro.opal.capture.util.RMIUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnmarshalException;

public class RMICaptureProxy
    extends AnyProxy
{
    private static IRMICapture agent;
    private static boolean captureAgentChanged;
    public static final Method XINVOKE_METHOD;
    public static final String XINVOKE_METHOD_FIELD_NAME = "XINVOKE_METHOD";


    // Static init acquires the agent and looks up the xinvoke method.
    static
    {
        acquireImplementation();

        try
        {
            XINVOKE_METHOD = IPfmtRemoteObject.class.getMethod("xinvoke", IPfmtRemoteObject.XINVOKE_ARG_TYPES);
        }
        catch (NoSuchMethodException nsme)
        {
            throw new NoSuchMethodError("No method xinvoke in IPfmtRemoteObject");
        }
    }

    private synchronized static void acquireImplementation()
    {
        try
        {
            agent = (IRMICapture) getModuleObject("capture", "rmiCapture");
            captureAgentChanged = false;
        }
        catch (Throwable t)
        {
            JavaProbe.getLog("com.melsaro.opal.capture.proxy").severe("Error acquiring proxy implementation", t);
        }
    }

    /**
     * Server side static initializer event.
     * 
     * @param clazz class that is being initialized
     */
    public static void serverStaticInit (Class clazz)
    {
        if (agent != null) agent.serverStaticInit(clazz);
    }


    /**
     * Server side RMI invoke event.
     * 
     * @param stub remote object being invoked
     * @param hash hash of RMI method signature
     * @param coloring coloring data of the client
     * @param args arguments to RMI method
     * @param location unique location identifier
     */
    public static Object serverInvoke (Object stub, long hash, byte[] coloring, Object[] args, Location location)
            throws RemoteException
    {
        if (agent != null)
        {
            return agent.serverInvoke(stub, hash, coloring, args, location);
        }

        // no capture agent: call the method of that hash uncaptured
        Method[] methods = stub.getClass().getMethods();
        for (int i = 0; i < methods.length; i++)
        {
            if (RMIUtil.computeMethodHash(methods[i]) == hash)
            {
                try
                {
                    methods[i].setAccessible(true);
                    return methods[i].invoke(stub, args);
                }
                catch (InvocationTargetException ite)
                {
                    Throwable target = ite.getTargetException();
                    if (target instanceof RemoteException)
                    {
                        throw (RemoteException) target;
                    }
                    if (target instanceof RuntimeException)
                    {
                        throw (RuntimeException) target;
                    }
                    throw new RemoteException("Error: " + target.getMessage(), target);
                }
                catch (IllegalAccessException iae)
                {
                    throw new UnmarshalException("Unable to call method : " + methods[i].getName());
                }
            }
        }
        throw new UnmarshalException("Unable to find method for method hash " + hash + " in class " + stub.getClass().getName());
    }


    /**
     * Client side RMI stub proxy event.
     * @param proxy RMI stub object
     * @param location unique location identifier
     * @return object returned by the capture agent
     */
    public static Object proxyRemote (Remote proxy, Location location)
    {
        return agent == null ? proxy : agent.proxyRemote(proxy, location);
    }


    public static final String SERVER_INIT = "serverStaticInit";
    public static final String SERVER_INIT_SIG = "(Ljava/lang/Class;)V";

    public static final String SERVER_INVOKE = "serverInvoke";
    public static final String SERVER_INVOKE_SIG = "(Ljava/lang/Object;J[B[Ljava/lang/Object;Lcom/melsaro/opal/capture/proxy/Location;)Ljava/lang/Object;";

    public static final String PROXY_REMOTE = "proxyRemote";
    public static final String PROXY_REMOTE_SIG = "(Ljava/rmi/Remote;Lcom/melsaro/opal/capture/proxy/Location;)Ljava/lang/Object;";
}
