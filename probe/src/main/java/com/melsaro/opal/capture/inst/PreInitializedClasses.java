/*
 * Loads and initializes selected classes up front: a SHA MessageDigest, a SimpleDateFormat and
 * Jetty's HttpFields by name. Each failure is logged rather than thrown, so the remaining steps
 * still run.
 */
package com.melsaro.opal.capture.inst;

import com.melsaro.diagnostics.common.logging.LoggerManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;

public class PreInitializedClasses {
    public static void init() {

        // Touch these classes so they are loaded and initialized up front
        try {
            MessageDigest.getInstance("SHA");
        } catch (NoSuchAlgorithmException nsae) {
            LoggerManager.warning("com.melsaro.opal.capture.inst", "No such algorithm for MessageDigest.");
        }

        new SimpleDateFormat();

        try {
            Class.forName("org.mortbay.http.HttpFields");
        } catch (ClassNotFoundException cnfe) {
            LoggerManager.severe("com.melsaro.opal.capture.inst", "Unable to find Jetty HttpFields class", cnfe);
        }
    }
}
