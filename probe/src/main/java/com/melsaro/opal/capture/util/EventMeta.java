/*
 * Reusable per-event record layered on BlockMeta. It carries the event type, instance, source
 * location, thread id, five integer tokens, an optional argument, a thrown object, and the owning
 * transaction id and mediator index. clear(eventType) resets it so it can be reused for the next
 * event.
 */
package com.melsaro.opal.capture.util;

import com.melsaro.diagnostics.common.data.captureevents.ITransactionEvent;
import com.melsaro.opal.capture.inst.LocationData;

public class EventMeta extends BlockMeta implements ITransactionEvent.Indexable {
    protected static final int EVENT_DATA_SIZE = 60;

    /**
     * Whether this transaction event has been cancelled.
     */
    public boolean cancelled;

    public byte type = 0; // the event type

    public int instance = -1;

    public LocationData location;
    public int threadId = -1;
    public int token1 = -1;
    public int token2 = -1;
    public int token3 = -1;
    public int token4 = -1;
    public int token5 = -1;
    public MethodArgument eventArgument;
    public long transactionId;
    public Object thrown;
    public short mediatorIndex;

    public short getMediatorIndex() {
        return mediatorIndex;
    }

    /**
     * Always throws UnsupportedOperationException, so mediatorIndex can only be changed by
     * assigning the public field directly.
     */
    public void setMediatorIndex(short mediatorIndex) {
        throw new UnsupportedOperationException();
    }

    public long getTransactionId() {
        return transactionId;
    }

    public void assertClear() {
    }

    /**
     * Resets the base block, sets each per-event field to its unset value (-1, null or false) and
     * stores the new type. transactionId and mediatorIndex keep their previous values.
     */
    public void clear(int eventType) {
        super.clear(eventType);
        cancelled = false;
        instance = -1;
        location = null;
        eventArgument = null;
        thrown = null;
        type = (byte) eventType;
        threadId = -1;
        token5 = -1;
        token4 = -1;
        token3 = -1;
        token2 = -1;
        token1 = -1;
    }

    @Override
    public String toString() {
        return super.toString() +
                " type: " + type +
                " instance: " + instance +
                " token1=" + token1 +
                " token2=" + token2 +
                " loc=" + location +
                " arg=" + eventArgument;
    }
}
