package com.melsaro.diagnostics.common.net.registrar.health;

import java.io.File;

/**
 * Registration record of a probe: adds the protocol of its web server, its JVM, mode, log files
 * and points file.
 */
public class ProbeRegistrationInfo extends RegistrationInfo {

    public ProbeRegistrationInfo(String oid, String probeId, String host, String protocol, int port, String type, String group) {
        super(oid, probeId, host, port, type, group);
        put("protocol", protocol);
    }

    public void setJvmDescription(String description) {
        put("jvm", description);
    }

    public void setMode(String mode) {
        put("mode", mode);
    }

    public void addLogFile(String logFile) {
        if (logFile != null) {
            String files = get("logFiles");
            put("logFiles", (files == null) ? logFile : files + File.pathSeparator + logFile);
        }
    }

    public void setPointsFile(String pointsFile) {
        put("pointsFile", pointsFile);
    }
}
