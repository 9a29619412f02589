package com.melsaro.diagnostics.common.io;

import java.io.OutputStream;

/**
 * An unsynchronized OutputStream into a byte array of fixed capacity;
 * a write past the capacity throws a LimitExceededException.
 */
public class UnsyncFixedByteArrayOutputStream extends OutputStream {

    private final byte[] buf;
    private int count;

    public UnsyncFixedByteArrayOutputStream(int capacity) {
        buf = new byte[capacity];
    }

    public void write(int b) throws LimitExceededException {
        if (count >= buf.length) {
            throw new LimitExceededException();
        }
        buf[count++] = (byte) b;
    }

    public void write(byte[] b, int off, int len) throws LimitExceededException {
        if (count + len > buf.length) {
            throw new LimitExceededException();
        }
        System.arraycopy(b, off, buf, count, len);
        count += len;
    }

    public int size() {
        return count;
    }

    public byte[] getByteArray() {
        return buf;
    }

    public int getRemaining() {
        return buf.length - count;
    }

    public void clear() {
        count = 0;
    }
}
