package com.melsaro.diagnostics.common.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * provides utility to handle various parsing of string data.
 *
 */
public class StringHelper {

    /**
     * converts a byte array to a string in hexadecimal format.
     *
     * @param byteValues array of bytes to convert to hexadecimal string
     */
    public static String toHexString(byte[] byteValues) {
        char[] chars = new char[byteValues.length * 2];

        char ch = 0;
        for (int i = 0; i < byteValues.length; i++) {
            byte frag = (byte) ((byteValues[i] & 0xf0) >> 4);
            for (int j = 0; j < 2; j++) {
                switch (frag) {
                    case 0:
                        ch = '0';
                        break;
                    case 1:
                        ch = '1';
                        break;
                    case 2:
                        ch = '2';
                        break;
                    case 3:
                        ch = '3';
                        break;
                    case 4:
                        ch = '4';
                        break;
                    case 5:
                        ch = '5';
                        break;
                    case 6:
                        ch = '6';
                        break;
                    case 7:
                        ch = '7';
                        break;
                    case 8:
                        ch = '8';
                        break;
                    case 9:
                        ch = '9';
                        break;
                    case 10:
                        ch = 'a';
                        break;
                    case 11:
                        ch = 'b';
                        break;
                    case 12:
                        ch = 'c';
                        break;
                    case 13:
                        ch = 'd';
                        break;
                    case 14:
                        ch = 'e';
                        break;
                    case 15:
                        ch = 'f';
                        break;
                }
                chars[i * 2 + j] = ch;
                frag = (byte) (byteValues[i] & 0x0f);
            }
        }

        return new String(chars);
    }


    /**
     * parses a lower case hexadecimal string into a byte array. An odd-length
     * string is treated as if it had a leading '0'.
     *
     * @param hexString hexadecimal string to parse
     */
    public static byte[] parseHexStringToByteArray(String hexString) {
        int strLen = hexString.length();
        char chars[];
        byte byteValues[];
        if (strLen % 2 == 0) {
            chars = new char[strLen];
            byteValues = new byte[strLen / 2];
            hexString.getChars(0, strLen, chars, 0);
        } else {
            chars = new char[strLen + 1];
            byteValues = new byte[strLen / 2 + 1];
            hexString.getChars(0, strLen, chars, 1);
            chars[0] = '0';
        }
        for (int i = 0; i < byteValues.length; i++) {
            byte b = 0;
            for (int j = 0; j < 2; j++) {
                byte frag = 0;
                switch (chars[i * 2 + j]) {
                    case '0':
                        frag = 0;
                        break;
                    case '1':
                        frag = 1;
                        break;
                    case '2':
                        frag = 2;
                        break;
                    case '3':
                        frag = 3;
                        break;
                    case '4':
                        frag = 4;
                        break;
                    case '5':
                        frag = 5;
                        break;
                    case '6':
                        frag = 6;
                        break;
                    case '7':
                        frag = 7;
                        break;
                    case '8':
                        frag = 8;
                        break;
                    case '9':
                        frag = 9;
                        break;
                    case 'a':
                        frag = 10;
                        break;
                    case 'b':
                        frag = 11;
                        break;
                    case 'c':
                        frag = 12;
                        break;
                    case 'd':
                        frag = 13;
                        break;
                    case 'e':
                        frag = 14;
                        break;
                    case 'f':
                        frag = 15;
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown hexadecimal character: " + chars[i * 2 + j]);
                }
                if (j == 0) {
                    b = (byte) ((frag & 0x0f) << 4);
                } else {
                    b |= (byte) (frag & 0x0f);
                }
            }
            byteValues[i] = b;
        }
        return byteValues;
    }

    /**
     * Converts a string into an array of sub-strings based on a list of delimiter characters.
     *
     * @param str   string to split
     * @param delim String containing the delimiter characters
     */
    public static String[] tokenizeString(String str, String delim) {
        if (str == null) {
            return new String[0];
        }

        StringTokenizer st = new StringTokenizer(str, delim);
        String[] stringList = new String[st.countTokens()];

        for (int i = 0; i < stringList.length; i++) {
            stringList[i] = st.nextToken().trim();
        }
        return stringList;
    }

    /**
     * Converts List items into a singled delimited string
     *
     * @param values    list of items to convert to a delimited string
     * @param delimiter delimiter to use
     * @return String containing the list items delimited.
     */
    public static String listToDelimitedString(List values, String delimiter) {
        StringBuffer delimited = new StringBuffer();
        Iterator i = values.iterator();
        while (i.hasNext()) {
            delimited.append(i.next());
            if (i.hasNext()) {
                delimited.append(delimiter);
            }
        }

        return delimited.toString();
    }

