/*
 * Emits a type-12 record tying an HTTP identifier to the Java location that handled it, with the
 * threaded header written at depth 0.
 */
package com.melsaro.opal.capture.event;

import com.melsaro.diagnostics.common.io.FixedByteArrayDataOutputStream;
import com.melsaro.opal.capture.inst.LocationData;
import com.melsaro.opal.capture.util.DataBuffer;
import com.melsaro.opal.capture.util.ThLocalContext;

import java.io.IOException;

public class HttpJavaMappingEvent extends ThreadedEvent {
    public static final int MIN_LENGTH = 29;
    
    public static void write(final ThLocalContext context, final LocationData location, final String httpId) throws IOException {
        // Space is the fixed 29 bytes plus the worst-case modified-UTF size of httpId, so an id of
        // any length gets one buffer big enough.
        final int variable = FixedByteArrayDataOutputStream.getMaxUTFLength(httpId);
        final DataBuffer buffer = context.getBuffer(HttpJavaMappingEvent.MIN_LENGTH + variable);
        if (buffer == null) {
            return;
        }
        buffer.writeByte(12);
        buffer.writeInt(location.id);
        // The clock is refreshed before the threaded header is written, the same order
        // MediatorStartEvent follows.
        context.timestamp();
        ThreadedEvent.writeThreaded(buffer, context, 0);
        buffer.writeUTF(httpId);
        context.returnBuffer((byte)12, location);
    }
}
