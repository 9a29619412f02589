/*
 * Hand-written SQL tokenizer that works on a String by index. getToken tries matchers in a fixed
 * order; each reads from a shared Pointer and on success leaves it just past the text it consumed.
 * The resulting type and begin/end offsets go into a TokenDetails, so no token text is copied. A
 * matcher that does not apply returns false without moving the pointer, or restores it, and
 * several read without bounds checks, relying on getToken having ruled out end of input first.
 */
package com.melsaro.opal.capture.util.sql;

public class FasterSqlLexer {
    private static final String WHITE_SPACES = " \r\n\t";
    /**
     * Token type codes stored in TokenDetails.tokenType; FasterSqlKey switches on them.
     */
    static final int NO_TYPE = 0;
    public static final int IDENTIFIER = 1;
    public static final int QUOTED_IDENTIFIER = 2;
    public static final int QUOTED_STRING = 3;
    public static final int WHITESPACES = 4;
    public static final int NUMBER = 5;
    public static final int SIGNS = 6;
    public static final int EQ_NEQ = 7;
    public static final int EOF = 8;

    public FasterSqlLexer() {
    }

    public void getToken(TokenDetails token, Pointer pointer) {
        int index = pointer.index;
        String string = token.string;
        int type;
        // EOF is tested first because the other matchers call charAt on the current index without
        // checking it.
        if (EOF(string, pointer)) {
            type = EOF;
        } else if (IDENTIFIER(string, pointer)) {
            type = IDENTIFIER;
        } else if (QUOTED_STRING(string, pointer)) {
            type = QUOTED_STRING;
        } else if (NUMBER(string, pointer)) {
            type = NUMBER;
        } else if (WHITESPACES(string, pointer)) {
            type = WHITESPACES;
        } else if (QUOTED_IDENTIFIER(string, pointer)) {
            type = QUOTED_IDENTIFIER;
        } else if (SIGNS(string, pointer)) {
            type = SIGNS;
        } else if (EQ_NEQ(string, pointer)) {
            type = EQ_NEQ;
        } else {
            // Reached for a character no matcher accepts, such as '&' or a '"' that does not open
            // a valid quoted identifier; FasterSqlKey does not catch this exception.
            throw new IllegalArgumentException();
        }

        token.tokenBegin = index;
        token.tokenEnd = pointer.index;
        token.tokenType = type;
    }

    boolean IDENTIFIER(String string, Pointer pointer) {
        int index = pointer.index;
        int length = string.length();
        // Start characters are ASCII letters, 0xB2 to 0xFFFE, and _ # $ . ; digits are allowed
        // only after the first character.
        char c = string.charAt(index);
        if (!(c >= 'A' && c <= 'Z'
                || c >= 'a' && c <= 'z'
                || c >= 0xB2 && c <= 0xFFFE || "_#$.".indexOf(c) >= 0)) {
            return false;
        }

        for (++index; index < length;) {
            c = string.charAt(index);

            if (!(c >= 'a' && c <= 'z' ||
                    c >= 'A' && c <= 'Z' ||
                    c >= 0xB2 && c <= 0xFFFE ||
                    c >= '0' && c <= '9' || "_#$.".indexOf(c) >= 0)) {
                break;
            }

            ++index;
        }

        pointer.index = index;
        return true;
    }

    boolean QUOTED_IDENTIFIER(String string, Pointer pointer) {
        int index = pointer.index;
        char c = string.charAt(index++);

        if (c != '"') {
            return false;
        }

        // The name must start with a letter and may hold only identifier characters, so "my col"
        // stops at the space, finds no closing quote there and is not matched.
        c = string.charAt(index++);
        if (!(c >= 'A' && c <= 'Z'
                || c >= 'a' && c <= 'z'
                || c >= 0xB2 && c <= 0xFFFE)) {
            return false;
        }

        while (true) {
            // No bounds check here: a quoted identifier still open at the end of the string throws
            // StringIndexOutOfBoundsException.
            c = string.charAt(index);
            if (!(c >= 'a' && c <= 'z' ||
                    c >= 'A' && c <= 'Z' ||
                    c >= 0xB2 && c <= 0xFFFE ||
                    c >= '0' && c <= '9' ||
                    "_#$.".indexOf(c) >= 0)) {
                break;
            }

            ++index;
        }

        if (c != '"') {
            return false;
        }

        pointer.index = index + 1;
        return true;
    }

    boolean EOF(String string, Pointer pointer) {
        return pointer.index >= string.length();
    }

    boolean QUOTED_STRING(String string, Pointer pointer) {
        int index = pointer.index;
        char c = string.charAt(index++);

        if (c != '\'') {
            return false;
        }

        int length = string.length();

        // Scans to the closing quote, treating a doubled quote as an escaped quote, so 'it''s' is
        // one token of 7 characters; with no closing quote, charAt runs past the end and throws
        // StringIndexOutOfBoundsException.
        while (true) {
            c = string.charAt(index++);
            if (c != '\'') {
                continue;
            }

            if (index < length && string.charAt(index) == '\'') {
                ++index;
                continue;
            }

            break;
        }
        pointer.index = index;
        return true;
    }