    /**
     * Converts List items into a singled comma delimited string
     *
     * @param values list of items to convert to a delimited string
     * @return String containing the list items delimited.
     */
    public static String listToDelimitedString(List values) {
        return listToDelimitedString(values, ",");
    }

    /**
     * Converts String to delimited list
     *
     * @param value     delimited string to idividual list
     * @param delimiter delimiter value
     * @return List containing the split delimited string
     */
    public static List delimitedStringToList(String value, String delimiter) {
        List returnValue = null;
        if (value != null) {
            returnValue = new ArrayList();
            StringTokenizer st = new StringTokenizer(value, delimiter);
            while (st.hasMoreTokens()) {
                returnValue.add(st.nextToken().trim());
            }

            return returnValue;
        }

        return returnValue;
    }

    /**
     * Converts String comma single delimited list
     *
     * @param value comma delimited string to idividual list
     * @return List containing the split delimited string
     */
    public static List delimitedStringToList(String value) {
        return delimitedStringToList(value, ",");
    }

    /**
     * Escapes backslashes and the given characters with a backslash.
     *
     * @param value the string to escape
     * @return the escaped string
     */
    public static String escape(String value, String charsToEscape) {
        StringBuffer buffer = new StringBuffer();

        for (int pos = 0; pos < value.length(); pos++) {
            if (value.charAt(pos) == '\\') {
                buffer.append("\\");
            } else if (charsToEscape.indexOf(value.charAt(pos)) != -1) {
                buffer.append("\\");
            }
            buffer.append(value.charAt(pos));
        }

        return buffer.toString();
    }

    /**
     * Removes each escaping backslash, keeping the character that follows it.
     * This essentially reverses the effect of escape(String, String).
     *
     * @param value the string to unescape.
     * @return the transformed string.
     */
    public static String unescape(String value) {
        StringBuffer buffer = new StringBuffer();

        for (int pos = 0; pos < value.length(); pos++) {
            if (value.charAt(pos) == '\\') {
                pos++;
                if (pos >= value.length()) {
                    break;
                }
            }

            buffer.append(value.charAt(pos));
        }

        return buffer.toString();
    }

    /**
     * UTF8 encode a string for transmission
     */
    public static String encodeUtf8(String encodeString) {
        try {
            encodeString = URLEncoder.encode(encodeString, "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            return encodeString;
        }
        byte[] bytes = StringByteEncoder.getUtf8Bytes(encodeString);

        try {
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            return encodeString;
        }
    }

    /**
     * Decodes a String so that '%xy' (where x, y in [0x0,0xf]) becomes a byte of
     * 2 characters interpreted as hex, and '+' becomes a space, as in URLDecoder
     * with the encoding passed as parameter.
     * <p/>
     * Notes: supports both upper/lower case letters of hex number.
     *
     * @param decodeString a String to be decoded
     * @param encoding     should contain the same value that is passed to the URLDecoder.decode(String,
     *                     String) method as 2nd parameter
     * @exception UnsupportedEncodingException is invoked by the underlying JFC
     *                                         classes decoding method
     * @exception IllegalArgumentException in case it encounters wrong / insufficient pattern of
     *                                     escaping
     * @return a new String obtained by decoding the input string.
     */
    public static String decode(
            String decodeString,
            String encoding) throws UnsupportedEncodingException {
        boolean change = false;
        StringBuffer buffer = new StringBuffer();
        int length = decodeString.length();
        if (encoding.length() == 0) {
            throw new UnsupportedEncodingException("Invalid encoding parameter");
        }

        for (int i = 0; i < length; ) {
            char c = decodeString.charAt(i);
            switch (c) {
                case '+':
                    buffer.append(' ');
                    ++i;
                    change = true;
                    break;

                case '%':      // escaping mechanism
                    try {
                        byte[] bytes = new byte[(length - i) / 3];
                        int pos = 0;
                        while (((i + 2) < length) && (c == '%')) {   // looking for subsequent %xy where x & y containt hex chars
                            bytes[pos++] = (byte) Integer.parseInt(
                                    decodeString.substring(i + 1, i + 3),
                                    16);
                            i += 3;
                            if (i < length) {
                                c = decodeString.charAt(i);
                            }
                        }
                        if ((i < length) && (c == '%')) {
                            throw new IllegalArgumentException("Incomplete trailing escape pattern");
                        }

                        buffer.append(
                                new String(
                                        bytes,
                                        0,
                                        pos,
                                        encoding));
                        change = true;
                    } catch (NumberFormatException e) {
                        throw new IllegalArgumentException(
                                "Illegal escape pattern - "
                                        + e.getMessage());
                    }
                    break;

                default:
                    buffer.append(c);
                    ++i;
            }
        }

        return change ? buffer.toString() : decodeString;
    }

}
