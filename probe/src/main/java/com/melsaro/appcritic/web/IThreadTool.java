package com.melsaro.appcritic.web;

import com.melsaro.appcritic.io.ProcessInfo;
import com.melsaro.appcritic.io.ThreadInfo;

/**
 * The profiler's thread view service: the OS threads and their times, the process, and a native
 * thread dump. The native tool behind it may be disabled or unavailable on a platform; the view
 * then shows that it is not initialised.
 */
public interface IThreadTool {

    boolean isSucessfullyInitialized();

    boolean isErrorInitializing();

    boolean isEnabled();

    /**
     * @return true if the tool is ready
     */
    boolean initialize();

    ThreadInfo[] getThreadsInfo();

    ProcessInfo getProcess();

    int getCurrentPID();

    String getThreadDumps();
}
