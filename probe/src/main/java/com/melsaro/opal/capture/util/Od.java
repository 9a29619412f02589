/*
 * Command-line hex dumper. main reads records from the log file named by its first argument and
 * prints each record as grouped hex, treating EOFException as the normal end. The hex helpers are
 * public, and one of them parses 16-digit unsigned hex.
 */
package com.melsaro.opal.capture.util;

import com.melsaro.opal.log.ILog;
import com.melsaro.opal.log.LogFactory;

import java.io.EOFException;

/**
 * Prints hex dumps of records.
 */

public class Od {

    public static void main(String[] args) throws Exception {
        try {
            dump(args[0]);
        } catch (EOFException eofe) {
            // nothing normal case
        }
    }

    private static void dump(String filename) throws Exception {
        System.out.println("Dump of: " + filename);

        ILog log = LogFactory.getLog("filelog://" + filename);
        byte[] data = null;

        do {
            data = log.read();
            System.out.println("   data length: " + data.length);
            System.out.println("Record:\n" + odRecord(data));
        } while (data != null);
    }

    public static String odRecord(byte[] data) {
        return odRecord(data, 0, data.length);
    }

    public static String odRecord(byte[] data, int offset, int len) {
        StringBuffer buf = new StringBuffer();

        // q counts the bytes written. A space follows q = 1, 3, 5 and so on (every second byte),
        // and a newline follows q = 15, 31 and so on (every 16th byte). Output stops at the array
        // end even if len runs past it.
        for (int x = offset, q = 0; x < data.length && x < offset + len; ++x, ++q) {
            buf.append(toHexByte(data[x]));

            //every 2 bytes get space
            if (q > 0 && (q - 1) % 2 == 0) buf.append(" ");
            //every 16 bytes get line break
            if (q > 1 && (q + 1) % 16 == 0) buf.append("\n");
        }

        return buf.toString();
    }

    //Strange, there is no Integer.toHexString(byte value)
    public static String toHexByte(byte b) {
        // Negative bytes sign-extend, so -1 gives "ffffffff", which is cut to "ff". A value of 10
        // gives "a", which is padded to "0a".
        String ret = Integer.toHexString((int) b);
        if (ret.length() < 2) ret = "0" + ret;
        else if (ret.length() > 2) ret = ret.substring(ret.length() - 2);

        return ret;
    }

    // parses exactly 16 hex digits, allowing values above Long.MAX_VALUE
    public static long parseUnsignedHexLong(String hexaNumber) {
        if (hexaNumber.length() != 16) {
            throw new NumberFormatException(hexaNumber);
        }

        long res = 0;
        int digit;

        for (int x = 0; x < 16; ++x) {
            // Sixteen 4-bit shifts fill all 64 bits, so a leading digit of 8 or more lands in the
            // sign bit. "ffffffffffffffff" returns -1.
            res <<= 4;
            digit = Character.digit(hexaNumber.charAt(x), 16);
            if (digit < 0) throw new NumberFormatException(hexaNumber);
            res |= digit;
        }

        return res;
    }
}
