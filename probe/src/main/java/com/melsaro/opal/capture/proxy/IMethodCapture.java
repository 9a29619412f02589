package com.melsaro.opal.capture.proxy;

import com.melsaro.opal.capture.api.IMethodSignature;

public interface IMethodCapture
{
    /**
     * The main point capture calls this function. It gets called for every
     * instrumented method.
     *
     * @param signature A method signature representing the methods signature
     * @param source An object representing the "this" of the instrumented method
     * @param argument The captured argument string
     * @param location The location of the instrumented method
     * @return Object context saved for the begin of the method invocation
     */
    public Object beforeInvocation(IMethodSignature signature, Object source, String argument, Location location);

    /*
     * Gets called at return of the instrumented method.
     *
     * @param returnValue The returned value
     * @param context The context saved at the beginning of the method invocation
     * @param throwable The throwable (if one was thrown) during the invocation.
     */
    public void afterInvocation(Object returnValue, Object context, Throwable throwable);

    public void afterInvocation(double returnValue, Object context, Throwable throwable);

    public void afterInvocation(float returnValue, Object context, Throwable throwable);

    public void afterInvocation(long returnValue, Object context, Throwable throwable);

    public void afterInvocation(int returnValue, Object context, Throwable throwable);

    public void afterInvocation(short returnValue, Object context, Throwable throwable);

    public void afterInvocation(byte returnValue, Object context, Throwable throwable);

    public void afterInvocation(char returnValue, Object context, Throwable throwable);

    public void afterInvocation(boolean returnValue, Object context, Throwable throwable);

    /**
     * Sends the JVM version and other information over to the agent.
     *
     * @param location Location object representing the method that gets discovered.
     */
    public void discover(Location location, String appName, String appVersion);
}
