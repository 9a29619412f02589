package com.melsaro.diagnostics.common.util;

import java.io.UnsupportedEncodingException;

/**
 * The checksum that signs the code snippets of a points file (the <code>code-key</code>): a
 * 64-bit FNV-1a hash of the UTF-8 bytes, kept non-negative so that its hex form parses back.
 */
public class ProfileChecksum {

    private long hash = 0xcbf29ce484222325L;

    public void update(String text) {
        byte[] bytes;
        try {
            bytes = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            bytes = text.getBytes();
        }
        for (int i = 0; i < bytes.length; i++) {
            hash ^= bytes[i] & 0xff;
            hash *= 0x100000001b3L;
        }
    }

    public long getValue() {
        return hash & Long.MAX_VALUE;
    }
}
