package com.melsaro.diagnostics.common.modules.security;

import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.io.File;

/**
 * SSL settings for Jetty's JSSE listeners, read from the security module's properties:
 * <code>ssl.enabled</code>, <code>ssl.use.ibm</code>, <code>ssl.keystore</code> (relative to the
 * install directory), <code>ssl.keystore.password</code> and <code>ssl.key.password</code>
 * (default: the keystore password).
 */
public class JsseSSLManager implements SSLManager {
    private final boolean enabled;
    private final boolean ibm;
    private final String keyStore;
    private final String keyStorePassword;
    private final String keyPassword;

    public JsseSSLManager(PropertiesUtil props, File installDir) {
        enabled = props.getProperty("ssl.enabled", false);
        ibm = props.getProperty("ssl.use.ibm", false);
        keyStore = new File(installDir, props.getProperty("ssl.keystore", "etc/probe.keystore")).getPath();
        keyStorePassword = props.getProperty("ssl.keystore.password", "");
        keyPassword = props.getProperty("ssl.key.password", keyStorePassword);
    }

    public boolean sslEnabled() {
        return enabled;
    }

    public boolean usingIBM() {
        return ibm;
    }

    public String getKeyStore() {
        return keyStore;
    }

    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    public String getKeyPassword() {
        return keyPassword;
    }
}
