package com.melsaro.diagnostics.common.net.server;

import com.melsaro.diagnostics.common.net.registrar.RemoteRegistrar;

import java.io.File;

/**
 * Fetches the JRockit licence file (license.bea) of the commander into the probe's
 * configuration directory when it has none.
 */
public class JRockitLicenseDownloader {
    private static final String LICENSE_FILE = "license.bea";

    private final File configDir;

    public JRockitLicenseDownloader(File configDir) {
        this.configDir = configDir;
    }

    public void downloadIfNeeded(RemoteRegistrar remote) {
        File target = new File(configDir, LICENSE_FILE);
        if (remote != null && !target.exists()) {
            new RemoteFileDownloader(remote, target, "/etc/" + LICENSE_FILE).run();
        }
    }
}
