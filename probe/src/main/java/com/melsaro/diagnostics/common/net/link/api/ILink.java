package com.melsaro.diagnostics.common.net.link.api;

import java.io.IOException;

/**
 * One connection of the link protocol. Either end may send a message to an agent bound at the
 * other end and waits for its answer.
 */
public interface ILink {

    /**
     * Sends a message and waits for the answer.
     *
     * @throws LinkFailure if the link is closed or the other end could not answer
     */
    IMessageResponse send(IMessage message) throws IOException;

    boolean isClosed();

    void close();
}
