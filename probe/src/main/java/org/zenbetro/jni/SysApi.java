/*
 * Declares native calls that return the current PID, one process's threads and all processes.
 */
package org.zenbetro.jni;

public class SysApi {

    public static native int getCurrentPID();

    public static native ThreadInfo[] getThreadsInfo(int pid);

    public static native ProcessInfo[] getAllProcesses();
}
