package com.melsaro.diagnostics.common.util;

/**
 * An int that can be changed; equal to any MutableInteger of the same value, so a reusable one
 * can look up keys in a hash set.
 */
public class MutableInteger {

    private int value;

    public MutableInteger(int value) {
        this.value = value;
    }

    public void set(int value) {
        this.value = value;
    }

    public int intValue() {
        return value;
    }

    public boolean equals(Object o) {
        return o instanceof MutableInteger && ((MutableInteger) o).value == value;
    }

    public int hashCode() {
        return value;
    }

    public String toString() {
        return String.valueOf(value);
    }
}
