package com.melsaro.diagnostics.common.modules.webserver;

/**
 * The public face of the web server module: its ports and protocol, and a way to wait for it
 * to come up. Not a Startable: the server starts itself once the modules are initialized.
 */
public interface IJettyWebServer {
    /** @return the port of the first listener, or -1 */
    int getPort();

    /** @return the port of the first plain http listener, or -1 */
    int getInSecurePort();

    /** @return the scheme of the first listener ("http" or "https") */
    String getProtocol();

    /** @return true once the server has been started */
    boolean isStarted();

    /** Waits at most maxWait ms (0: for ever) until the server has tried to start. */
    void waitUntilInitialized(long maxWait);

    /** Runs r once the server has tried to start, or after maxWait ms. */
    void whenInitialized(long maxWait, Runnable r);
}
