package com.melsaro.diagnostics.common.util;

/**
 * A long counter that can be changed in place (sent to the profiler inside serialized maps).
 */
public class MutableLong extends Number {

    private static final long serialVersionUID = 1L;

    private long value;

    public MutableLong(long value) {
        this.value = value;
    }

    public void increment(int amount) {
        value += amount;
    }

    public long longValue() {
        return value;
    }

    public int intValue() {
        return (int) value;
    }

    public float floatValue() {
        return value;
    }

    public double doubleValue() {
        return value;
    }

    public String toString() {
        return String.valueOf(value);
    }
}
