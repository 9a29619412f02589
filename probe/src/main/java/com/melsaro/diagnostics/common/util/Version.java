package com.melsaro.diagnostics.common.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * The product version: the first non-empty line of <code>&lt;install&gt;/version.txt</code>, read
 * at start-up. A version that contains "dev" marks a development build, which shows extra pages
 * and log details.
 */
public class Version {

    public static final String UNKNOWN = "unknown";

    private static String version = UNKNOWN;

    private Version() {
    }

    public static String getVersion() {
        return version;
    }

    public static boolean isDevelopmentVersion() {
        return version.toLowerCase().indexOf("dev") >= 0;
    }

    /** Reads the version from <code>file</code>; keeps the current one if it can't be read. */
    public static String initVersionFromFile(File file) {
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(file));
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.length() > 0) {
                    version = line;
                    break;
                }
            }
        } catch (IOException e) {
            // no version file: the version stays as it is
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        return version;
    }
}
