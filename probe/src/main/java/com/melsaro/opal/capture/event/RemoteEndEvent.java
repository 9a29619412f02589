package com.melsaro.opal.capture.event;

import com.melsaro.diagnostics.common.io.FixedByteArrayDataOutputStream;
import com.melsaro.opal.capture.util.DataBuffer;
import com.melsaro.opal.capture.util.ThLocalContext;

import java.io.IOException;

public class RemoteEndEvent extends MediatorEndEvent {
  /** The Constant EVENT_LENGTH. */
  private static final int EVENT_LENGTH = 29;

  /**
   * Method that is invoked just after Class method invocation.
   *
   * @param frame The StackFrame to use for storing start event's context
   *
   * @throws java.io.IOException the io exception
   */
  public static void afterInvocation(StackFrame frame) throws IOException {
    frame.context.timestamp();

    byte eventType = 23;

    final DataBuffer buffer = afterInvocation(frame, null, 0, eventType);

    if (buffer == null) {
      return;
    }

    postEvent(frame.context, eventType, frame, null);
  }

  /**
   * Afters a server invocation occurs.
   *
   * @param frame the stack frame associated with this invocation
   *
   * @throws java.io.IOException if there's a problem writing the event
   */
  public static void afterServerInvocation(StackFrame frame) throws IOException {
    final ThLocalContext context = frame.context;
    final DataBuffer buffer = context.getBuffer(EVENT_LENGTH);

    if (buffer == null) {
      return;
    }

    final FixedByteArrayDataOutputStream fbados = buffer.prepareForBulkWrite(EVENT_LENGTH);

    fbados.writeByte(25);
    fbados.writeInt(frame.location.id);
    context.timestamp();
    ThreadedEvent.writeThreaded(fbados, context, frame.depth);

    context.returnBuffer((byte) 25, frame.location);
  }
}
