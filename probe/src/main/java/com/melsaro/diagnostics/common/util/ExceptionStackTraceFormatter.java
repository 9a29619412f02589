package com.melsaro.diagnostics.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Gives the stack trace of a throwable as a String.
 */
public class ExceptionStackTraceFormatter {

    private ExceptionStackTraceFormatter() {
    }

    public static String getExceptionString(Throwable t) {
        StringWriter out = new StringWriter();
        PrintWriter writer = new PrintWriter(out);
        t.printStackTrace(writer);
        writer.flush();
        return out.toString();
    }
}
