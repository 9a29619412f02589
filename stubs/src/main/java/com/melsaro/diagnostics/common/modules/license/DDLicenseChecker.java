/*
 * Stand-in for the maker's licence key check (DDLicenseChecker), whose key format is not in the
 * tree. It verifies nothing, so it refuses every key file: no key is valid and the profiler runs
 * in its trial mode.
 */
package com.melsaro.diagnostics.common.modules.license;

import java.io.File;

public class DDLicenseChecker {

    /**
     * @return false: without the maker's key format no key can be verified
     */
    public boolean isValidLicense(File keyFile) {
        return false;
    }
}
