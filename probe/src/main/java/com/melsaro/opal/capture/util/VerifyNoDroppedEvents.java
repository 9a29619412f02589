/*
 * Checks that each thread's dispatched event instances climb by exactly one, and tolerates a gap
 * only for numbers announced earlier as trimmed. notifyPlannedTrim adds numbers to a per-thread
 * set obtained from getPerThreadTrimSet. onEventDispatch compares each event with the last
 * instance seen for its thread and consumes those entries, so a trim notice must arrive before the
 * event that follows the gap.
 */
package com.melsaro.opal.capture.util;

import cern.colt.map.OpenIntIntHashMap;
import cern.colt.map.OpenIntObjectHashMap;
import cern.colt.map.OpenLongObjectHashMap;

import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.opal.capture.Debug;

/**
 * A debug-only class which ensures that all events that are written eventually get flushed.
 *
 */
public class VerifyNoDroppedEvents {

    public static final boolean SHOULD_VERIFY_EVENT_ORDER = false;

    private static class ThreadInfo {
        OpenIntIntHashMap trimmedEvents = new OpenIntIntHashMap();
    };

    private static OpenIntObjectHashMap threadInfos = null;

    private static OpenIntIntHashMap latestEventInThread = null;

    private static final OpenLongObjectHashMap outstandingEvents = new OpenLongObjectHashMap(10000);


    public static void notifyPlannedTrim(int threadId, int eventId) {
        ThreadInfo perThread = getPerThreadTrimSet(threadId);
        synchronized(perThread) {
            perThread.trimmedEvents.put(eventId, 1);
        }
    }

    private static long combine32(int thread, int id) {
        return (((long)thread) << 32) + id;
    }

    private static long getThreadedEventId(int threadId, int eventId) {
        return combine32(threadId, eventId);
    }

    /**
     * The class lock ensures there is one ThreadInfo per thread, so recorded trims are never split
     * across two objects.
     */
    private static synchronized ThreadInfo getPerThreadTrimSet(int threadId) {
        ThreadInfo perThread = null;
        if(threadInfos==null) {
            threadInfos = new OpenIntObjectHashMap();
        }
        perThread = (ThreadInfo)threadInfos.get(threadId);
        if(perThread==null) {
            perThread = new ThreadInfo();
            threadInfos.put(threadId, perThread);
        }
        return perThread;
    }


    public static void onEventDispatch(EventMeta eventMeta) {
        if(latestEventInThread==null) {
            latestEventInThread = new OpenIntIntHashMap(50);
        }
        // Instance 0 is rejected because the map below returns 0 for a thread not seen yet, which
        // makes 1 the first expected instance.
        if(eventMeta.instance==0) {
            LoggerManager.severe(VerifyNoDroppedEvents.class, "event.instance==0 in thread "+eventMeta.threadId+"!");
            return;
        }


        int latestInstance = latestEventInThread.get(eventMeta.threadId);

        // Example: last seen 4, incoming 7 checks 5 and 6 and removes them from the trim set,
        // logging once if either is missing. An incoming instance at or below the last one runs no
        // iterations and logs nothing.
        if(latestInstance+1 != eventMeta.instance) {
            //Try to see if it's been unwritten

            String msg = "Event "+(latestInstance+1)+" to "+(eventMeta.instance-1)+"in thread "+eventMeta.threadId+" gapped --- ";
            String detail = null;
            ThreadInfo perThread = getPerThreadTrimSet(eventMeta.threadId);

            for(int i=latestInstance + 1; i < eventMeta.instance; ++i) {
                synchronized(perThread) {
                    if(perThread.trimmedEvents.containsKey(i)) {
                        perThread.trimmedEvents.removeKey(i);
                    } else {
                        detail = "never written or already dispatched?!";
                    }
                }
            }
            if(detail!=null) {
                LoggerManager.severe("!!!", msg+detail);
                if(Debug.ANY_DEBUG && Debug.enabled(Debug.LOG_BUFFER_DETAIL)) {
                    Debug.LOG.println("!!!"+msg+detail);
                }
            }
        }
        // Updated even after a logged gap, so the next check starts from this event.
        latestEventInThread.put(eventMeta.threadId, eventMeta.instance);
    }

}
