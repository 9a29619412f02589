package com.melsaro.diagnostics.common.util;

import com.melsaro.diagnostics.common.logging.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * A rate-limited logger: a message of a given key goes to the base logger at most once per
 * interval (an interval of <code>Long.MAX_VALUE</code> means once). Each use of a logger re-arms
 * its reset key, so that, for example, a "success" message lets the next "failure" message
 * through again at once.
 */
public class InfrequentLogger implements Logger {

    /** key -> Long: the time the key last let a message through. */
    private static final Map lastLogged = new HashMap();

    private final Logger base;
    private final String key;
    private final String resetKey;
    private final long interval;

    private InfrequentLogger(Logger base, String key, String resetKey, long interval) {
        this.base = base;
        this.key = key;
        this.resetKey = resetKey;
        this.interval = interval;
    }

    public static InfrequentLogger getInfrequentLogger(Logger base, String key, String resetKey, long intervalMs) {
        return new InfrequentLogger(base, key, resetKey, intervalMs);
    }

    public static InfrequentLogger getOnceAndOnlyOnceLogger(Logger base, String key) {
        return new InfrequentLogger(base, key, null, Long.MAX_VALUE);
    }

    /** Re-arms the reset key and tells whether a message of this level may go out now. */
    private boolean mayLog(int level) {
        long now = System.currentTimeMillis();
        synchronized (lastLogged) {
            if (resetKey != null)
                lastLogged.remove(resetKey);
            if (!base.isEnabledFor(level))
                return false;
            Long last = (Long) lastLogged.get(key);
            if (last != null && now - last.longValue() < interval)
                return false;
            lastLogged.put(key, new Long(now));
            return true;
        }
    }

    public void log(int level, Object msg, Throwable t) {
        if (mayLog(level))
            base.log(level, msg, t);
    }

    public void log(int level, Object msg) {
        if (mayLog(level))
            base.log(level, msg);
    }

    public void severe(Object msg) { log(SEVERE, msg); }
    public void severe(Object msg, Throwable t) { log(SEVERE, msg, t); }
    public void warning(Object msg) { log(WARNING, msg); }
    public void warning(Object msg, Throwable t) { log(WARNING, msg, t); }
    public void info(Object msg) { log(INFO, msg); }
    public void info(Object msg, Throwable t) { log(INFO, msg, t); }
    public void debug(Object msg) { log(DEBUG, msg); }
    public void debug(Object msg, Throwable t) { log(DEBUG, msg, t); }

    public boolean isEnabledFor(int level) {
        return base.isEnabledFor(level);
    }
}