    boolean WHITESPACES(String string, Pointer pointer) {
        int index = pointer.index;
        int length = string.length();
        char c = string.charAt(index);

        if (WHITE_SPACES.indexOf(c) < 0) {
            return false;
        }

        for (++index; index < length && WHITE_SPACES.indexOf(string.charAt(index)) >= 0;) {
            ++index;
        }

        pointer.index = index;
        return true;
    }

    /**
     * Matches one or more decimal digits starting at the pointer.
     */
    boolean N(String string, Pointer pointer) {
        int index = pointer.index;
        int length = string.length();
        char c = string.charAt(index);

        if (c >= '0' && c <= '9') {
            for (++index; index < length;) {
                c = string.charAt(index);

                if (!(c >= '0' && c <= '9')) {
                    break;
                }

                ++index;
            }

            pointer.index = index;
            return true;
        }

        return false;
    }

    boolean PLUS_MINUS(String string, Pointer pointer) {
        return match(string, pointer, "+-");
    }

    boolean NUMBER(String string, Pointer pointer) {
        int index = pointer.index;
        PLUS_MINUS(string, pointer);
        // The non-short-circuit | makes DOT_N run even after N succeeds, so 12.5 is consumed as 12
        // then .5; either part alone is enough, as in 12 or -.5.
        boolean rv = N(string, pointer) | DOT_N(string, pointer);

        if (rv) {
            EXPONENT(string, pointer);
        } else {
            // Without digits, the sign taken by PLUS_MINUS is given back so SIGNS can match it.
            pointer.index = index;
        }

        return rv;
    }

    boolean DOT(String string, Pointer pointer) {
        return match(string, pointer, '.');
    }

    boolean DOT_N(String string, Pointer pointer) {
        int index = pointer.index;
        // A dot counts only when digits follow; in 12.x the dot is left for the next token.
        boolean rv = DOT(string, pointer) && N(string, pointer);

        if (!rv) {
            pointer.index = index;
        }

        return rv;
    }

    boolean EXPONENT(String string, Pointer pointer) {
        int index = pointer.index;
        // Only lowercase e starts an exponent: 1e+5 and 2e3 are taken whole, while 1E5 ends at 1
        // and E5 is read next as an identifier. If no digits follow the e and optional sign, as in
        // 1ex, the whole exponent is undone.
        boolean rv = match(string, pointer, 'e');

        if (rv) {
            PLUS_MINUS(string, pointer);
            rv = N(string, pointer);
        }

        if (!rv) {
            pointer.index = index;
        }

        return rv;
    }

    boolean SIGNS(String string, Pointer pointer) {
        // Single-character punctuation; each sign is its own token, so || gives two SIGNS tokens.
        return match(string, pointer, "+-/%.:;?,*@(){}[]|");
    }

    boolean EQ_NEQ(String string, Pointer pointer) {
        int index = pointer.index;
        char c = string.charAt(index);

        // Accepts = alone, ! or > with an optional following =, and < with an optional following =
        // or >.
        switch (c) {
            case '=':
                ++pointer.index;
                break;
            case '!':
            case '>':
                ++pointer.index;
                match(string, pointer, '=');
                break;
            case '<':
                ++pointer.index;
                match(string, pointer, "=>");
                break;
            default:
                pointer.index = index;
                return false;
        }

        return true;
    }

    /**
     * Unlike the scanners above, this checks the end of the string, so optional trailing parts
     * such as the = of >= are safe at end of input.
     */
    boolean match(String string, Pointer pointer, char c) {
        int index = pointer.index;
        if (index >= string.length()) {
            return false;
        }

        if (string.charAt(index) != c) {
            return false;
        }

        ++pointer.index;
        return true;
    }

    /**
     * Same as above but accepts any one character of toMatch.
     */
    boolean match(String string, Pointer pointer, String toMatch) {
        int index = pointer.index;
        if (index >= string.length()) {
            return false;
        }

        if (toMatch.indexOf(string.charAt(index)) < 0) {
            return false;
        }

        ++pointer.index;
        return true;
    }

    /**
     * Holds the string being lexed and the last token's type and half-open [tokenBegin, tokenEnd)
     * range; getToken overwrites these on each call.
     */
    static class TokenDetails {
        int tokenType;
        int tokenBegin;
        int tokenEnd;
        String string;

        public void resetString(String s) {
            this.tokenEnd = this.tokenBegin = this.tokenType = 0;
            string = s;
        }

        public String asString() {
            return string.substring(tokenBegin, tokenEnd);
        }

        public String toString() {
            return new StringBuffer().append("<tokenType = ").append(tokenType).append(" tokenStart = ").append(tokenBegin).append(" tokenEnd = ").append(tokenEnd).append(">").toString();
        }


        TokenDetails(String s) {
            resetString(s);
        }
    }

    /**
     * Current read offset into the string, moved by every matcher and kept between getToken calls;
     * starts at 0.
     */
    static class Pointer {
        int index;

        @Override
        public String toString() {
            return new StringBuffer().append("<index = ").append(index).append(">").toString();
        }
    }
}
