/*
 * A sink that accepts every location and event for capture and dispatch on all threads, with no
 * cap on transaction events, yet writeEvent discards each event; its only output is the flush-pass
 * line printed to standard output and exception stack traces.
 */
package com.melsaro.opal.capture.dispatcher;

import com.melsaro.opal.capture.api.ICaptureModule;
import com.melsaro.opal.capture.inst.LocationData;
import com.melsaro.opal.capture.util.DataBuffer;
import com.melsaro.opal.capture.util.EventMeta;

import java.io.IOException;

class TestSink implements ISink {

    private Dispatcher dispatcher;

    public void close(long serverTime) {
    }

    public boolean isClosed() {
        return false;
    }

    public void flush() {
        System.out.flush();
    }

    public void beginFlushPass(int flushCount) {
        // The pass number comes from the caller, so each pass prints one line.
        System.out.println("Beginning flush pass : " + flushCount);
    }

    public void writeEvent(DataBuffer buffer, EventMeta event) throws IOException {
    }

    public void handleException(String message, Throwable throwable) {
        // Only the stack trace is printed; the message argument is dropped.
        throwable.printStackTrace();
    }

    public boolean captureAllThreads() {
        return true;
    }

    /**
     * Integer.MAX_VALUE places no limit on events per transaction for any location.
     */
    public int getTransactionEvents(LocationData location) {
        return Integer.MAX_VALUE;
    }

    public int getDetail() {
        return -1;
    }

    public boolean shouldCapture(LocationData location) {
        return true;
    }

    public boolean shouldDispatch(EventMeta event) {
        return true;
    }

    public boolean shouldCaptureByDefault(LocationData location) {
        return false;
    }

    public void acquireCachedEntries(ICaptureModule module) {
    }

    public TestSink(Dispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }
}
