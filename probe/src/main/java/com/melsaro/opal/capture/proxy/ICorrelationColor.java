/*
 * Exposes a call's correlation data as bytes and as text; the constants give the method names and
 * descriptors used to emit bytecode calls to them.
 */
package com.melsaro.opal.capture.proxy;

public interface ICorrelationColor {
    byte[] getCorrelationColor();
    String getCorrelationString();

    public static final String GET_CORRELATION_COLOR = "getCorrelationColor";
    public static final String GET_CORRELATION_STRING = "getCorrelationString";
    public static final String GET_CORRELATION_COLOR_SIG = "()[B";
    public static final String GET_CORRELATION_STRING_SIG = "()Ljava/lang/String;";
}
