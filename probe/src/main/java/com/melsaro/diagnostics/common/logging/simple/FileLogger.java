package com.melsaro.diagnostics.common.logging.simple;

import com.melsaro.diagnostics.common.logging.DefaultLogFactory;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * The default log handler of the logger module: writes every message at or above
 * <code>&lt;suffix&gt;.lowest_logging_level</code> to the file named by <code>logfile</code>
 * (relative names are taken from the install directory). Once {@link #enableRotation()} is called
 * the file is renamed to <code>&lt;logfile&gt;.1</code> whenever it grows past
 * <code>&lt;suffix&gt;.max_file_size</code> bytes.
 */
public class FileLogger extends DefaultLogFactory {

    private final File installDir;
    private final int lowestLevel;
    private final long maxFileSize;
    private File file;
    private PrintWriter writer;
    private boolean rotate = false;

    public FileLogger(PropertiesUtil properties, File installDir) throws IOException {
        this.installDir = installDir;
        String suffix = getPropertySuffix();
        lowestLevel = parseLevel(properties.getProperty(suffix + ".lowest_logging_level", "INFO"));
        maxFileSize = properties.getProperty(suffix + ".max_file_size", 10L * 1024 * 1024);
        writer = createWriter(properties);
    }

    protected String getPropertySuffix() {
        return "FileLogger";
    }

    protected PrintWriter createWriter(PropertiesUtil properties) {
        file = new File(properties.getProperty("logfile", "log" + File.separator + "probe.log"));
        if (!file.isAbsolute() && installDir != null)
            file = new File(installDir, file.getPath());
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null)
            dir.mkdirs();
        try {
            return new PrintWriter(new FileWriter(file, true), true);
        } catch (IOException e) {
            System.err.println("Unable to open log file " + file + ": " + e + "; logging to stdout");
            file = null;
            return createStdoutWriter();
        }
    }

    protected PrintWriter createStdoutWriter() {
        return new PrintWriter(new OutputStreamWriter(System.out), true);
    }

    protected PrintWriter getWriter() {
        return writer;
    }

    protected int getLowestLevel() {
        return lowestLevel;
    }

    protected void write(String category, int level, Object msg, Throwable t) {
        synchronized (this) {
            if (rotate && file != null && file.length() > maxFileSize) {
                writer.close();
                File old = new File(file.getPath() + ".1");
                old.delete();
                file.renameTo(old);
                try {
                    writer = new PrintWriter(new FileWriter(file, true), true);
                } catch (IOException e) {
                    writer = createStdoutWriter();
                }
            }
            super.write(category, level, msg, t);
        }
    }

    /** Copies the current log file to <code>name</code> in the same directory. */
    public synchronized boolean saveCurrentFileTo(String name) {
        if (file == null)
            return false;
        writer.flush();
        File target = new File(file.getAbsoluteFile().getParentFile(), name);
        try {
            InputStream in = new FileInputStream(file);
            try {
                OutputStream out = new FileOutputStream(target);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0)
                        out.write(buffer, 0, n);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public synchronized void enableRotation() {
        rotate = true;
    }

    static int parseLevel(String name) {
        name = name.trim().toUpperCase();
        if (name.equals("SEVERE"))
            return Logger.SEVERE;
        if (name.equals("WARNING"))
            return Logger.WARNING;
        if (name.equals("INFO"))
            return Logger.INFO;
        return Logger.DEBUG;
    }
}
