/*
 * Writes one type-19 sample record for a tracked object at a location: its id, allocation time,
 * two class tokens, size, growth, a top-N growth byte and last size-increase time. The two class
 * tokens are copied onto the returned EventMeta after the buffer is handed back.
 */
package com.melsaro.opal.capture.event;

import com.melsaro.opal.capture.inst.LocationData;
import com.melsaro.opal.capture.util.DataBuffer;
import com.melsaro.opal.capture.util.EventMeta;
import com.melsaro.opal.capture.util.ThLocalContext;

import java.io.IOException;

public class LWMDSampleEvent extends CaptureEvent {
    /**
     * 1+4+8+4+8+4+4+4+4+1+8 = 50, the exact sum of the fields sample writes.
     */
    public static final int MEDIATOR_LENGTH = 50;
    
    public static void sample(final ThLocalContext context, final LocationData location, final long timestamp, final int objectId, final long allocationTime, final long lastSizeIncreaseTime, final int collectionClassToken, final int heldClassToken, final int size, final int growth, final byte topNGrowth) throws IOException {
        final DataBuffer buffer = context.getBuffer(LWMDSampleEvent.MEDIATOR_LENGTH);
        if (buffer == null) {
            return;
        }
        buffer.writeByte(19); 
        buffer.writeInt(location.id);
        buffer.writeLong(timestamp);
        buffer.writeInt(objectId);
        buffer.writeLong(allocationTime);
        buffer.writeInt(collectionClassToken);
        buffer.writeInt(heldClassToken);
        buffer.writeInt(size);
        buffer.writeInt(growth);
        buffer.writeByte(topNGrowth);
        // lastSizeIncreaseTime is written last, after topNGrowth, although it comes earlier in the
        // parameter list; the byte order must follow these writes, not the signature.
        buffer.writeLong(lastSizeIncreaseTime);
        final EventMeta eventMeta = context.returnBuffer((byte)19, location);
        eventMeta.token1 = collectionClassToken;
        eventMeta.token2 = heldClassToken;
    }
}
