/*
 * Emits a 13-byte record (type 17) marking the start of a smoke test: -1 where other events put a
 * location id, the test id's symbol token and the thread id.
 */
package com.melsaro.opal.capture.event;

import com.melsaro.opal.capture.util.DataBuffer;
import com.melsaro.opal.capture.util.EventMeta;
import com.melsaro.opal.capture.util.ThLocalContext;

import java.io.IOException;

public class BeginSmokeTestEvent extends CaptureEvent {
      /**
       * 1 type byte plus three 4-byte ints, exactly what beginSmokeTest writes.
       */
      public static final int MED_LENGTH = 1 + 4 + 4 + 4;
    
      public static void beginSmokeTest(final ThLocalContext context, final String testId) throws IOException {
        final DataBuffer buffer = context.getBuffer(BeginSmokeTestEvent.MED_LENGTH);
        if (buffer == null) {
            return;
        }
        buffer.writeByte(17); 
        buffer.writeInt(-1);
        final int testIdToken = context.getSymbolTable().getToken(testId);
        buffer.writeInt(testIdToken);
        buffer.writeInt(context.threadId);
        final EventMeta eventMeta = context.returnBuffer((byte)17, null);
        eventMeta.token1 = testIdToken;
      }
}
