package com.melsaro.diagnostics.common.data.captureevents;

import java.io.DataOutput;
import java.io.IOException;

/**
 * The encodings of a capture event stream: Format writes its strings and arrays.
 */
public interface Streamable {

    public static class Format {

        /** type tag that starts an "any" string */
        static final byte ANY_STRING = 28;

        /** appended to a string cut to its maximum length */
        public static final byte[] TRUNC_STR = {'.', '.', '.'};

        /**
         * Tag, int byte count (-1 for null), then the UTF-8 bytes; no length limit.
         */
        public static void writeAnyString(DataOutput out, String s) throws IOException {
            writeAnyString(out, s, -1);
        }

        /**
         * As writeAnyString(out, s), but a string longer than maxLen characters
         * (maxLen counts the TRUNC_STR marker; -1 = unlimited) is cut and marked.
         */
        public static void writeAnyString(DataOutput out, String s, int maxLen) throws IOException {
            out.writeByte(ANY_STRING);
            if (s == null) {
                out.writeInt(-1);
                return;
            }
            boolean cut = maxLen >= 0 && s.length() > maxLen;
            if (cut) {
                s = s.substring(0, Math.max(0, maxLen - TRUNC_STR.length));
            }
            byte[] b = s.getBytes("UTF-8");
            out.writeInt(b.length + (cut ? TRUNC_STR.length : 0));
            out.write(b);
            if (cut) {
                out.write(TRUNC_STR);
            }
        }

        /** a string of at most 64K encoded bytes: DataOutput.writeUTF, null as "" */
        public static void writeShortString(DataOutput out, String s) throws IOException {
            out.writeUTF(s == null ? "" : s);
        }

        /** int length (-1 for null) then the bytes */
        public static void writeArray(DataOutput out, byte[] a) throws IOException {
            if (a == null) {
                out.writeInt(-1);
            } else {
                out.writeInt(a.length);
                out.write(a);
            }
        }

        /** the number of bytes writeArray writes for the array */
        public static int arrayLength(byte[] a) {
            return 4 + (a == null ? 0 : a.length);
        }
    }
}
