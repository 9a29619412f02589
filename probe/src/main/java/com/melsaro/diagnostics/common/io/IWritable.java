package com.melsaro.diagnostics.common.io;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An object that writes itself in the probe/server binary format.
 */
public interface IWritable {

    void write(DataOut out) throws IOException;

    /**
     * The output of {@link IWritable#write}: a <code>DataOutput</code> that knows the release of the client
     * the data is written for.
     */
    interface DataOut extends DataOutput {

        /** the release of the client the data is written for; 0 = the current format */
        byte getTargetRelease();

        /** A <code>DataOut</code> over a stream; subclasses tell the target release. */
        class Impl implements DataOut {
            private final DataOutputStream out;
            protected final NodeDataFactory factory;

            public Impl(DataOutputStream out, NodeDataFactory factory) {
                this.out = out;
                this.factory = factory;
            }

            public byte getTargetRelease() {
                return 0;
            }

            public void write(int b) throws IOException { out.write(b); }
            public void write(byte[] b) throws IOException { out.write(b); }
            public void write(byte[] b, int off, int len) throws IOException { out.write(b, off, len); }
            public void writeBoolean(boolean v) throws IOException { out.writeBoolean(v); }
            public void writeByte(int v) throws IOException { out.writeByte(v); }
            public void writeShort(int v) throws IOException { out.writeShort(v); }
            public void writeChar(int v) throws IOException { out.writeChar(v); }
            public void writeInt(int v) throws IOException { out.writeInt(v); }
            public void writeLong(long v) throws IOException { out.writeLong(v); }
            public void writeFloat(float v) throws IOException { out.writeFloat(v); }
            public void writeDouble(double v) throws IOException { out.writeDouble(v); }
            public void writeBytes(String s) throws IOException { out.writeBytes(s); }
            public void writeChars(String s) throws IOException { out.writeChars(s); }
            public void writeUTF(String s) throws IOException { out.writeUTF(s); }
        }
    }
}
