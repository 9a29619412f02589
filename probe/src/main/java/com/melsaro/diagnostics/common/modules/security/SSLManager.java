package com.melsaro.diagnostics.common.modules.security;

/**
 * Whether the web server listens with SSL, and with which vendor's JSSE.
 */
public interface SSLManager {
    boolean sslEnabled();

    /** @return true to use IBM's JSSE listener instead of the standard one */
    boolean usingIBM();
}
