package com.melsaro.opal.capture.proxy;

import com.melsaro.opal.capture.JavaProbe;
import com.melsaro.opal.capture.api.IMethodSignature;

public class RemoteCaptureProxy extends AnyProxy {

    private static IRemoteCapture agent = null;

    private static boolean captureAgentChanged = false;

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
            agent = (IRemoteCapture) AnyProxy.getModuleObject("capture", "remoteCapture");
            captureAgentChanged = false;
        } catch (Throwable t) {
            JavaProbe.getLog("com.melsaro.opal.capture.proxy").severe("Error acquiring proxy implementation", t);
        }
    }

    /**
     * Begin the call on the client side of a Color call.
     * 
     * @param requestPrefix
     *            The request prefix passed to the agent
     * @param methodSig
     *            The signature of the call
     * @param data
     *            The callee object
     * @param dataLocation
     *            The location of the client side call which is being wrapped.
     * @return The correlation token returned by the agent
     */
    public static ICorrelationColor beginClientInvoke(final String requestPrefix, final IMethodSignature methodSig,
                                                      final Object data, final Location dataLocation) {
        return agent.beginClientInvoke(requestPrefix, methodSig, data, dataLocation);
    }

    /**
     * @see RemoteCaptureProxy#beginClientInvoke(String, IMethodSignature,
     *      Object, Location)
     */
    public static ICorrelationColor beginClientInvoke(final String requestPrefix, final Location dataLocation) {
        return beginClientInvoke(requestPrefix, (IMethodSignature) null, (Object) null, dataLocation);
    }

    /**
     * @see RemoteCaptureProxy#beginClientInvoke(String, IMethodSignature,
     *      Object, Location)
     */
    public static ICorrelationColor beginClientInvoke(final String requestPrefix, final IMethodSignature methodSig,
                                                      final Location dataLocation) {
        return beginClientInvoke(requestPrefix, methodSig, (Object) null, dataLocation);
    }

    /**
     * @see RemoteCaptureProxy#beginClientInvoke(String, IMethodSignature,
     *      Object, Location)
     */
    public static ICorrelationColor beginClientInvoke(final Object data, final Location dataLocation) {
        return beginClientInvoke((String) null, (IMethodSignature) null, data, dataLocation);
    }

    /**
     * @see RemoteCaptureProxy#beginClientInvoke(String, IMethodSignature,
     *      Object, Location)
     */
    public static ICorrelationColor beginClientInvoke(final IMethodSignature methodSig, final Object data,
                                                      final Location dataLocation) {
        return beginClientInvoke((String) null, methodSig, data, dataLocation);
    }

    /**
     * @see RemoteCaptureProxy#beginClientInvoke(String, IMethodSignature,
     *      Object, Location)
     */
    public static ICorrelationColor beginClientInvoke(final IMethodSignature methodSig, final Location dataLocation) {
        return beginClientInvoke((String) null, methodSig, (Object) null, dataLocation);
    }

    /**
     * Begin the call on the client side of a Color call with manual coloring.
     * 
     * @param coloringType
     *            The manual coloring type.
     * 
     * @see RemoteCaptureProxy#beginClientInvoke(String, IMethodSignature,
     *      Object, Location)
     */
    public static ICorrelationColor beginClientInvoke(final String requestPrefix, final Location dataLocation,
                                                      byte coloringType) {
        return agent.beginClientInvoke(requestPrefix, null, null, dataLocation, coloringType);
    }

    /**
     * Begin the call on the client side of a Color call with manual coloring.
     * 
     * @param coloringType
     *            The manual coloring type.
     * 
     * @see RemoteCaptureProxy#beginClientInvoke(String, IMethodSignature,
     *      Object, Location)
     */
    public static ICorrelationColor beginClientInvoke(final String requestPrefix, final Object data,
                                                      final Location dataLocation, byte coloringType) {
        return agent.beginClientInvoke(requestPrefix, null, data, dataLocation, coloringType);
    }

    /**
     * Begin the call on the client side of a Color call with manual coloring.
     * 
     * @param coloringType
     *            The manual coloring type.
     * 
     * @see RemoteCaptureProxy#beginClientInvoke(String, IMethodSignature,
     *      Object, Location)
     */
    public static ICorrelationColor beginClientInvoke(final IMethodSignature methodSig, final Object data,
                                                      final Location dataLocation, byte coloringType) {
        return agent.beginClientInvoke(null, methodSig, data, dataLocation, coloringType);
    }

    /** Begin the call with a code snippet string, captured arguments and manual coloring (OutboundCalleeMethod). */
    public static ICorrelationColor beginClientInvoke(final String requestPrefix, final IMethodSignature methodSig,
                                                      final Object data, final Location dataLocation, byte coloringType) {
        return agent.beginClientInvoke(requestPrefix, methodSig, data, dataLocation, coloringType);
    }

    /**
     * Begin the call on the client side of a Color call with manual coloring.
     * 
     * @param coloringType
     *            The manual coloring type.
     * 
     * @see RemoteCaptureProxy#beginClientInvoke(String, IMethodSignature,
     *      Object, Location)
     */
    public static ICorrelationColor beginClientInvoke(final Object data, final Location dataLocation,
                                                      byte coloringType) {
        return agent.beginClientInvoke(null, null, data, dataLocation, coloringType);
    }

    /**
     * Finish the call on the client side of a Color call. An object returned
     * from beginClientInvoke is expected as the argument.
     * 
     * @param objToFinish
     *            A CC object
     */
    public static void finishClientInvoke(final Object objToFinish) {
        agent.finishClientInvoke(objToFinish);
    }

    /**
     * The same as {@link RemoteCaptureProxy#finishClientInvoke(Object)} but
     * allows to specify a failure (exception object).
     * 
     * @param objToFinish
     *            A CC object
     * @param ret
     *            A returned object
     * @param error
     *            An error of the call
     */
    public static void finishClientInvoke(final Object ret, final Object objToFinish, final Throwable error) {
        agent.finishClientInvoke(ret, objToFinish, error);
    }

    /**
     * The same as {@link RemoteCaptureProxy#finishClientInvoke(Object)} but is
     * called for <tt>boolean</tt> return type. It doesn't wrap return value.
     * 
     * @see RemoteCaptureProxy#finishClientInvoke(Object, Object, Throwable)
     */
    public static void finishClientInvoke(final boolean ret, final Object objToFinish, final Throwable error) {
        agent.finishClientInvoke(null, objToFinish, error);
    }

    /**
     * The same as {@link RemoteCaptureProxy#finishClientInvoke(Object)} but is
     * called for <tt>byte</tt> return type. It doesn't wrap return value.
     * 
     * @see RemoteCaptureProxy#finishClientInvoke(Object, Object, Throwable)
     */
    public static void finishClientInvoke(final byte ret, final Object objToFinish, final Throwable error) {
        agent.finishClientInvoke(null, objToFinish, error);
    }

    /**
     * The same as {@link RemoteCaptureProxy#finishClientInvoke(Object)} but is
     * called for <tt>short</tt> return type. It doesn't wrap return value.
     * 
     * @see RemoteCaptureProxy#finishClientInvoke(Object, Object, Throwable)
     */
    public static void finishClientInvoke(final short ret, final Object objToFinish, final Throwable error) {
        agent.finishClientInvoke(null, objToFinish, error);
    }

    /**
     * The same as {@link RemoteCaptureProxy#finishClientInvoke(Object)} but is
     * called for <tt>char</tt> return type. It doesn't wrap return value.
     * 
     * @see RemoteCaptureProxy#finishClientInvoke(Object, Object, Throwable)
     */
    public static void finishClientInvoke(final char ret, final Object objToFinish, final Throwable error) {
        agent.finishClientInvoke(null, objToFinish, error);
    }

    /**
     * The same as {@link RemoteCaptureProxy#finishClientInvoke(Object)} but is
     * called for <tt>int</tt> return type. It doesn't wrap return value.
     * 
     * @see RemoteCaptureProxy#finishClientInvoke(Object, Object, Throwable)
     */
    public static void finishClientInvoke(final int ret, final Object objToFinish, final Throwable error) {
        agent.finishClientInvoke(null, objToFinish, error);
    }

    /**
     * The same as {@link RemoteCaptureProxy#finishClientInvoke(Object)} but is
     * called for <tt>long</tt> return type. It doesn't wrap return value.
     * 
     * @see RemoteCaptureProxy#finishClientInvoke(Object, Object, Throwable)
     */
    public static void finishClientInvoke(final long ret, final Object objToFinish, final Throwable error) {
        agent.finishClientInvoke(null, objToFinish, error);
    }

    /**
     * The same as {@link RemoteCaptureProxy#finishClientInvoke(Object)} but is
     * called for <tt>float</tt> return type. It doesn't wrap return value.
     * 
     * @see RemoteCaptureProxy#finishClientInvoke(Object, Object, Throwable)
     */
    public static void finishClientInvoke(final float ret, final Object objToFinish, final Throwable error) {
        agent.finishClientInvoke(null, objToFinish, error);
    }

    /**
     * The same as {@link RemoteCaptureProxy#finishClientInvoke(Object)} but is
     * called for <tt>double</tt> return type. It doesn't wrap return value.
     * 
     * @see RemoteCaptureProxy#finishClientInvoke(Object, Object, Throwable)
     */
    public static void finishClientInvoke(final double ret, final Object objToFinish, final Throwable error) {
        agent.finishClientInvoke(null, objToFinish, error);
    }

    /**
     * Process the start of the call on the server side of a Color call.
     * 
     * @param coloringData
     *            The coloring data, collected on the client side
     * @return The local CC object, to be passed on the exit of the method
     */
    public static Object serverBefore(final byte[] coloringData, final Location dataLocation) {
        return agent.serverBefore(coloringData, dataLocation);
    }

    /**
     * Process the start of the call on the server side of a Color call.
     * 
     * @param coloringData
     *            The coloring data, collected on the client side
     * @return The local CC object, to be passed on the exit of the method
     */
    public static Object serverBefore(final byte[] coloringData, final Location dataLocation, final int uriToken) {
        return agent.serverBefore(coloringData, dataLocation, uriToken);
    }

    /**
     * Close the end of the call on the server side of a Color call. The local
     * CC object is expected as the argument.
     * 
     * @param objToFinish
     *            A CC object
     */
    public static void serverAfter(final Object objToFinish) {
        agent.serverAfter(objToFinish);
    }

    /**
     * API for FVS CC agent. Set once a non-null object was passed to
     * <tt>checkWLTrace()</tt>.
     */
    public static volatile boolean wlTraceActive = false;
    public static final String CHECK_WL_TRACE = "checkWLTrace";
    public static final String CHECK_WL_TRACE_SIG = "(Ljava/lang/Object;)V";
    public static final String WL_TRACE_ACTIVE_FIELD = "wlTraceActive";

    /**
     * API for FVS CC agent.
     * 
     * @param ts
     *            result of <tt>beginClientInvoke()</tt> call
     */
    public static void checkWLTrace(final Object ts) {
        wlTraceActive = wlTraceActive || ts != null;
    }

    /**
     * API for FVS CC agent. Begin snippet name.
     */
    public static final String BEGIN_CLIENT = "beginClientInvoke";

    /**
     * API for FVS CC agent. Begin snippet signature.
     */
    public static final String BEGIN_CLIENT_SIG = "(Ljava/lang/String;"
            + "Lcom/melsaro/opal/capture/proxy/Location;"
            + ")Lcom/melsaro/opal/capture/proxy/ICorrelationColor;";

    /**
     * API for FVS CC agent. Begin snippet return type.
     */
    public static final String BEGIN_CLIENT_RETURN = "Lcom/melsaro/opal/capture/proxy/ICorrelationColor;";

    /**
     * API for FVS CC agent. Finish snippet name.
     */
    public static final String FINISH_CLIENT = "finishClientInvoke";

    /**
     * API for FVS CC agent. Finish snippet signature.
     */
    public static final String FINISH_CLIENT_SIG = "(Ljava/lang/Object;)V";

    /**
     * API for FVS CC agent. Before server side snippet name.
     */
    public static final String SERVER_BEFORE = "serverBefore";

    /**
     * API for FVS CC agent. Before server side snippet signature.
     */
    public static final String SERVER_BEFORE_SIG = "([BLcom/melsaro/opal/capture/proxy/Location;)Ljava/lang/Object;";

    /**
     * API for FVS CC agent. After server side snippet name.
     */
    public static final String SERVER_AFTER = "serverAfter";

    /**
     * API for FVS CC agent. After server side snippet signature.
     */
    public static final String SERVER_AFTER_SIG = "(Ljava/lang/Object;)V";

}
