package com.melsaro.diagnostics.common.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.LinkedList;

/**
 * A child process spoken to line by line: commands are written to its standard input, and each
 * line it prints on its standard output is queued for {@link #checkStdout(int, int)}.
 */
public class ProcessExecJava implements Runnable {

    private final String[] command;
    private final String encoding;
    private final LinkedList lines = new LinkedList();
    private Process process;
    private OutputStream stdin;
    private IOException readError;
    private boolean outputEnded;

    public ProcessExecJava(String[] command, String encoding) {
        this.command = command;
        this.encoding = encoding;
    }

    /** Runs <code>command</code> (the program, then its arguments) and returns all it printed on stdout. */
    public static String runNativeExecutable(String[] command) {
        try {
            Process p = Runtime.getRuntime().exec(command);
            drainInBackground(p.getErrorStream());
            p.getOutputStream().close();
            InputStream in = p.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
            in.close();
            p.waitFor();
            return out.toString();
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            return null;
        }
    }

    /** Reads and discards <code>err</code> on a daemon thread until it ends. */
    private static void drainInBackground(final InputStream err) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                byte[] buf = new byte[4096];
                try {
                    while (err.read(buf) >= 0) {
                    }
                } catch (IOException e) {
                } finally {
                    try {
                        err.close();
                    } catch (IOException e) {
                    }
                }
            }
        }, "ProcessExecJava stderr");
        t.setDaemon(true);
        t.start();
    }

    public void startRunning() throws IOException {
        process = Runtime.getRuntime().exec(command);
        stdin = process.getOutputStream();
        Thread reader = new Thread(this, "ProcessExecJava stdout " + command[0]);
        reader.setDaemon(true);
        reader.start();
    }

    /** Queues the lines of the process's standard output until it ends. */
    public void run() {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), encoding));
            String line;
            while ((line = in.readLine()) != null) {
                synchronized (lines) {
                    lines.add(line);
                    lines.notifyAll();
                }
            }
        } catch (IOException e) {
            synchronized (lines) {
                readError = e;
            }
        }
        synchronized (lines) {
            outputEnded = true;
            lines.notifyAll();
        }
    }

    public void stopRunning() {
        if (process != null)
            process.destroy();
    }

    public void writeToStdin(String text) throws IOException {
        stdin.write(text.getBytes(encoding));
        stdin.flush();
    }

    /**
     * The next line of standard output, waiting up to <code>maxWaitMs</code> and looking every
     * <code>pollMs</code>; null if none came in time or the process ended without one.
     */
    public String checkStdout(int maxWaitMs, int pollMs) throws IOException {
        long deadline = System.currentTimeMillis() + maxWaitMs;
        synchronized (lines) {
            while (lines.isEmpty()) {
                if (readError != null)
                    throw readError;
                long left = deadline - System.currentTimeMillis();
                if (left <= 0 || outputEnded)
                    return null;
                try {
                    lines.wait(Math.max(1, Math.min(left, pollMs)));
                } catch (InterruptedException e) {
                    return null;
                }
            }
            return (String) lines.removeFirst();
        }
    }

    public boolean processFinished() {
        try {
            process.exitValue();
            return true;
        } catch (IllegalThreadStateException e) {
            return false;
        }
    }

    /** The exit code, or -1 while the process runs. */
    public int getExitValue() {
        try {
            return process.exitValue();
        } catch (IllegalThreadStateException e) {
            return -1;
        }
    }

    public String[] getCommand() {
        return command;
    }

    public Process getProcess() {
        return process;
    }
}
