package com.melsaro.diagnostics.common.logging;

/**
 * The global logging front end: maps a category to a {@link Logger} of the installed factory.
 * Before a factory is installed a {@link DefaultLogFactory} answers.
 */
public class LoggerManager {

    private static volatile LogFactory logFactory = new DefaultLogFactory();

    private LoggerManager() {
    }

    public static LogFactory getLogFactory() {
        return logFactory;
    }

    public static void installLogFactory(LogFactory factory) {
        if (factory != null)
            logFactory = factory;
    }

    public static Logger getLogger(Object category) {
        return logFactory.getLog(category);
    }

    public static boolean isEnabledFor(String category, int level) {
        return getLogger(category).isEnabledFor(level);
    }

    public static void log(String category, int level, String msg) {
        getLogger(category).log(level, msg);
    }

    public static void log(String category, int level, String msg, Throwable t) {
        getLogger(category).log(level, msg, t);
    }

    public static void severe(Object category, Object msg) {
        getLogger(category).severe(msg);
    }

    public static void severe(Object category, Object msg, Throwable t) {
        getLogger(category).severe(msg, t);
    }

    public static void warning(Object category, Object msg) {
        getLogger(category).warning(msg);
    }

    public static void warning(Object category, Object msg, Throwable t) {
        getLogger(category).warning(msg, t);
    }

    public static void info(Object category, Object msg) {
        getLogger(category).info(msg);
    }

    public static void info(Object category, Object msg, Throwable t) {
        getLogger(category).info(msg, t);
    }

    public static void debug(Object category, Object msg) {
        getLogger(category).debug(msg);
    }

    public static void debug(Object category, Object msg, Throwable t) {
        getLogger(category).debug(msg, t);
    }
}
