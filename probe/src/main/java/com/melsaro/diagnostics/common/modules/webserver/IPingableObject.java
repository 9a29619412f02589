package com.melsaro.diagnostics.common.modules.webserver;

/**
 * An object that can be asked whether it is alive; the web server's <code>/Ping</code>
 * handler of each context calls it.
 */
public interface IPingableObject {
    /**
     * Tests that the object is alive; returns normally if it is.
     */
    void ping();
}
