package com.melsaro.diagnostics.common.io;

/**
 * A FixedByteArrayDataOutputStream writing the most significant byte first.
 */
public class BigEndianFixedByteArrayDataOutputStream extends FixedByteArrayDataOutputStream {

    public BigEndianFixedByteArrayDataOutputStream(int capacity) {
        super(capacity);
    }

    protected void put(int index, long v, int n) {
        for (int i = n - 1; i >= 0; i--) {
            buf[index + i] = (byte) v;
            v >>>= 8;
        }
    }

    protected long get(int index, int n) {
        long v = 0;
        for (int i = 0; i < n; i++) {
            v = (v << 8) | (buf[index + i] & 0xFF);
        }
        return v;
    }
}
