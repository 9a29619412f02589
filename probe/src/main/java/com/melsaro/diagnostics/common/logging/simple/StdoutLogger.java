/*
 * Makes FileLogger write to standard output by supplying its own property suffix and a stdout
 * writer, and passes null as FileLogger's second constructor argument.
 */
package com.melsaro.diagnostics.common.logging.simple;

import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.io.IOException;
import java.io.PrintWriter;

public class StdoutLogger extends FileLogger {

    protected String getPropertySuffix() {
        return "StdoutLogger";
    }

    protected PrintWriter createWriter(PropertiesUtil properties) {
        return createStdoutWriter();
    }

    public StdoutLogger(PropertiesUtil properties) throws IOException {
        super(properties, null);
    }
}
