package com.melsaro.diagnostics.common.net.registrar;

/**
 * The HTTP proxy through which the commander's components are reached.
 */
public class ProxyData extends RegistrarData {
    private final String protocol;
    private final String user;
    private final String password;

    public ProxyData(String host, int port, String lanId, String protocol, String user, String password) {
        super("proxy-" + lanId, "proxy", host, port);
        this.protocol = protocol;
        this.user = user;
        this.password = password;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
