package com.melsaro.diagnostics.common.util;

import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.Loggers;

import org.mortbay.util.Frame;
import org.mortbay.util.Log;
import org.mortbay.util.LogSink;

/**
 * A Jetty log sink that sends Jetty's log to the probe's web server log: failures and
 * assertions as severe, warnings as warning, events as info, debug as debug.
 */
public class JettyStreamLogSink implements LogSink {

    private static final long serialVersionUID = 1L;

    private transient boolean started;
    private String options = "";

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    public void setOptions(String options) {
        this.options = options;
    }

    public String getOptions() {
        return options;
    }

    public void log(String tag, Object message, Frame frame, long time) {
        if (!started)
            return;
        Logger log = Loggers.WEBSERVER;
        if (Log.FAIL.equals(tag) || Log.ASSERT.equals(tag))
            log.severe(message);
        else if (Log.WARN.equals(tag))
            log.warning(message);
        else if (Log.DEBUG.equals(tag))
            log.debug(message);
        else
            log.info(message);
    }

    public void log(String formattedLog) {
        if (started)
            Loggers.WEBSERVER.info(formattedLog);
    }
}
