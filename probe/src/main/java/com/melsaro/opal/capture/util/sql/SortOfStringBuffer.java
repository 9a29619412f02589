/*
 * Minimal growable char buffer used by FasterSqlKey to assemble keys. Besides plain appends, it
 * can append an uppercased substring straight from the source and shorten its content. The array
 * grows only when needed and never shrinks.
 */
package com.melsaro.opal.capture.util.sql;

class SortOfStringBuffer {
    char[] buffer;
    int len;

    SortOfStringBuffer append(String s) {
        return append(s, 0, s.length());
    }

    SortOfStringBuffer append(String s, int start, int end) {
        ensureCapacity(end - start);
        s.getChars(start, end, buffer, len);
        len += end - start;
        return this;
    }

    SortOfStringBuffer appendUpperCase(String s, int start, int end) {
        ensureCapacity(end - start);

        // Fills the new slots from the end; di starts at len + (end - start) - 1, so with len 4
        // and a 3-character range it writes slots 6, 5, then 4.
        for (int si = end - 1, di = len + end - start - 1; si >= start; --si, --di) {
            buffer[di] = Character.toUpperCase(s.charAt(si));
        }

        len += end - start;
        return this;
    }

    SortOfStringBuffer append(char c) {
        ensureCapacity(1);
        buffer[len++] = c;
        return this;
    }

    int length() {
        return len;
    }

    void setLenth(int n) {
        // Only shrinking is allowed; a larger n would expose unwritten slots.
        if (n > len) {
            throw new IllegalArgumentException(new StringBuffer().append(n).append(">").append(len).toString());
        }

        len = n;
    }

    private void ensureCapacity(int extraLength) {
        // Grows also when len + extra equals the capacity, doubling or taking the exact need if
        // larger: capacity 10, len 8, extra 3 gives 20.
        if (this.len + extraLength >= buffer.length) {
            char[] newBuffer = new char[Math.max(2 * buffer.length, this.len + extraLength)];
            System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
            buffer = newBuffer;
        }
    }

    public String toString() {
        return new String(buffer, 0, len);
    }

    SortOfStringBuffer(int capacity) {
        buffer = new char[capacity];
    }


    SortOfStringBuffer() {
        this(500);
    }
}
