package com.melsaro.opal.capture;

/**
 * Supplies the log directory as a path string.
 */
public interface LogDirectoryProvider {
    /** Returns the log directory **/
    public String getLogDir();
}
