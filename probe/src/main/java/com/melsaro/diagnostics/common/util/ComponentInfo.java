package com.melsaro.diagnostics.common.util;

/**
 * Name, id and version of the component whose web pages are served, shown in their headers.
 */
public class ComponentInfo {

    private final String name;
    private final String id;
    private final String version;

    ComponentInfo(String name, String id, String version) {
        this.name = name;
        this.id = id;
        this.version = version;
    }

    public static ComponentInfo createProbeInfo(String id, String version) {
        return new ComponentInfo("Diagnostics Probe", id, version);
    }

    /** For example <code>Diagnostics Probe 'probe1', version 8.0</code>. */
    public String toString() {
        StringBuffer sb = new StringBuffer(name);
        if (id != null)
            sb.append(" '").append(id).append('\'');
        if (version != null)
            sb.append(", version ").append(version);
        return sb.toString();
    }
}
