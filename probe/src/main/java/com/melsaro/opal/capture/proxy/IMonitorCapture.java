package com.melsaro.opal.capture.proxy;

/**
 * Interface that provides all the diagnostics data collection for monitors (synchronized sections).
 *
 */
public interface IMonitorCapture
{
    /*
     * Gets called from synchronized methods and synchronized blocks
     *
     * @param source The monitor's resource
     * @param location a location object indicating source code context and which
     * construct is causing this monitor wrapper to be woven in
     * {@link com.melsaro.opal.capture.proxy.Location}
     */
    public void monitorEntered(Object source, Location location);

    /*
     * Gets called from synchronized methods and synchronized blocks just before the monitor
     * is released
     *
     * @param source The monitor's resource
     * @param location a location object indicating source code context and which
     * construct is causing this monitor wrapper to be woven in
     * {@link com.melsaro.opal.capture.proxy.Location}
     */
    public void monitorReleasing(Object source, Location location);

    /*
     * Gets called from synchronized methods and synchronized blocks just after the monitor
     * acquires its lock. So to calculate the monitor contention time you need to take
     * acquireTime - entryTime
     *
     * @param source The monitor's resource
     * @param location a location object indicating source code context and which
     * construct is causing this monitor wrapper to be woven in
     * {@link com.melsaro.opal.capture.proxy.Location}
     */
    public void monitorAcquired(Object source, Location location);

    /*
     * Gets called from synchronized methods and synchronized blocks just before (but
     * AFTER the exit event has been called).  To calculate the monitor wait time the code
     * needs to take releaseAcquireTime-enterReleaseTime
     *
     * @param source The monitor's resource
     * @param nanos the nanoseconds part of the wait timeout, as passed to
     * Object.wait(long, int)
     * @param location a location object indicating source code context and which
     * construct is causing this monitor wrapper to be woven in
     * {@link com.melsaro.opal.capture.proxy.Location}
     */
    public void monitorWait(Object source, long waitTime, int nanos, Location location) throws InterruptedException;
}
