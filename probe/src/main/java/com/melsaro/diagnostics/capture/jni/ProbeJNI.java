package com.melsaro.diagnostics.capture.jni;

import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.util.PlatformName;
import com.melsaro.opal.capture.JavaProbe;

import java.io.File;

public class ProbeJNI {
    /**
     * Cached class literal, resolved lazily through {@link #loadClass(String)}.
     */
    private static Class probeJniClass;

    static {
        try {
            String libPath = PlatformName.getLibraryName("probejni");
            File installDir = JavaProbe.getInstallDir();
            File nativeLibrary = new File(installDir, libPath);

            if (!nativeLibrary.exists()) {
                LoggerManager.info(com.melsaro.diagnostics.capture.jni.ProbeJNI.probeJniClass != null ? com.melsaro.diagnostics.capture.jni.ProbeJNI.probeJniClass : (com.melsaro.diagnostics.capture.jni.ProbeJNI.probeJniClass = com.melsaro.diagnostics.capture.jni.ProbeJNI.loadClass("com.melsaro.diagnostics.capture.jni.ProbeJNI")), (new StringBuffer()).append("Cannot find '").append(libPath).append("'").toString());
            } else {
                System.load(nativeLibrary.getAbsolutePath());
            }
        } catch (UnsatisfiedLinkError ule) {
            LoggerManager.info(com.melsaro.diagnostics.capture.jni.ProbeJNI.probeJniClass != null ? com.melsaro.diagnostics.capture.jni.ProbeJNI.probeJniClass : (com.melsaro.diagnostics.capture.jni.ProbeJNI.probeJniClass = com.melsaro.diagnostics.capture.jni.ProbeJNI.loadClass("com.melsaro.diagnostics.capture.jni.ProbeJNI")), (new StringBuffer()).append("Cannot find native library: ").append(ule.getMessage()).toString());
        } catch (SecurityException se) {
            LoggerManager.info(com.melsaro.diagnostics.capture.jni.ProbeJNI.probeJniClass != null ? com.melsaro.diagnostics.capture.jni.ProbeJNI.probeJniClass : (com.melsaro.diagnostics.capture.jni.ProbeJNI.probeJniClass = com.melsaro.diagnostics.capture.jni.ProbeJNI.loadClass("com.melsaro.diagnostics.capture.jni.ProbeJNI")), (new StringBuffer()).append("Cannot load native library: ").append(se.getMessage()).toString());
        }
    }

    public static native long getThreadTimestampJNI();

    public static void main(String[] args) {
        int y = 0;
        long oldTime = getThreadTimestampJNI();

        for (int x = 0; x < 10000000; x++) {
            y += x;
            y *= x;
            y -= x;
        }

        long newTime = getThreadTimestampJNI();
        System.out.println((new StringBuffer()).append("Difference: ").append(newTime - oldTime).toString());
    }

    static Class loadClass(String s) {
        try {
            return Class.forName(s);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
