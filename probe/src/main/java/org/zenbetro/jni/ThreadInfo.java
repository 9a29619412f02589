/*
 * Subclasses the common thread record for native results, keeping the kernel, user and wait times
 * as passed so that toCommonInfo can rebuild a plain common instance from them.
 */
package org.zenbetro.jni;

public class ThreadInfo extends com.melsaro.appcritic.io.ThreadInfo {

    /**
     * Raw time arguments as passed, which toCommonInfo reads instead of the inherited time fields.
     */
    private long realKernelTime;
    private long realUserTime;
    private long realWaitTime;

    public ThreadInfo(int ID, long createTime, long exitTime, long kernelTime, long userTime, long waitTime, long startAddress, long contextSwitchesCount, long state, long waitReason) {
        super(ID, createTime, exitTime, kernelTime, userTime, waitTime, startAddress, contextSwitchesCount, state, waitReason);

        this.realKernelTime = kernelTime;
        this.realUserTime = userTime;
        this.realWaitTime = waitTime;
    }

    public com.melsaro.appcritic.io.ThreadInfo toCommonInfo() {

        return new com.melsaro.appcritic.io.ThreadInfo(
                this.threadNativeId, this.createTime, this.exitTime, realKernelTime,
                realUserTime, realWaitTime, this.startAddress, this.contextSwitchCount,
                this.state, this.waitReason
        );
    }

}
