/*
 * Builds the common 42-byte header of end-of-invocation records and provides the steps around it.
 * afterInvocation reserves the header plus the caller's extra space, writes the header in one bulk
 * write and returns the buffer so the caller can append its own fields. postEvent then hands the
 * buffer back and attaches the throwable to its EventMeta. getFlags packs an exception bit and a
 * web-service bit into the header's last byte.
 */
package com.melsaro.opal.capture.event;

import com.melsaro.diagnostics.common.io.FixedByteArrayDataOutputStream;
import com.melsaro.opal.capture.inst.Detail;
import com.melsaro.opal.capture.inst.LocationData;
import com.melsaro.opal.capture.util.DataBuffer;
import com.melsaro.opal.capture.util.EventMeta;
import com.melsaro.opal.capture.util.ThLocalContext;

import java.io.IOException;

public class MediatorEndEvent extends ThreadedEvent {
    public static final int MEDIATOR_LENGTH = 42;
    
    protected static DataBuffer afterInvocation(final StackFrame frame, final Throwable t, final int extraSpace, final byte eventType) throws IOException {
        final ThLocalContext context = frame.context;
        final byte flags = getFlags(t, frame.location);
        final int spaceRequired = MediatorEndEvent.MEDIATOR_LENGTH + extraSpace;
        final DataBuffer buffer = context.getBuffer(spaceRequired);
        // A null result tells callers that no record was started, so they must not append fields
        // or call postEvent.
        if (buffer == null) {
            return null;
        }
        final FixedByteArrayDataOutputStream fbados = buffer.prepareForBulkWrite(MediatorEndEvent.MEDIATOR_LENGTH);
        fbados.writeByte(eventType);
        fbados.writeInt(frame.location.id);
        ThreadedEvent.writeThreaded(fbados, context, frame.depth);
        fbados.writeLong(context.txnId);
        // Links this end record to the start record whose instance MediatorStartEvent.postEvent
        // saved on the frame.
        fbados.writeInt(frame.startEventInstance);
        fbados.writeByte(flags);
        return buffer;
    }
    
    protected static EventMeta postEvent(final ThLocalContext context, final byte eventType, final StackFrame frame, final Throwable t) throws IOException {
        final EventMeta eventMeta = context.returnBuffer(eventType, frame.location);
        eventMeta.thrown = t;
        return eventMeta;
    }
    
    /**
     * Example: an exception at a location with WS_OPERTAION enabled gives 0x1 | 16 = 17; no
     * exception and no web service gives 0.
     */
    protected static byte getFlags(final Throwable t, final LocationData lData) {
        byte flags = 0;
        if (t != null) {
            flags |= 0x1;
        }
        final boolean isWebService = lData.detail.isEnabled(Detail.WS_OPERTAION);
        if (isWebService) {
            flags |= 16;
        }
        return flags;
    }
}
