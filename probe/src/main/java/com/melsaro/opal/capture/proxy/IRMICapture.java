package com.melsaro.opal.capture.proxy;

import java.rmi.RemoteException;

/**
 * The RMI capture agent behind RMICaptureProxy.
 */
public interface IRMICapture {
    /** Called from the static initializer of an instrumented RMI server class. */
    void serverStaticInit(Class serverClass);

    /** Runs the server method of the given hash on the stub with the client's coloring. */
    Object serverInvoke(Object stub, long methodHash, byte[] coloring, Object[] args, Location location)
        throws RemoteException;

    /** Wraps a client side RMI stub so that its calls carry the coloring. */
    Object proxyRemote(Object proxy, Location location);
}
