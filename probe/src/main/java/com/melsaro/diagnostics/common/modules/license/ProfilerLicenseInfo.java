package com.melsaro.diagnostics.common.modules.license;

/**
 * The profiler's licence state, shared through the module loader: the profiler's licence checker
 * sets it, and while it is false the profiler runs in its trial mode.
 */
public class ProfilerLicenseInfo {
    private volatile boolean licensed;

    public void setLicensed(boolean licensed) {
        this.licensed = licensed;
    }

    public boolean isLicensed() {
        return licensed;
    }
}
