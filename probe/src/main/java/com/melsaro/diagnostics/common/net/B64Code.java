package com.melsaro.diagnostics.common.net;

/**
 * Base64 encoding, handed on to Jetty's own {@link org.mortbay.util.B64Code}.
 */
public class B64Code {
    private B64Code() {
    }

    public static char[] encode(byte[] b) {
        return org.mortbay.util.B64Code.encode(b);
    }
}
