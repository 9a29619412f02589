/*
 * Reports deallocation of tracked objects through phantom references. trackReference registers an
 * object only when the static map has no entry for it, capturing its id, class name and location
 * up front. A daemon FreedProcessor starts when the class initializes and waits for the probe to
 * initialize. It then takes each enqueued reference, writes a deallocation event from the saved
 * fields, clears the reference and drops it from the map.
 */
package com.melsaro.opal.capture.util;

import com.melsaro.diagnostics.common.io.LimitExceededException;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.opal.capture.JavaProbe;
import com.melsaro.opal.capture.api.ILoggerDefines;
import com.melsaro.opal.capture.dispatcher.link.OptiBenchFileSink;
import com.melsaro.opal.capture.event.DeallocationEvent;
import com.melsaro.opal.capture.inst.LocationData;

import java.io.IOException;
import java.lang.ref.PhantomReference;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;

/**
 * PhantomVariable
 */
public class PhantomVariable extends PhantomReference implements ILoggerDefines, RefHashMap.IObjectRef {
    private static ReferenceQueue referenceQueue = new ReferenceQueue();
    static private RefHashMap references = new RefHashMap();

    private int objectId;
    private String objectClassName;
    private LocationData location;

    public static void trackReference(ThLocalContext context, Object object, LocationData location) {
        synchronized (references) {
            PhantomVariable wv = (PhantomVariable) references.get(object);
            if (wv == null) {
                wv = new PhantomVariable(context, object, location);
                // The map keeps the reference object strongly reachable, because a phantom
                // reference that is itself collected is never enqueued.
                references.put(wv, wv);
            }
        }
    }


    public String toString() {
        return "PhantomVariable:" + objectId;
    }

    public int hashCode() {
        return objectId;
    }

    /**
     * Equality with a non-PhantomVariable compares objectId to that object's identity hash. A
     * lookup by the raw object therefore matches when its identity hash equals objectId.
     */
    public boolean equals(Object obj) {
        if (obj instanceof PhantomVariable)
            return hashCode() == obj.hashCode();
        else
            return hashCode() == System.identityHashCode(obj);
    }

    private static class FreedProcessor extends Thread {
        private ThLocalContext context;
        private static boolean identityLoggedOnce = false;

        public void run() {
            try {
                JavaProbe.waitUntilInitialized();
                context = ProbeThreadContext.getContext();
                while (true) {
                    synchronized (referenceQueue) {
                        Reference ref = referenceQueue.remove();
                        if (ref != null && ref instanceof PhantomVariable) {
                            PhantomVariable pv = (PhantomVariable) ref;
                            try {
                                try {
                                    // On LimitExceededException, bufferFullException is called and
                                    // the write is tried once more.
                                    DeallocationEvent.objectDeallocated(context, pv.objectId, pv.objectClassName, pv.location);
                                } catch (LimitExceededException e) {
                                    context.bufferFullException();
                                    // retry the write once after handling the full buffer
                                    DeallocationEvent.objectDeallocated(context, pv.objectId, pv.objectClassName, pv.location);
                                }
                            } catch (IOException ioe) {
                                LoggerManager.log("com.melsaro.opal.capture", Logger.SEVERE, "Unable to write deallocation", ioe);
                            } finally {
                                // just to be sure delete the reference here
                                pv.clear();
                                // must also remove the reference
                                synchronized (references) {
                                    // If remove returns anything other than pv, the map held a
                                    // different entry. This is logged only on the first
                                    // occurrence.
                                    if (references.remove(pv) != pv && !identityLoggedOnce) {
                                        identityLoggedOnce = true;
                                        LoggerManager.log("PhantomVariable", Logger.SEVERE, "Object identity mismatch");
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (InterruptedException e) {
                // An interruption ends the loop, so no later deallocations are reported.
                LoggerManager.log("com.melsaro.opal.capture", Logger.SEVERE, "Error processing reference queue", e);
            }
        }

        {
            // Marked daemon so this endless loop does not keep the JVM alive.
            setDaemon(true);
        }
    }

    static {
        new FreedProcessor().start();
    }


    public PhantomVariable(ThLocalContext context, Object referent, LocationData location) {
        super(referent, referenceQueue);

        // The id and class name are captured now, because a phantom reference's get() always
        // returns null and the referent cannot be read later.
        objectId = OptiBenchFileSink.objectId(referent);
        objectClassName = referent.getClass().getName();
        this.location = location;
    }
}
