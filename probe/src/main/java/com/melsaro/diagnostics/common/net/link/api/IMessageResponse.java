package com.melsaro.diagnostics.common.net.link.api;

/**
 * The answer to an {@link IMessage}: the bytes returned by the agent's method.
 */
public interface IMessageResponse {

    byte[] getReturnedData();
}
