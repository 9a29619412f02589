package com.melsaro.diagnostics.common.util;

/**
 * A boolean that can be changed, for use as a shared flag and lock.
 */
public class MutableBoolean {

    private boolean value;

    public MutableBoolean(boolean value) {
        this.value = value;
    }

    public boolean booleanValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }

    public String toString() {
        return String.valueOf(value);
    }
}
