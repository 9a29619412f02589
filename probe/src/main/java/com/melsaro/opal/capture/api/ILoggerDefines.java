/*
 * Holds the logging category names for the capture code as string constants; ICaptureModule
 * extends this interface, so capture modules inherit them. Each name is a dotted package-style
 * path.
 */
package com.melsaro.opal.capture.api;

public interface ILoggerDefines {
    public static final String CAPTURE_CAT = "com.melsaro.opal.capture";

    /**
     * Unlike the other categories, this one adds its suffix with a slash rather than a dot.
     */
    public static final String LWMD_CAT = "com.melsaro.opal.capture/lwmd";

    public static final String CAPTURE_INST_CAT = "com.melsaro.opal.capture.inst";

    public static final String CAPTURE_UTIL_CAT = "com.melsaro.opal.capture.util";

    public static final String CAPTURE_EVENT_CAT = "com.melsaro.opal.capture.event";

    public static final String CAPTURE_PROXY_CAT = "com.melsaro.opal.capture.proxy";

    public static final String CAPTURE_LOAD_CAT = "com.melsaro.opal.capture.load";

    public static final String DISPATCHER_CAT = "com.melsaro.opal.capture.dispatcher";

    public static final String CAPTURE_LINK_CAT = "com.melsaro.opal.capture.dispatcher.link";
}
