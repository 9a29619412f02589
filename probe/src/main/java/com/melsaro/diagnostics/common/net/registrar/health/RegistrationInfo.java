package com.melsaro.diagnostics.common.net.registrar.health;

import java.util.Properties;

/**
 * Registration record of a component: identity, where it is reached, flags (bit 1 = registered),
 * description and free string/numeric attributes ("s."/"n." names).
 */
public class RegistrationInfo implements IRegistrationInfo {
    private final Properties attributes = new Properties();

    public RegistrationInfo(String oid, String name, String host, int port, String type, String group) {
        put("oid", oid);
        put("name", name);
        put("host", host);
        put("port", String.valueOf(port));
        put("type", type);
        put("group", group);
        setFlags(0);
    }

    protected void put(String key, String value) {
        if (value == null) {
            attributes.remove(key);
        } else {
            attributes.setProperty(key, value);
        }
    }

    protected String get(String key) {
        return attributes.getProperty(key);
    }

    public Properties getAttributes() {
        return attributes;
    }

    public int getFlags() {
        return Integer.parseInt(get("flags"));
    }

    public void setFlags(int flags) {
        put("flags", String.valueOf(flags));
    }

    public void addGenericStringAttribute(String name, String value) {
        put("s." + name, value);
    }

    public void addGenericNumericAttribute(String name, Number value) {
        put("n." + name, String.valueOf(value));
    }

    public void setInstallDir(String installDir) {
        put("installDir", installDir);
    }

    public void setSystemDescription(String description) {
        put("system", description);
    }

    /** @param launchTime the time the component was started, from which the registrar computes its uptime */
    public void setUptime(long launchTime) {
        put("launchTime", String.valueOf(launchTime));
    }

    public void setComponentVersion(String version) {
        put("version", version);
    }

    public String toString() {
        return getClass().getName() + attributes;
    }
}
