package com.melsaro.diagnostics.common.util;

import static org.junit.Assert.assertEquals;

import com.melsaro.diagnostics.common.logging.Logger;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The time rules of the rate-limited logger and of the event scheduler. */
public class TimedRulesTest {

    /** Records the messages it is given; debug is off. */
    static class RecordingLogger implements Logger {
        final List messages = new ArrayList();
        public void severe(Object msg) { log(SEVERE, msg); }
        public void severe(Object msg, Throwable t) { log(SEVERE, msg); }
        public void warning(Object msg) { log(WARNING, msg); }
        public void warning(Object msg, Throwable t) { log(WARNING, msg); }
        public void info(Object msg) { log(INFO, msg); }
        public void info(Object msg, Throwable t) { log(INFO, msg); }
        public void debug(Object msg) { log(DEBUG, msg); }
        public void debug(Object msg, Throwable t) { log(DEBUG, msg); }
        public void log(int level, Object msg, Throwable t) { log(level, msg); }
        public void log(int level, Object msg) { if (isEnabledFor(level)) messages.add(msg); }
        public boolean isEnabledFor(int level) { return level <= INFO; }
    }

    @Test
    public void infrequentLoggerLogsAKeyOncePerIntervalAndTheResetKeyReArmsIt() throws Exception {
        RecordingLogger base = new RecordingLogger();
        Logger often = InfrequentLogger.getInfrequentLogger(base, "t-often", null, 300);
        often.warning("1");
        often.warning("2");
        Thread.sleep(400);
        often.warning("3");
        assertEquals("[1, 3]", base.messages.toString());

        base.messages.clear();
        InfrequentLogger.getInfrequentLogger(base, "t-failure", "t-success", Long.MAX_VALUE).warning("fail 1");
        InfrequentLogger.getInfrequentLogger(base, "t-failure", "t-success", Long.MAX_VALUE).warning("fail 2");
        InfrequentLogger.getInfrequentLogger(base, "t-success", "t-failure", Long.MAX_VALUE).debug("ok (debug off)");
        InfrequentLogger.getInfrequentLogger(base, "t-failure", "t-success", Long.MAX_VALUE).warning("fail 3");
        InfrequentLogger.getOnceAndOnlyOnceLogger(base, "t-once").severe("once");
        InfrequentLogger.getOnceAndOnlyOnceLogger(base, "t-once").severe("twice");
        assertEquals("[fail 1, fail 3, once]", base.messages.toString());
    }

    @Test
    public void schedulerRunsEachEventOncePerPeriodUntilRemoved() throws Exception {
        final int[] runs = new int[2];
        Runnable everySecond = new Runnable() {
            public void run() { runs[0]++; }
        };
        Runnable everyTwo = new Runnable() {
            public void run() { runs[1]++; }
        };
        InfrequentEventScheduler scheduler = InfrequentEventScheduler.createDedicatedInstance("test scheduler", 1);
        scheduler.addEvent(everySecond, 1);
        scheduler.addEvent(everyTwo, 2);
        Thread.sleep(500);
        assertEquals(0, runs[0]); // the first run is after one period
        Thread.sleep(2000);
        assertEquals(2, runs[0]);
        assertEquals(1, runs[1]);
        scheduler.removeEvent(everySecond);
        Thread.sleep(1200);
        assertEquals(2, runs[0]);
    }
}
