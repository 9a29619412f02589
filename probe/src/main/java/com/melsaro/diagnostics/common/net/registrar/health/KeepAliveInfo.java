package com.melsaro.diagnostics.common.net.registrar.health;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Properties;

/**
 * Periodic keep-alive record of a registered component: its keep-alive OID
 * ("&lt;oid&gt;::&lt;type&gt;"), the time it was sent, flags and free string attributes ("s." names).
 */
public class KeepAliveInfo implements Serializable {
    private final Properties attributes = new Properties();

    public KeepAliveInfo(String oid) {
        put("oid", oid);
        setTimestamp(0L);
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

    /** Removes every attribute whose name starts with the prefix. */
    protected void removeAll(String prefix) {
        synchronized (attributes) {
            for (Iterator i = attributes.keySet().iterator(); i.hasNext();) {
                if (((String) i.next()).startsWith(prefix)) {
                    i.remove();
                }
            }
        }
    }

    /** @return the record as name/value pairs, as sent to the registrar */
    public Properties getAttributes() {
        return attributes;
    }

    public long getTimestamp() {
        return Long.parseLong(get("timestamp"));
    }

    public void setTimestamp(long timestamp) {
        put("timestamp", String.valueOf(timestamp));
    }

    public void setFlags(int flags) {
        put("flags", String.valueOf(flags));
    }

    /**
     * The probe reports its errors as string attributes, which the caller clears and adds
     * again each round; there is no separate error list to bring up to date.
     */
    public void refreshErrors() {
    }

    /** As {@link #refreshErrors()}, for warnings. */
    public void refreshWarnings() {
    }

    public void clearGenericStringAttributes() {
        removeAll("s.");
    }

    public void addGenericStringAttribute(String name, String value) {
        put("s." + name, value);
    }

    public String toString() {
        return getClass().getName() + attributes;
    }
}
