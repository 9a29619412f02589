package com.melsaro.diagnostics.common.logging;

/**
 * The API of the module that installs the log handler.
 */
public interface ILoggerModule {
    LogFactory getLogFactory();

    void installLogFactory();
}
