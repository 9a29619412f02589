package com.melsaro.diagnostics.common.util;

/**
 * A restartable worker thread: once started it calls {@link #implRun()} in a loop until
 * implRun returns false or {@link #stop(boolean)} is called. Subclasses may use the object
 * itself as a lock to wait on; stop() interrupts the thread and wakes it.
 */
public abstract class StateRunnable implements Runnable {
    private final boolean daemon;
    private volatile Thread thread;

    protected StateRunnable(boolean daemon) {
        this.daemon = daemon;
    }

    /**
     * One round of work.
     * @return true to be called again, false to end the thread
     */
    public abstract boolean implRun();

    /** Starts the worker thread under the given name, unless it is already running. */
    public synchronized void start(String threadName) {
        if (thread != null) {
            return;
        }
        thread = new Thread(this, threadName);
        thread.setDaemon(daemon);
        thread.start();
    }

    /**
     * Stops the worker thread.
     * @param waitForExit true to wait until the thread has ended
     */
    public void stop(boolean waitForExit) throws InterruptedException {
        Thread t;
        synchronized (this) {
            t = thread;
            thread = null;
            notifyAll();
        }
        if (t == null) {
            return;
        }
        t.interrupt();
        if (waitForExit && t != Thread.currentThread()) {
            t.join();
        }
    }

    public void run() {
        Thread self = Thread.currentThread();
        try {
            while (thread == self && implRun()) {
            }
        } finally {
            synchronized (this) {
                if (thread == self) {
                    thread = null;
                }
            }
        }
    }
}
