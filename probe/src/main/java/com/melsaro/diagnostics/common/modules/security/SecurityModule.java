package com.melsaro.diagnostics.common.modules.security;

import com.melsaro.diagnostics.common.loader.AbstractModule;

/**
 * The security module. Its properties (etc/security.properties) hold the web users, their
 * passwords, privileges and roles (read by SimpleSecurityHandler) and the SSL settings of the
 * web server ({@link JsseSSLManager}).
 */
public class SecurityModule extends AbstractModule {
    private SSLManager sslManager;

    public void initialize() {
        sslManager = new JsseSSLManager(getModuleProperties(), getModuleLoader().getInstallDir());
        super.initialize();
    }

    public SSLManager getSSLManager() {
        return sslManager;
    }
}
