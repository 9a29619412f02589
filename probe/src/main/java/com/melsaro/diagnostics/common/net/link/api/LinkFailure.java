package com.melsaro.diagnostics.common.net.link.api;

import java.io.IOException;

/**
 * A message could not be delivered or answered: the link is closed or broken, or the other end
 * has no such agent or method, or the method failed there.
 */
public class LinkFailure extends IOException {

    public LinkFailure(String message) {
        super(message);
    }
}
