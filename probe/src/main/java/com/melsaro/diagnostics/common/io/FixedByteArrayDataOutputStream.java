package com.melsaro.diagnostics.common.io;

import java.io.DataOutput;
import java.io.IOException;
import java.io.UTFDataFormatException;

/**
 * A DataOutput over a byte array of fixed capacity, written in the byte order
 * of its subclass. Already written values can be read back and patched at
 * any index. A write past the capacity throws a LimitExceededException.
 */
public abstract class FixedByteArrayDataOutputStream implements DataOutput {

    protected final byte[] buf;
    protected int count;

    protected FixedByteArrayDataOutputStream(int capacity) {
        buf = new byte[capacity];
    }

    /**
     * Returns a stream of the given capacity that writes in the given byte order.
     */
    public static FixedByteArrayDataOutputStream getStream(OurByteOrder order, int capacity) {
        if (order == OurByteOrder.LITTLE_ENDIAN) {
            return new LittleEndianFixedByteArrayDataOutputStream(capacity);
        }
        return new BigEndianFixedByteArrayDataOutputStream(capacity);
    }

    /**
     * The largest number of bytes writeUTF can take for the string, length prefix included.
     */
    public static int getMaxUTFLength(String s) {
        return 2 + s.length() * 3;
    }

    /** stores the lowest n bytes of v at index */
    protected abstract void put(int index, long v, int n);

    /** reads n bytes at index as a number */
    protected abstract long get(int index, int n);

    private int reserve(int n) throws LimitExceededException {
        int at = count;
        if (at + n > buf.length) {
            throw new LimitExceededException("buffer full: " + at + " + " + n + " > " + buf.length);
        }
        count = at + n;
        return at;
    }

    public void write(int b) throws IOException {
        buf[reserve(1)] = (byte) b;
    }

    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        System.arraycopy(b, off, buf, reserve(len), len);
    }

    public void writeBoolean(boolean v) throws IOException {
        write(v ? 1 : 0);
    }

    public void writeByte(int v) throws IOException {
        write(v);
    }

    public void writeShort(int v) throws IOException {
        put(reserve(2), v, 2);
    }

    public void writeChar(int v) throws IOException {
        put(reserve(2), v, 2);
    }

    public void writeInt(int v) throws IOException {
        put(reserve(4), v, 4);
    }

    public void writeLong(long v) throws IOException {
        put(reserve(8), v, 8);
    }

    public void writeFloat(float v) throws IOException {
        writeInt(Float.floatToIntBits(v));
    }

    public void writeDouble(double v) throws IOException {
        writeLong(Double.doubleToLongBits(v));
    }

    public void writeBytes(String s) throws IOException {
        int at = reserve(s.length());
        for (int i = 0; i < s.length(); i++) {
            buf[at + i] = (byte) s.charAt(i);
        }
    }

    public void writeChars(String s) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            writeChar(s.charAt(i));
        }
    }

    /** modified UTF-8 with a two-byte length in this stream's byte order */
    public void writeUTF(String s) throws IOException {
        int len = s.length();
        int utflen = 0;
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            utflen += (c >= 0x0001 && c <= 0x007F) ? 1 : (c > 0x07FF ? 3 : 2);
        }
        if (utflen > 65535) {
            throw new UTFDataFormatException("encoded string too long: " + utflen + " bytes");
        }
        int at = reserve(2 + utflen);
        put(at, utflen, 2);
        at += 2;
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (c >= 0x0001 && c <= 0x007F) {
                buf[at++] = (byte) c;
            } else if (c > 0x07FF) {
                buf[at++] = (byte) (0xE0 | ((c >> 12) & 0x0F));
                buf[at++] = (byte) (0x80 | ((c >> 6) & 0x3F));
                buf[at++] = (byte) (0x80 | (c & 0x3F));
            } else {
                buf[at++] = (byte) (0xC0 | ((c >> 6) & 0x1F));
                buf[at++] = (byte) (0x80 | (c & 0x3F));
            }
        }
    }

    public byte[] getByteArray() {
        return buf;
    }

    public int size() {
        return count;
    }

    public int getRemaining() {
        return buf.length - count;
    }

    public void reset() {
        count = 0;
    }

    /** moves the write position to the given index */
    public void reset(int position) {
        count = position;
    }

    public void clear() {
        count = 0;
    }

    public void writeIntAtIndex(int index, int v) throws IOException {
        check(index, 4);
        put(index, v, 4);
    }

    public void writeByteAtIndex(int index, byte v) throws IOException {
        check(index, 1);
        buf[index] = v;
    }

    public int readIntAtIndex(int index) throws IOException {
        check(index, 4);
        return (int) get(index, 4);
    }

    public long readLongAtIndex(int index) throws IOException {
        check(index, 8);
        return get(index, 8);
    }

    public byte readByteAtIndex(int index) throws IOException {
        check(index, 1);
        return buf[index];
    }

    public boolean readBooleanAtIndex(int index) throws IOException {
        return readByteAtIndex(index) != 0;
    }

    private void check(int index, int n) throws LimitExceededException {
        if (index < 0 || index + n > buf.length) {
            throw new LimitExceededException("index " + index + " outside buffer of " + buf.length);
        }
    }
}
