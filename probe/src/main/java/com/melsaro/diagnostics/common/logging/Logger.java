package com.melsaro.diagnostics.common.logging;

/**
 * A named log channel. Levels: 1 = severe, 2 = warning, 3 = info, 5 = debug.
 */
public interface Logger {
    int SEVERE = 1;
    int WARNING = 2;
    int INFO = 3;
    int DEBUG = 5;

    void severe(Object msg);

    void severe(Object msg, Throwable t);

    void warning(Object msg);

    void warning(Object msg, Throwable t);

    void info(Object msg);

    void info(Object msg, Throwable t);

    void debug(Object msg);

    void debug(Object msg, Throwable t);

    void log(int level, Object msg);

    void log(int level, Object msg, Throwable t);

    boolean isEnabledFor(int level);
}
