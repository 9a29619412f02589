package com.melsaro.diagnostics.common.io;

/**
 * A FixedByteArrayDataOutputStream writing the least significant byte first.
 */
public class LittleEndianFixedByteArrayDataOutputStream extends FixedByteArrayDataOutputStream {

    public LittleEndianFixedByteArrayDataOutputStream(int capacity) {
        super(capacity);
    }

    protected void put(int index, long v, int n) {
        for (int i = 0; i < n; i++) {
            buf[index + i] = (byte) v;
            v >>>= 8;
        }
    }

    protected long get(int index, int n) {
        long v = 0;
        for (int i = n - 1; i >= 0; i--) {
            v = (v << 8) | (buf[index + i] & 0xFF);
        }
        return v;
    }
}
