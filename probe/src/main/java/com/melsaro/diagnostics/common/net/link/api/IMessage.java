package com.melsaro.diagnostics.common.net.link.api;

/**
 * A call carried by the link: "agent.method(data)".
 */
public interface IMessage {

    String getAgentName();

    String getMethodName();

    byte[] getData();
}
