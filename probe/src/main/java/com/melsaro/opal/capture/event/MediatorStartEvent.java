/*
 * Writes the body of a start-of-invocation record and links the frame to it. beforeInvocation
 * fills 44 bytes, leaving the first of the 45 for the type byte, and stores the frame's start time
 * in milliseconds. postEvent keeps the resulting EventMeta and its instance on the frame, where
 * MethodEndEvent later reads them for linking and latency trimming.
 */
package com.melsaro.opal.capture.event;

import com.melsaro.diagnostics.common.io.FixedByteArrayDataOutputStream;
import com.melsaro.opal.capture.util.DataBuffer;
import com.melsaro.opal.capture.util.EventMeta;
import com.melsaro.opal.capture.util.ThLocalContext;

import java.io.IOException;

public class MediatorStartEvent extends ThreadedEvent {
    public static final int MEDIATOR_LENGTH = 45;
    /**
     * The trailing -1 int fills the last 4 of the 45 bytes, so it starts at offset 41.
     */
    public static final int ARG_TOKEN_OFFSET = 41;
    
    public static byte getType() {
        return 1;
    }
    
    protected static int getSpaceRequired() {
        return MediatorStartEvent.MEDIATOR_LENGTH;
    }
    
    protected static void beforeInvocation(final DataBuffer buffer, final StackFrame frame) throws IOException {
        final ThLocalContext context = frame.context;
        final FixedByteArrayDataOutputStream fbados = buffer.prepareForBulkWrite(MediatorStartEvent.MEDIATOR_LENGTH - 1);
        fbados.writeInt(frame.location.id);
        context.timestamp();
        ThreadedEvent.writeThreaded(fbados, frame.context, frame.depth);
        // Start time in milliseconds; MethodEndEvent compares it with latencyTrimMillis to decide
        // whether to drop the call.
        frame.msTimestamp = context.timestamp.getMilliseconds();
        fbados.writeLong(context.txnId);
        fbados.writeInt(context.nextEventMetaInstance);
        fbados.writeInt(-1);
    }
    
    protected static void postEvent(final StackFrame frame, final EventMeta eventMeta) {
        frame.startEventInstance = eventMeta.instance;
        frame.startEventMeta = eventMeta;
    }
}
