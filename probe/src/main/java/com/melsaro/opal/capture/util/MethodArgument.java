/*
 * Mutable holder for one argument string. The constructor and the setter store whatever reference
 * they get, null included.
 */
package com.melsaro.opal.capture.util;

public class MethodArgument {
    private String argument;

    public String getArgumentInstance() {
        return argument;
    }

    public void setArgumentInstance(String argument) {
        this.argument = argument;
    }

    public MethodArgument(String argument) {
        this.argument = argument;
    }
}
