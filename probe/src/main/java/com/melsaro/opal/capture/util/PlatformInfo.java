package com.melsaro.opal.capture.util;

/**
 * This class centralizes checks for specific platforms.
 */

public class PlatformInfo {

    /**
     * Whether the running VM is at least Java 1.5, detected by the presence of
     * java.lang.Class.getGenericSuperclass().
     */
    public static final boolean RUNNING_ON_JAVA_1_5;

    static {
        boolean is15 = false;
        try {
            // Any failure leaves the flag false. The check runs once, when the class loads.
            java.lang.reflect.Method m = java.lang.Class.class.getDeclaredMethod("getGenericSuperclass", new Class[]{});
            if (m != null) is15 = true;
        } catch (Throwable thr) {
        }
        RUNNING_ON_JAVA_1_5 = is15;
    }

}
