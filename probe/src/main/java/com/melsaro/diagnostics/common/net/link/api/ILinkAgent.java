package com.melsaro.diagnostics.common.net.link.api;

import java.io.IOException;

/**
 * An object that answers the messages sent to its name over a link.
 */
public interface ILinkAgent {

    /** The name messages are addressed to. */
    String getName();

    /**
     * Answers a message that arrived on a link.
     *
     * @param message the call
     * @param link    the link it came from (answers to it go back by the link)
     * @return the returned data, never null
     * @throws IOException (a {@link LinkFailure} for an unknown method) sent back as a failure
     */
    byte[] receive(IMessage message, ILink link) throws IOException;
}
