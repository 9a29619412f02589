package com.melsaro.diagnostics.common.util;

import java.io.UnsupportedEncodingException;

/**
 * Encodes strings to bytes without checked exceptions.
 */
public class StringByteEncoder {

    private StringByteEncoder() {
    }

    public static byte[] getUtf8Bytes(String s) {
        return getBytes(s, "UTF-8");
    }

    public static byte[] getAsciiBytes(String s) {
        return getBytes(s, "US-ASCII");
    }

    private static byte[] getBytes(String s, String encoding) {
        try {
            return s.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(encoding + " is not supported");
        }
    }
}
