/*
 * Receives callbacks from instrumented synchronized code for monitor entry, acquisition, release
 * and Object.wait, and turns them into lock events using the calling thread's ThLocalContext.
 * Acquisition pushes a stack frame whose data is the monitor and release pops it, which keeps the
 * per-thread frame stack balanced even when nothing is recorded. The full.synchronization.capture
 * setting (default true) makes every location eligible and records events even on threads that are
 * not enabled. Failures inside a hook are logged and swallowed so the monitored code continues,
 * except ThreadDeath, which is rethrown.
 */
package com.melsaro.opal.capture;

import com.melsaro.diagnostics.common.loader.IModule;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.opal.capture.api.IUTListener;
import com.melsaro.opal.capture.event.MonitorAcquiredEvent;
import com.melsaro.opal.capture.event.MonitorReleasingEvent;
import com.melsaro.opal.capture.event.StackFrame;
import com.melsaro.opal.capture.inst.LocationData;
import com.melsaro.opal.capture.monitoring.Metrics;
import com.melsaro.opal.capture.proxy.IMonitorCapture;
import com.melsaro.opal.capture.proxy.Location;
import com.melsaro.opal.capture.util.ProbeThreadContext;
import com.melsaro.opal.capture.util.ThLocalContext;

import java.io.IOException;

/**
 * Monitor capture agent.
 */
public class MonitorCaptureAgent extends AbstractCaptureAgent implements IMonitorCapture
{
    /**
     * Read in postInitialize; when true, shouldCapture returns location data for every location
     * instead of applying the base class filter.
     */
    private boolean fullCapture;

    ////////////////////////////////////////////////
    // AbstractCaptureAgent Implementation
    ////////////////////////////////////////////////

    @Override
    public void postInitialize(IModule module)
    {
        super.postInitialize(module);

        PropertiesUtil properties = module.getModuleProperties();

        fullCapture = properties.getProperty("full.synchronization.capture", true);
    }

    public LocationData shouldCapture(Location loc)
    {
        if (fullCapture)
            return super.getLocationData(loc);
        else
            return super.shouldCapture(loc);
    }

    ////////////////////////////////////////////////
    // IMonitorCapture Implementation
    ////////////////////////////////////////////////

    /**
     * Notification that the monitor is being entered, before waiting on the lock.
     */
    public void monitorEntered(Object monitor, Location loc) {
        try {
            if (UT_EVENTS && UT_EVENT_LISTENER != null)
            {
                UT_EVENT_LISTENER.event(IUTListener.MONITOR_ENTERED);
            }

            // A null result means this location is not captured, so the enter is not recorded.
            LocationData location = shouldCapture(loc);
            if (location == null) {
                return;
            }

            ThLocalContext context = ProbeThreadContext.getContext();

            if (!context.threadEnabled && !fullCapture) {
                return;
            }

            // The context timestamp is refreshed first, so initializeEnter receives the current
            // time in microseconds.
            context.timestamp();
            context.locksInfo.initializeEnter(location, monitor, context.timestamp.getTimeInMicroseconds());
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable t) {
            LoggerManager.log("com.melsaro.opal.capture", Logger.SEVERE, "Error capturing monitor", t);
        }
    }

    /**
     * Notification that the monitor is acquired.
     */
    public void monitorAcquired(Object monitor, Location loc) {
        try {
            if (UT_EVENTS && UT_EVENT_LISTENER != null)
            {
                UT_EVENT_LISTENER.event(IUTListener.MONITOR_ACQUIRED);
            }

        	LocationData location = shouldCapture(loc);
            ThLocalContext context = ProbeThreadContext.getContext();
            // The frame is pushed before the null and enabled checks so that monitorReleasing,
            // which always pops, finds a matching frame.
            StackFrame frame = threadContextAgent.pushFrame(context,
                    location, MonitorAcquiredEvent.getType());
            frame.frameData = monitor;

            if ((!context.threadEnabled && !fullCapture) || location == null) {
                if (Metrics.MONITORING) {
                    context.incrementIgnoredEventCount(1);
                }
                return;
            }

            if (location.captureActive) {
                MonitorAcquiredEvent.monitorAcquired(frame, monitor, location);
            }

            context.locksInfo.resetEnter();
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable t) {
            LoggerManager.log("com.melsaro.opal.capture", Logger.SEVERE, "Error capturing monitor", t);
        }
    }

