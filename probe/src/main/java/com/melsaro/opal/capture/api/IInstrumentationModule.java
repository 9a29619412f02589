package com.melsaro.opal.capture.api;

import com.melsaro.opal.capture.inst.ClassMapUpdates;

/**
 * Processes location deployemnt information to determine what instrumentation
 * should be applied to a particular class.  A concrete class will be loaded
 * extending this interface and providing the capability to supply capture
 * locations a given class.
 */
public interface IInstrumentationModule {

    /**
     * Sets the probe information. This method should be called by the capture module before any other method of this
     * instance is called.
     *
     * @param id        A number that can be used to uniquely identify the probe in this given JVM.  It can be based
     *                  on a timestamp or a hash of the classpath.
     * @param info      The name of the probe.
     * @param timestamp Timestamp that is used to know when the IDs changed.
     */
    public void setProbeInfo(String id, String info, long timestamp);

    /**
     * Get the unique id of the current probe. This is a number that can uniquely identify the probe in this given JVM,
     * it's based on a hash of the classpath.
     *
     * @return The unique id of the current probe.
     */
    public String getProbeInfo();

    /**
     * Provides the proxy port number used by this process.
     */
    public void setPortNumber(int portNumber);

    /**
     * Get the new <code>ClassMapUpdates</code> for this probe.
     *
     * @param lastRefreshProbeTime Time of the last refresh, for which to get the changes.
     * @param numberOfBytes Maximum number of bytes.
     * @return ClassMapUpdates object containing the changes to the class map.
     */
    public ClassMapUpdates getClassMapUpdates(long lastRefreshProbeTime, int numberOfBytes, String startAfterClassName);

    /**
     * Determines whether this instrumentation module is instrumenting LWMD results classes.  If it is then it is the instrumentation module's responsibility
     * to hide those classes that are generated.
     *
     * @return True if LWMD class instrumentation, false otherwise.
     */
    public boolean willInstrumentLWMD();
}
