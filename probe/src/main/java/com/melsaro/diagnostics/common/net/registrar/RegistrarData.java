package com.melsaro.diagnostics.common.net.registrar;

import java.io.Serializable;

/**
 * One entry of the registrar: a component's name, type, host and port.
 */
public class RegistrarData implements Serializable {
    private final String name;
    private final String type;
    private final String host;
    private final int port;

    public RegistrarData(String name, String type, String host, int port) {
        this.name = name;
        this.type = type;
        this.host = host;
        this.port = port;
    }

    public String getObjectName() {
        return name;
    }

    public String getComponentType() {
        return type;
    }

    public String getObjectHost() {
        return host;
    }

    public int getObjectPort() {
        return port;
    }

    public String toString() {
        return type + " " + name + " at " + host + ":" + port;
    }
}
