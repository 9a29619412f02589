package com.melsaro.appcritic.io;

import java.io.Serializable;

/**
 * A process as the profiler's thread view shows it: PID, thread count, module name and path.
 * The native thread tool makes its own subclass ({@link org.zenbetro.jni.ProcessInfo}) and turns it
 * into this plain object before it goes over the wire.
 */
public class ProcessInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    protected int pid;
    protected int threadsCount;
    protected String moduleName;
    protected String modulePath;

    public ProcessInfo(int pid, int threadsCount, String moduleName, String modulePath) {
        this.pid = pid;
        this.threadsCount = threadsCount;
        this.moduleName = moduleName;
        this.modulePath = modulePath;
    }

    public int getPID() {
        return pid;
    }

    public String toString() {
        return "PID: " + pid + " Threads: " + threadsCount + " Module: " + moduleName + " Path: " + modulePath;
    }
}
