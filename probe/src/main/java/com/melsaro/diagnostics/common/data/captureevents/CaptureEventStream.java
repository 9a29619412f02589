package com.melsaro.diagnostics.common.data.captureevents;

import java.io.DataInput;
import java.io.IOException;

/**
 * The catalogue of capture event types and the reader of raw events.
 * Every event starts with a type byte and an int location id; a threaded
 * event follows with int thread id, int depth, long timestamp (micros)
 * and long thread CPU time.
 */
public abstract class CaptureEventStream {

    private static final String[] NAMES = new String[27];

    static {
        NAMES[1] = "MethodStart";
        NAMES[2] = "MethodEnd";
        NAMES[4] = "TxnFragmentStart";
        NAMES[6] = "Deallocation";
        NAMES[8] = "MonitorAcquired";
        NAMES[9] = "MonitorReleasing";
        NAMES[12] = "HttpJavaMapping";
        NAMES[16] = "TxnFragmentEnd";
        NAMES[17] = "BeginSmokeTest";
        NAMES[18] = "JVMHeap";
        NAMES[19] = "LWMDSample";
        NAMES[20] = "LWMDEndSamples";
        NAMES[21] = "CachedSQL";
        NAMES[22] = "RemoteStart";
        NAMES[23] = "RemoteEnd";
        NAMES[24] = "RemoteServerStart";
        NAMES[25] = "RemoteServerEnd";
        NAMES[26] = "ApplicationDiscovery";
    }

    public static String getEventName(byte type) {
        if (type >= 0 && type < NAMES.length && NAMES[type] != null) {
            return NAMES[type];
        }
        return "Unknown(" + type + ")";
    }

    /** whether the event carries the threaded header after its location id */
    public static boolean isThreadedEvent(byte type) {
        switch (type) {
            case 1: case 2: case 4: case 8: case 9: case 12: case 16:
            case 22: case 23: case 24: case 25: case 26:
                return true;
            default:
                return false;
        }
    }

    /**
     * Reads one event; version 13 and later carry the thread CPU time in the threaded header.
     */
    public abstract ICaptureEvent readEvent(DataInput in, int version) throws IOException;
}
