/*
 * Reports thread and process statistics for the running JVM through a native library loaded from
 * the install directory. It also produces thread dumps by launching a separate native executable,
 * passing it the install's platform lib directory and a PID. Initialization runs only when the
 * module property threads.enabled is true and the platform is Windows. The static initialized and
 * error flags are shared by every instance, so a failed load is remembered across instances. The
 * query methods call SysApi without checking those flags, so callers initialize first. A main
 * method runs the tool standalone, with the dump targeting a PID read from standard input.
 */
package com.melsaro.diagnostics.capture.jni;

import com.melsaro.appcritic.io.ProcessInfo;
import com.melsaro.appcritic.io.ThreadInfo;
import com.melsaro.appcritic.web.IThreadTool;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.util.PlatformName;
import com.melsaro.diagnostics.common.util.ProcessExecJava;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.opal.capture.JavaProbe;
import com.melsaro.opal.capture.MainModule;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.zenbetro.jni.SysApi;

public class ThreadTool implements IThreadTool {
    /**
     * Static, so one successful load serves every instance. Once error is true, initialize returns
     * false for the life of the JVM.
     */
    private static boolean initialized = false;
    private static boolean error = false;

    private static final String exe = PlatformName.getDefaultExecutableFilename("threaddump");
    /**
     * Built lazily on the first dump request and reused afterwards. main presets it so the dump
     * targets the entered PID.
     */
    private static String[] args = null;

    public ThreadTool() {
    }

    public boolean isSucessfullyInitialized() {
        return initialized;
    }

    public boolean isErrorInitializing() {
        return error;
    }

    public boolean isEnabled() {
        // Any value other than a case-insensitive "true" disables the tool, and an absent property
        // defaults to "false".
        PropertiesUtil properties = ((MainModule) JavaProbe.getModuleLoader().getModule(MainModule.class)).getModuleProperties();
        String enabled = properties.getProperty("threads.enabled", "false");
        return enabled.equalsIgnoreCase("true");
    }

    public boolean initialize() {
        if (isEnabled()) {
            return initialize(JavaProbe.getInstallDir());
        }
        else {
            return false;
        }
    }

    /**
     * The platform check comes before the cached-result check, so non-Windows platforms are always
     * latched as errors.
     */
    private static boolean initialize(File installDir) {
        if (!PlatformName.isWindows()) {
            error = true;
            return false;
        }

        if (initialized && !error) {
            return true;
        }
        else if (error) {
            return false;
        }

        try {
            File nativeLibrary = new File(installDir, PlatformName.getLibraryName("ThreadTimes"));

            if (!nativeLibrary.exists()) {
                LoggerManager.warning(ThreadTool.class, (new StringBuffer()).append("Cannot find native library: ").append(nativeLibrary.getAbsoluteFile()).toString());
                // A missing file returns false without setting error, so a later call will look
                // for the library again.
                return false;
            }
            else {
                System.load(nativeLibrary.getAbsolutePath());
            }

            initialized = true;
            error = false;
            return true;
        } catch (UnsatisfiedLinkError ule) {
            LoggerManager.info(ThreadTool.class, (new StringBuffer()).append("Cannot find native library: ").append(ule.getMessage()).toString());
        } catch (SecurityException se) {
            LoggerManager.info(ThreadTool.class, (new StringBuffer()).append("Cannot load native library: ").append(se.getMessage()).toString());
        }

        // Link and security failures are latched here, so the load is never attempted again.
        error = true;
        return false;
    }

    public com.melsaro.appcritic.io.ThreadInfo[] getThreadsInfo() {
        int pid = SysApi.getCurrentPID();
        // Each native record is converted with toCommonInfo into a same-sized array; an empty
        // native result gives an empty array.
        org.zenbetro.jni.ThreadInfo[] from = SysApi.getThreadsInfo(pid);
        com.melsaro.appcritic.io.ThreadInfo[] to = new com.melsaro.appcritic.io.ThreadInfo[from.length];

        for (int x = 0; x < from.length; x++) {
            to[x] = from[x].toCommonInfo();
        }

        return to;
    }

    public com.melsaro.appcritic.io.ProcessInfo getProcess() {
        int pid = SysApi.getCurrentPID();
        org.zenbetro.jni.ProcessInfo[] from = SysApi.getAllProcesses();
        com.melsaro.appcritic.io.ProcessInfo process = null;

        // The loop stops at the first process whose PID matches; null is returned if the current
        // PID is not listed.
        for (int x = 0; x < from.length && process == null; x++) {
            if (from[x].getPID() == pid) {
                process = from[x].toCommonInfo();
            }
        }

        return process;
    }

    public int getCurrentPID() {
        return SysApi.getCurrentPID();
    }

    public String getThreadDumps() {
        if (args == null) {
            File executable = new File(JavaProbe.getInstallDir(), PlatformName.getExecutableName(exe));
            // The arguments are the executable's absolute path, the lib directory for the current
            // OS with a trailing separator, and the current PID in decimal.
            args = new String[] {executable.getAbsolutePath(), JavaProbe.getInstallDir() + File.separator + "lib" + File.separator + PlatformName.OS_NAME + File.separator, Integer.toString(SysApi.getCurrentPID())};
        }

        return ProcessExecJava.runNativeExecutable(args);
    }

    public static void main(String[] args) {
        IThreadTool threadTool = new ThreadTool();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        System.out.println("PID: ");

        try {
            // The dump arguments are relative to the working directory. If reading fails, args
            // stays null and getThreadDumps builds them from the install directory and the current
            // PID instead.
            ThreadTool.args = new String[] {new File(PlatformName.getExecutableName(exe)).getAbsolutePath(), new File("").getAbsolutePath() + File.separator + "lib" + File.separator + PlatformName.OS_NAME + File.separator, Integer.toString(Integer.parseInt(in.readLine()))};
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The working directory stands in for the install directory when loading the native
        // library.
        if (!initialize(new File("."))) {
            System.out.println("ThreadTool is unavailable here: it needs Windows and its native ThreadTimes");
            return;
        }

        System.out.println((new StringBuffer()).append("Using: ").append(new File(".").getAbsolutePath()).toString());

        // getProcess and getThreadsInfo use this process's own PID, not the one entered; only the
        // dump uses the entered PID.
        com.melsaro.appcritic.io.ProcessInfo info = threadTool.getProcess();
        System.out.println(info.toString());

        com.melsaro.appcritic.io.ThreadInfo[] ti = threadTool.getThreadsInfo();

        for (int y = 0; y < ti.length; y++) {
            // The native thread ID is printed in hexadecimal, and all other fields are printed as
            // returned.
            System.out.println((new StringBuffer()).append(" Date: ").append(ti[y].getCreateTime()).append(" ContextSwitches: ").append(ti[y].getContextSwitchCount()).append(" State: ").append(ti[y].getState()).append(" Kernel: ").append(ti[y].getKernelTimeMS()).append(" User: ").append(ti[y].getUserTimeMS()).append(" Exit: ").append(ti[y].getExitTime()).append(" Start Address: ").append(ti[y].getStartAddress()).append(" Native ID: ").append(Integer.toHexString(ti[y].getThreadNativeId())).append(" Wait Reason: ").append(ti[y].getWaitReason()).append(" Wait Time: ").append(ti[y].getWaitTimeMS()).toString());
        }

        String str = threadTool.getThreadDumps();
        System.out.println(str);
    }
}
