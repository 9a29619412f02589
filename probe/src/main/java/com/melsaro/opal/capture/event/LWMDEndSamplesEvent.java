/*
 * Writes a 17-byte type-20 record closing a batch of samples: type, -1 in the location slot, the
 * caller's timestamp and the sample count (1+4+8+4 bytes).
 */
package com.melsaro.opal.capture.event;

import com.melsaro.opal.capture.util.DataBuffer;
import com.melsaro.opal.capture.util.ThLocalContext;

import java.io.IOException;

public class LWMDEndSamplesEvent extends CaptureEvent {
    public static final int MEDIATOR_LENGTH = 17;
    
    public static void endSamples(final ThLocalContext context, final long timestamp, final int sampleCount) throws IOException {
        final DataBuffer buffer = context.getBuffer(LWMDEndSamplesEvent.MEDIATOR_LENGTH);
        if (buffer == null) {
            return;
        }
        buffer.writeByte(20); 
        buffer.writeInt(-1);
        buffer.writeLong(timestamp);
        buffer.writeInt(sampleCount);
        context.returnBuffer((byte)20, null);
    }
}
