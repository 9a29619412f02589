package com.melsaro.appcritic.io;

import java.io.Serializable;

/**
 * Native times of one OS thread, for the profiler's thread view. The native thread tool reports
 * kernel, user and wait time in Windows' 100-nanosecond units; they are kept here in
 * milliseconds. The other values are kept as given.
 */
public class ThreadInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 100-ns units per millisecond */
    private static final long UNITS_PER_MS = 10000L;

    protected int threadNativeId;
    protected long createTime;
    protected long exitTime;
    protected long startAddress;
    protected long contextSwitchCount;
    protected long state;
    protected long waitReason;
    private final long kernelTimeMS;
    private final long userTimeMS;
    private final long waitTimeMS;

    public ThreadInfo(int id, long createTime, long exitTime, long kernelTime, long userTime, long waitTime,
                      long startAddress, long contextSwitchCount, long state, long waitReason) {
        this.threadNativeId = id;
        this.createTime = createTime;
        this.exitTime = exitTime;
        this.kernelTimeMS = kernelTime / UNITS_PER_MS;
        this.userTimeMS = userTime / UNITS_PER_MS;
        this.waitTimeMS = waitTime / UNITS_PER_MS;
        this.startAddress = startAddress;
        this.contextSwitchCount = contextSwitchCount;
        this.state = state;
        this.waitReason = waitReason;
    }

    public int getThreadNativeId() {
        return threadNativeId;
    }

    public long getCreateTime() {
        return createTime;
    }

    public long getExitTime() {
        return exitTime;
    }

    public long getKernelTimeMS() {
        return kernelTimeMS;
    }

    public long getUserTimeMS() {
        return userTimeMS;
    }

    public long getWaitTimeMS() {
        return waitTimeMS;
    }

    public long getStartAddress() {
        return startAddress;
    }

    public long getContextSwitchCount() {
        return contextSwitchCount;
    }

    public long getState() {
        return state;
    }

    public long getWaitReason() {
        return waitReason;
    }
}
