package com.melsaro.diagnostics.common.io.externalstorage;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * A reusable input over the bytes of one block read back from a {@link StorageMedium}.
 */
public class InputBuffer extends DataInputStream {
    public InputBuffer() {
        super(new Bytes());
    }

    void setBytes(byte[] data) {
        ((Bytes) in).set(data);
    }

    private static class Bytes extends ByteArrayInputStream {
        Bytes() {
            super(new byte[0]);
        }

        void set(byte[] data) {
            buf = data;
            pos = 0;
            mark = 0;
            count = data.length;
        }
    }
}
