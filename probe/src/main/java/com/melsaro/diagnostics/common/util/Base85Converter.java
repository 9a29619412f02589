package com.melsaro.diagnostics.common.util;

/**
 * Makes the printable correlation strings passed between tiers: the bytes are written in base 85
 * with the alphabet of RFC 1924 (no quotes, backslash, comma or blank), five characters for
 * every four bytes and n+1 characters for the last n bytes.
 */
public class Base85Converter {

    private static final char[] ALPHABET =
            "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz!#$%&()*+-;<=>?@^_`{|}~".toCharArray();

    private Base85Converter() {
    }

    /** The time in microseconds (8 bytes) followed by the coloring bytes. */
    public static String createCorrelationString(long micros, byte[] coloring) {
        byte[] bytes = new byte[8 + coloring.length];
        for (int i = 0; i < 8; i++)
            bytes[i] = (byte) (micros >>> (56 - 8 * i));
        System.arraycopy(coloring, 0, bytes, 8, coloring.length);
        return encode(bytes);
    }

    /**
     * A correlation string for a call that starts here: the current time, the probe id and a
     * hash of the RFC name.
     */
    public static String createHomogeneousString(byte[] probeId, String rfcName) {
        int hash = rfcName == null ? 0 : rfcName.hashCode();
        byte[] coloring = new byte[probeId.length + 4];
        System.arraycopy(probeId, 0, coloring, 0, probeId.length);
        for (int i = 0; i < 4; i++)
            coloring[probeId.length + i] = (byte) (hash >>> (24 - 8 * i));
        return createCorrelationString(System.currentTimeMillis() * 1000L, coloring);
    }

    static String encode(byte[] bytes) {
        StringBuffer sb = new StringBuffer((bytes.length * 5 + 3) / 4);
        char[] group = new char[5];
        for (int i = 0; i < bytes.length; i += 4) {
            int n = Math.min(4, bytes.length - i);
            long value = 0;
            for (int j = 0; j < 4; j++)
                value = (value << 8) | (j < n ? bytes[i + j] & 0xff : 0);
            for (int j = 4; j >= 0; j--) {
                group[j] = ALPHABET[(int) (value % 85)];
                value /= 85;
            }
            sb.append(group, 0, n + 1);
        }
        return sb.toString();
    }
}
