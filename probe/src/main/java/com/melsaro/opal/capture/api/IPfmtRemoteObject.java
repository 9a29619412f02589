package com.melsaro.opal.capture.api;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Interface added to instrumented RMI server classes: its xinvoke method carries
 * the caller's coloring along with the name, hash and arguments of the real call.
 */
public interface IPfmtRemoteObject extends Remote {
    /** Argument types of xinvoke. */
    public static final Class[] XINVOKE_ARG_TYPES = new Class[] { String.class, long.class, byte[].class, Object[].class };

    /** Argument names of xinvoke (used when the method is generated). */
    public static final String[] XINVOKE_ARG_NAMES = new String[] { "methodName", "methodHash", "coloring", "args" };

    /**
     * Calls the remote method of the given name and hash with the given arguments.
     */
    Object xinvoke(String methodName, long methodHash, byte[] coloring, Object[] args) throws RemoteException;
}