    /**
     * Notification that the monitor is about to be released.
     */
    public void monitorReleasing(Object monitor, Location loc) {
        try {
            if (UT_EVENTS && UT_EVENT_LISTENER != null)
            {
                UT_EVENT_LISTENER.event(IUTListener.MONITOR_RELEASING);
            }

            ThLocalContext context = ProbeThreadContext.getContext();
            boolean threadEnabled = context.threadEnabled;
            // The acquire frame is read before popping so it can be passed to the releasing event.
            // The pop happens even on a disabled thread, keeping the stack in step with
            // monitorAcquired.
            StackFrame acquire = context.currentFrame;
            threadContextAgent.popFrame(context, MonitorAcquiredEvent.getType());

            if (!threadEnabled && !fullCapture) {
                return;
            }

            LocationData location = shouldCapture(loc);
            if (location == null) {
                return;
            }

        	if (location.captureActive) {
        		MonitorReleasingEvent.releasing(acquire, monitor, location);
        	}

        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable t) {
            LoggerManager.log("com.melsaro.opal.capture", Logger.SEVERE, "Error capturing monitor", t);
        }
    }

    public void monitorWait(Object monitor, long timeout, int nanos, Location loc)
        throws InterruptedException
    {
        if (UT_EVENTS && UT_EVENT_LISTENER != null)
        {
            UT_EVENT_LISTENER.event(IUTListener.MONITOR_WAIT);
        }

        ThLocalContext context = ProbeThreadContext.getContext();
        boolean threadEnabled = context.threadEnabled;
        // The location is used as given, without shouldCapture, so loc must be a non-null
        // LocationData.
        LocationData location = (LocationData)loc;
        // Finds the frame of the earlier acquire of this monitor; both wait events refer to it.
        StackFrame frame = context.locksInfo.findAcquireForWait(monitor);

        // Record the release of the monitor for the wait, then its
        // reacquisition once the wait is over.
        long timeWaitStarted = 0;
        // The release is recorded only when captureActive is set. Otherwise, including when only
        // fullCapture allowed entry, timeWaitStarted stays 0.
        if ((location.captureActive || fullCapture) && threadEnabled) {
            try {
                if (location.captureActive) {
                    MonitorReleasingEvent.releasingForWait(frame, monitor, location);
                    timeWaitStarted = context.timestamp.getTimeInMicroseconds();
                }
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable t) {
                LoggerManager.log("com.melsaro.opal.capture", Logger.SEVERE, "Error capturing monitor", t);
            }
        }
        // Each catch sets the result before rethrowing, so the finally block reports how the wait
        // ended while the original exception still reaches the caller.
        int result = MonitorAcquiredEvent.WAIT_OK;
        try {
            monitor.wait(timeout, nanos);
        } catch (InterruptedException e) {
            result = MonitorAcquiredEvent.WAIT_INTERRUPTED;
            throw e;
        } catch (RuntimeException e) {
            result = MonitorAcquiredEvent.WAIT_ERROR;
            throw e;
        } finally {
            try {
                // threadEnabled is read again here rather than using the value saved before the
                // wait.
                if ((location.captureActive || fullCapture) && context.threadEnabled) {
                    MonitorAcquiredEvent.monitorAcquiredFromWait(frame,
                            monitor, result, location, timeWaitStarted);
                }
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable t) {
                LoggerManager.log("com.melsaro.opal.capture", Logger.SEVERE, "Error capturing monitor", t);
            }
        }
    }

    /**
     * Flushes the acquired-lock records of every thread context, not just the one passed in.
     */
    public void flushPendingData(ThLocalContext context)
        throws IOException
    {
        ThLocalContext[] contextList = ProbeThreadContext.getContextList();
        for (int i = 0; i < contextList.length; i++)
        {
            contextList[i].locksInfo.flushAcquiredLocks();
        }
    }
}
