package com.melsaro.diagnostics.common.io;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A DataInput that reads numbers least significant byte first, the
 * counterpart of LittleEndianFixedByteArrayDataOutputStream.
 */
public class LittleEndianDataInputStream implements DataInput {

    private final DataInputStream in;

    public LittleEndianDataInputStream(InputStream in) {
        this.in = new DataInputStream(in);
    }

    /**
     * Returns a DataInput reading the stream in the given byte order.
     */
    public static DataInput getDataInput(OurByteOrder order, InputStream in) {
        if (order == OurByteOrder.LITTLE_ENDIAN) {
            return new LittleEndianDataInputStream(in);
        }
        return new DataInputStream(in);
    }

    private long read(int n) throws IOException {
        long v = 0;
        for (int i = 0; i < n; i++) {
            v |= ((long) in.readUnsignedByte()) << (8 * i);
        }
        return v;
    }

    public void readFully(byte[] b) throws IOException {
        in.readFully(b);
    }

    public void readFully(byte[] b, int off, int len) throws IOException {
        in.readFully(b, off, len);
    }

    public int skipBytes(int n) throws IOException {
        return in.skipBytes(n);
    }

    public boolean readBoolean() throws IOException {
        return in.readBoolean();
    }

    public byte readByte() throws IOException {
        return in.readByte();
    }

    public int readUnsignedByte() throws IOException {
        return in.readUnsignedByte();
    }

    public short readShort() throws IOException {
        return (short) read(2);
    }

    public int readUnsignedShort() throws IOException {
        return (int) read(2);
    }

    public char readChar() throws IOException {
        return (char) read(2);
    }

    public int readInt() throws IOException {
        return (int) read(4);
    }

    public long readLong() throws IOException {
        return read(8);
    }

    public float readFloat() throws IOException {
        return Float.intBitsToFloat(readInt());
    }

    public double readDouble() throws IOException {
        return Double.longBitsToDouble(readLong());
    }

    public String readLine() throws IOException {
        StringBuffer line = new StringBuffer();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return (c == -1 && line.length() == 0) ? null : line.toString();
    }

    /** modified UTF-8 after a little-endian two-byte length */
    public String readUTF() throws IOException {
        int len = readUnsignedShort();
        byte[] b = new byte[len + 2];
        b[0] = (byte) (len >>> 8);
        b[1] = (byte) len;
        in.readFully(b, 2, len);
        return new DataInputStream(new ByteArrayInputStream(b)).readUTF();
    }
}
