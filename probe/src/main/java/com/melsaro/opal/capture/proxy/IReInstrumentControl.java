/*
 * Asks for a class to be instrumented again by name, returning an int.
 */
package com.melsaro.opal.capture.proxy;

public interface IReInstrumentControl {
    int rerunInstrumentation( String className) throws Throwable;
}
