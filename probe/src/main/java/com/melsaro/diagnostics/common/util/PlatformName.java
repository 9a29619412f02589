package com.melsaro.diagnostics.common.util;

import java.io.File;

/**
 * Names the native parts of the probe, which live in <code>&lt;install&gt;/lib/&lt;OS_NAME&gt;/</code>.
 * <code>OS_NAME</code> is &lt;os&gt;-&lt;architecture&gt;, for example <code>win32-x86</code>,
 * <code>linux-x64</code>, <code>solaris-sparc</code> or <code>zos-s390</code>.
 */
public class PlatformName {

    private static final String OS = System.getProperty("os.name", "");

    public static final String OS_NAME = platformName(OS, System.getProperty("os.arch", ""));

    private PlatformName() {
    }

    /** The directory name of the native parts of an operating system and architecture. */
    static String platformName(String osName, String osArch) {
        String os = osName.toLowerCase();
        if (os.startsWith("windows"))
            os = "win32";
        else if (os.startsWith("sunos") || os.startsWith("solaris"))
            os = "solaris";
        else if (os.startsWith("hp-ux"))
            os = "hpux";
        else if (os.startsWith("z/os") || os.startsWith("os/390"))
            os = "zos";
        else if (os.startsWith("mac"))
            os = "macosx";
        else
            os = os.replace(' ', '_').replace('/', '_');

        String arch = osArch.toLowerCase();
        if (arch.equals("i386") || arch.equals("i486") || arch.equals("i586") || arch.equals("i686"))
            arch = "x86";
        else if (arch.equals("amd64") || arch.equals("x86_64"))
            arch = "x64";
        else if (arch.startsWith("sparc"))
            arch = arch.endsWith("v9") ? "sparc64" : "sparc";
        else if (arch.startsWith("pa_risc") || arch.startsWith("pa-risc"))
            arch = "parisc";
        else if (arch.equals("aarch64"))
            arch = "arm64";
        return os + "-" + arch;
    }

    public static boolean isWindows() {
        return OS.toLowerCase().startsWith("windows");
    }

    public static boolean isZOS() {
        return OS_NAME.startsWith("zos-");
    }

    /** The path of a native library relative to the install dir, e.g. <code>lib/linux-x64/libprobejni.so</code>. */
    public static String getLibraryName(String base) {
        return getDefaultExecutableFilename(System.mapLibraryName(base));
    }

    /** The path of an executable relative to the install dir, without extension, e.g. <code>lib/linux-x64/systemmetrics</code>. */
    public static String getDefaultExecutableFilename(String base) {
        return "lib" + File.separator + OS_NAME + File.separator + base;
    }

    /** <code>name</code> with the executable extension of this platform (<code>.exe</code> on Windows). */
    public static String getExecutableName(String name) {
        if (isWindows() && !name.toLowerCase().endsWith(".exe"))
            return name + ".exe";
        return name;
    }
}
