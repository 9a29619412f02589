/*
 * Writes a type-6 record when a tracked object is reported deallocated, carrying its location, the
 * current microsecond time, its id and its class name.
 */
package com.melsaro.opal.capture.event;

import com.melsaro.diagnostics.common.data.captureevents.Streamable;
import com.melsaro.opal.capture.inst.LocationData;
import com.melsaro.opal.capture.util.DataBuffer;
import com.melsaro.opal.capture.util.ThLocalContext;

import java.io.IOException;

public class DeallocationEvent extends CaptureEvent {
    /**
     * Fixed fields take 1+4+8+4 = 17 bytes, leaving 4 of the 21 reserved for the short class-name
     * string.
     */
    public static final int EVENT_LENGTH = 21;
    
    public static void objectDeallocated(final ThLocalContext context, final int id, final String className, final LocationData location) throws IOException {
        context.timestamp();
        final DataBuffer buffer = context.getBuffer(DeallocationEvent.EVENT_LENGTH);
        if (buffer == null) {
            return;
        }
        buffer.writeByte(6);
        buffer.writeInt(location.id);
        buffer.writeLong(context.timestamp.getTimeInMicroseconds());
        buffer.writeInt(id);
        Streamable.Format.writeShortString(buffer, className);
        context.returnBuffer((byte)6, location);
    }
}
