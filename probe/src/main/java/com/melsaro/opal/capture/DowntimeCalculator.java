/*
 * Measures how long the probe was down from a hidden marker file in the log directory, and detects
 * another probe sharing that file. The constructor sets downtime once, as now minus the file's
 * modification time, or 0 if the file is new or an IO error occurs, then stamps the file. The
 * timestamper runs every 60 seconds after start() and on demand through sync(). Each run flags
 * duplicates when the file's time differs from the one it last wrote, then stamps it again. stop()
 * unschedules it.
 */
package com.melsaro.opal.capture;

import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.util.CurrentTimeMillisBridge;
import com.melsaro.diagnostics.common.util.InfrequentEventScheduler;
import com.melsaro.diagnostics.common.util.InfrequentLogger;

import java.io.File;
import java.io.IOException;

import mercury.picocontainer.Startable;

public class DowntimeCalculator implements Startable {
    private static final String HIDDEN_FILE = ".hidden";
    private static final int DUPLICATE_CHECK_SECONDS =  60; // 1m
    private static final String LOGGING_CATEGORY = "com.melsaro.opal.capture";

    /**
     * The modification time this instance last read back after stamping; -1 until the constructor
     * stamps the file.
     */
    private long lastModified = -1;
    private final String logDir;
    private final long  downtime;
    private final Runnable fileTimestamper;
    private final File hidden;
    private boolean hasDuplicates = false;

    public void start() {
        InfrequentEventScheduler.getSharedInstance().addEvent(fileTimestamper, DUPLICATE_CHECK_SECONDS);
    }

    public void sync() throws IOException {
        fileTimestamper.run();
    }

    public long getDowntime() {
        return downtime;
    }

    public void stop() {
        InfrequentEventScheduler.getSharedInstance().removeEvent(fileTimestamper);
    }

    public boolean hasDuplicates() {
        return hasDuplicates;
    }

    public DowntimeCalculator(LogDirectoryProvider ldp) {
        logDir = ldp.getLogDir();
        hidden = new File(new StringBuffer().append(logDir).append(File.separator).append(HIDDEN_FILE).toString());
        fileTimestamper = new Runnable() {
            public void run() {
                // another probe touching the same file changes its timestamp
                if(hidden.lastModified() != lastModified) {
                    hasDuplicates = true;
                    // Throttled to once an hour for this key pair.
                    InfrequentLogger.getInfrequentLogger(LoggerManager.getLogger(MainModule.class),
                                                         "dupProbe",
                                                         "uniqueProbe",
                                                         1000*60*60) // 1 hr
                    .warning(
                        "Probe using a duplicate name detected. Data from this" +
                        "probe (and files in this directory) may be inaccurate." +
                        "This message will not be logged again for 1 hour");
                } else {
                    hasDuplicates = false;
                }

                hidden.setLastModified(CurrentTimeMillisBridge.currentTimeMillis());
                // Read back, not taken from the value passed in, because the stored precision
                // depends on the file system and the next comparison must match what
                // lastModified() returns.
                lastModified = hidden.lastModified();
            }
        };

        long calculatedDowntime = 0;

        try {
            if(hidden.exists()) {
                // For example, a file stamped 300000 ms before startup yields a downtime of
                // 300000.
                calculatedDowntime = CurrentTimeMillisBridge.currentTimeMillis() - hidden.lastModified();
            } else {
                hidden.createNewFile();
            }
            hidden.setLastModified(CurrentTimeMillisBridge.currentTimeMillis());
            lastModified = hidden.lastModified();
        } catch (IOException e) {
            LoggerManager.warning(LOGGING_CATEGORY,
                                  "(DowntimeCalculator) Could not create " + hidden, e);
        } finally {
            // Runs on the exception path too, so the final field is always assigned, keeping 0 if
            // the file could not be created.
            downtime = calculatedDowntime;
        }
    }
}
