/*
 * Subclasses the common process record for native results; toCommonInfo copies pid, thread count,
 * module name and path into a plain common instance.
 */
package org.zenbetro.jni;

public class ProcessInfo extends com.melsaro.appcritic.io.ProcessInfo {

    ProcessInfo(int PID, int threads, String moduleName, String modulePath) {
        super(PID, threads, moduleName, modulePath);
    }

    public com.melsaro.appcritic.io.ProcessInfo toCommonInfo() {
        return new com.melsaro.appcritic.io.ProcessInfo(this.pid, this.threadsCount, this.moduleName, this.modulePath);
    }

}
