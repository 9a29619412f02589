/*
 * Loads the probejni native library from the probe install directory when the class initializes
 * and exposes one native timestamp call; main prints the difference of that timestamp taken before
 * and after a busy loop.
 */
package com.melsaro.diagnostics.capture.jni;

import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.util.PlatformName;
import com.melsaro.opal.capture.JavaProbe;

import java.io.File;

public class ProbeJNI {
    static {
        try {
            String libPath = PlatformName.getLibraryName("probejni");
            File installDir = JavaProbe.getInstallDir();
            File nativeLibrary = new File(installDir, libPath);

            if (!nativeLibrary.exists()) {
                LoggerManager.info(ProbeJNI.class, (new StringBuffer()).append("Cannot find '").append(libPath).append("'").toString());
            } else {
                System.load(nativeLibrary.getAbsolutePath());
            }
        } catch (UnsatisfiedLinkError ule) {
            LoggerManager.info(ProbeJNI.class, (new StringBuffer()).append("Cannot find native library: ").append(ule.getMessage()).toString());
        } catch (SecurityException se) {
            LoggerManager.info(ProbeJNI.class, (new StringBuffer()).append("Cannot load native library: ").append(se.getMessage()).toString());
        }
    }

    public static native long getThreadTimestampJNI();

    public static void main(String[] args) {
        int y = 0;
        long oldTime = getThreadTimestampJNI();

        // The arithmetic on y only gives the thread work to do between the two readings.
        for (int x = 0; x < 10000000; x++) {
            y += x;
            y *= x;
            y -= x;
        }

        long newTime = getThreadTimestampJNI();
        System.out.println((new StringBuffer()).append("Difference: ").append(newTime - oldTime).toString());
    }
}
