package com.melsaro.diagnostics.common.util;

import java.net.InetAddress;

/**
 * Gives the fully qualified host name of an address.
 */
public class CanonicalHostName {

    public String getCanonicalHostName(InetAddress address) {
        return address.getCanonicalHostName();
    }
}
