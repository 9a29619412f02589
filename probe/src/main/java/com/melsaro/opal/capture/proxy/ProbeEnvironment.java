package com.melsaro.opal.capture.proxy;

/**
 * Global flags of the probe's run time environment.
 */
public class ProbeEnvironment {
    /** True when classes reach the instrumenter through JRockit's class pre-processor. */
    public static boolean jrockitMode = false;
}
