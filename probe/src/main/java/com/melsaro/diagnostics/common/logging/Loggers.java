package com.melsaro.diagnostics.common.logging;

/**
 * Predefined log categories. Each one asks {@link LoggerManager} for its logger at every call,
 * so that it follows the factory that the logger module installs later.
 */
public class Loggers {

    public static final Logger COMMON = new Category("com.melsaro.diagnostics.common");
    public static final Logger TIME_SYNC = new Category("com.melsaro.diagnostics.common.timesync");
    public static final Logger EXTERNALSTORAGE = new Category("com.melsaro.diagnostics.common.externalstorage");
    public static final Logger WEBSERVER = new Category("com.melsaro.diagnostics.common.webserver");
    public static final Logger ACCONTROL = new Category("com.melsaro.appcritic.control");
    public static final Logger ONLINECACHE = new Category("com.melsaro.diagnostics.onlinecache");
    public static final Logger QUERY = new Category("com.melsaro.diagnostics.query");

    private Loggers() {
    }

    private static class Category implements Logger {
        private final String name;

        Category(String name) {
            this.name = name;
        }

        private Logger get() {
            return LoggerManager.getLogger(name);
        }

        public void severe(Object msg) { get().severe(msg); }
        public void severe(Object msg, Throwable t) { get().severe(msg, t); }
        public void warning(Object msg) { get().warning(msg); }
        public void warning(Object msg, Throwable t) { get().warning(msg, t); }
        public void info(Object msg) { get().info(msg); }
        public void info(Object msg, Throwable t) { get().info(msg, t); }
        public void debug(Object msg) { get().debug(msg); }
        public void debug(Object msg, Throwable t) { get().debug(msg, t); }
        public void log(int level, Object msg) { get().log(level, msg); }
        public void log(int level, Object msg, Throwable t) { get().log(level, msg, t); }
        public boolean isEnabledFor(int level) { return get().isEnabledFor(level); }
    }
}
