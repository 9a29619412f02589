package com.melsaro.diagnostics.common.logging;

/**
 * Gives out a {@link Logger} per category (a String, a Class or any object).
 */
public interface LogFactory {
    Logger getLog(Object context);
}
