package com.melsaro.opal.capture.proxy;

import com.melsaro.opal.capture.util.ParameterList;

/**
 * The HTTP correlation context agent: instrumented servlets report the start
 * (with the correlation headers, in the order HttpCorrelationPoint reads them,
 * the request URI and parameters) and the end of a request.
 */
public interface IThreadContext {
    void updateHttpContext(Location location, String lrStartTransactionName, String lrStartTransactionId,
                           String pfmtCaptureTag, String hostName, String sessionName, String locationName,
                           String transactionName, String transactionExecUniqueId, String httpColor,
                           String requestURI, ParameterList parameters);

    void removeHttpContext(Location location);
}
