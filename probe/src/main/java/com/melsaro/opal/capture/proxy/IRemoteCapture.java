package com.melsaro.opal.capture.proxy;

import com.melsaro.opal.capture.api.IMethodSignature;

public interface IRemoteCapture
{
    /**
     * Gets called before any call to any web service, tuxedo or ejb method call.
     *
     * @param argument The captured argument string
     * @param signature A method signature representing the methods signature
     * @param source An object representing the "this" of the instrumented method
     * @param location The location of the call
     * @return The correlation color for the call
     */
    public ICorrelationColor beginClientInvoke(String argument, IMethodSignature signature, Object source, Location location);

    public ICorrelationColor beginClientInvoke(String argument, IMethodSignature signature, Object source, Location location, byte type);

    /*
     * Gets called at return of calls from above.
     *
     * @param context The context saved at the beginning of the method invocation
     * @param returnValue The returned value
     * @param throwable The throwable (if one was thrown) during the invocation.
     */
    public void finishClientInvoke(Object context);

    public void finishClientInvoke(Object context, Object returnValue, Throwable throwable);

    public Object serverBefore(byte[] color, Location location);

    public Object serverBefore(byte[] color, Location location, int uriToken);

    public void serverAfter(Object context);
}
