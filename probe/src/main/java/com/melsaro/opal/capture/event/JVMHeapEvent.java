/*
 * Samples the JVM heap into a 29-byte type-18 record with no location: 1+4+8+8+8 bytes for type,
 * -1, the given timestamp, used memory and total memory.
 */
package com.melsaro.opal.capture.event;

import com.melsaro.opal.capture.util.DataBuffer;
import com.melsaro.opal.capture.util.ThLocalContext;

import java.io.IOException;

public class JVMHeapEvent extends CaptureEvent {
    public static final int MEDIATOR_LENGTH = 29;
    
    public static void sampleHeap(final ThLocalContext context, final long timestamp) throws IOException {
        final DataBuffer buffer = context.getBuffer(JVMHeapEvent.MEDIATOR_LENGTH);
        if (buffer == null) {
            return;
        }
        final Runtime run = Runtime.getRuntime();
        buffer.writeByte(18); 
        buffer.writeInt(-1);
        buffer.writeLong(timestamp);
        // Used memory is total minus free; totalMemory is read twice, so the two values may come
        // from different moments.
        buffer.writeLong(run.totalMemory() - run.freeMemory());
        buffer.writeLong(run.totalMemory());
        context.returnBuffer((byte)18, null);
    }
}
