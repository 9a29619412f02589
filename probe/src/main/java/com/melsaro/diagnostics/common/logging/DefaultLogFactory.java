package com.melsaro.diagnostics.common.logging;

import java.io.PrintWriter;
import java.util.Date;

/**
 * The start-up log factory, used before the logger module installs its handler:
 * writes every message at INFO level or above to the standard error stream.
 */
public class DefaultLogFactory implements LogFactory {

    private final PrintWriter out = new PrintWriter(System.err, true);

    public DefaultLogFactory() {
    }

    public Logger getLog(Object context) {
        return new SimpleLogger(categoryName(context));
    }

    public static String categoryName(Object context) {
        if (context instanceof Class)
            return ((Class) context).getName();
        if (context instanceof String || context == null)
            return (String) context;
        return context.getClass().getName();
    }

    public static String levelName(int level) {
        switch (level) {
            case Logger.SEVERE: return "SEVERE";
            case Logger.WARNING: return "WARNING";
            case Logger.INFO: return "INFO";
            case 4: return "FINE";
            default: return "DEBUG";
        }
    }

    /** Writes one message; subclasses may redirect the writer. */
    protected void write(String category, int level, Object msg, Throwable t) {
        PrintWriter w = getWriter();
        synchronized (w) {
            w.println(new StringBuffer().append(new Date()).append(' ').append(levelName(level))
                    .append(" [").append(category).append("] ").append(msg).toString());
            if (msg instanceof Throwable && t == null)
                t = (Throwable) msg;
            if (t != null)
                t.printStackTrace(w);
            w.flush();
        }
    }

    protected PrintWriter getWriter() {
        return out;
    }

    protected int getLowestLevel() {
        return Logger.INFO;
    }

    private class SimpleLogger implements Logger {
        private final String category;

        SimpleLogger(String category) {
            this.category = category;
        }

        public void severe(Object msg) { log(SEVERE, msg, null); }
        public void severe(Object msg, Throwable t) { log(SEVERE, msg, t); }
        public void warning(Object msg) { log(WARNING, msg, null); }
        public void warning(Object msg, Throwable t) { log(WARNING, msg, t); }
        public void info(Object msg) { log(INFO, msg, null); }
        public void info(Object msg, Throwable t) { log(INFO, msg, t); }
        public void debug(Object msg) { log(DEBUG, msg, null); }
        public void debug(Object msg, Throwable t) { log(DEBUG, msg, t); }
        public void log(int level, Object msg) { log(level, msg, null); }

        public void log(int level, Object msg, Throwable t) {
            if (isEnabledFor(level))
                write(category, level, msg, t);
        }

        public boolean isEnabledFor(int level) {
            return level <= getLowestLevel();
        }
    }
}
