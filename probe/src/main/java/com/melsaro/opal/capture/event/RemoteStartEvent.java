package com.melsaro.opal.capture.event;

import com.melsaro.diagnostics.common.data.captureevents.Streamable;
import com.melsaro.opal.capture.api.IMethodSignature;
import com.melsaro.opal.capture.util.DataBuffer;
import com.melsaro.opal.capture.util.EventMeta;
import com.melsaro.opal.capture.util.ThLocalContext;

import java.io.IOException;

public class RemoteStartEvent extends MediatorStartEvent {
  /** The Constant MIN_LENGTH. */
  public static final int MIN_LENGTH = 54;

  /** The Constant URI_END_LENGTH. */
  public static final int URI_END_LENGTH = 4;

  /** The Constant COLORING_OFFSET. */
  public static final int COLORING_OFFSET = 45;

  /**
   * Before invocation.
   *
   * @param frame the frame
   * @param coloring the coloring
   * @param callee the callee
   * @param args the args
   * @param argument the argument
   *
   * @throws IOException Signals that an I/O exception has occurred.
   */
  public static void beforeInvocation(
    StackFrame frame, byte[] coloring, Object callee, IMethodSignature args, String argument)
    throws IOException {
    int space = 1 + Streamable.Format.arrayLength(coloring) + getSpaceRequired();
    DataBuffer buffer = frame.context.getBuffer(space);

    if (buffer == null) {
      return;
    }

    ThLocalContext context = frame.context;

    buffer.writeByte(22);
    beforeInvocation(buffer, frame);
    Streamable.Format.writeArray(buffer, coloring);

    EventMeta eventMeta = context.returnBuffer((byte) 22, frame.location);

    postEvent(frame, eventMeta);

    frame.startEventMeta.eventArgument = MethodStartEvent.getMethodArgument(frame.location, callee, args, argument);

    frame.frameData = coloring;
  }

  /**
   * Before server invocation.
   *
   * @param frame the frame
   * @param methodName the method name
   * @param uniqueKey the unique key
   * @param portNumber the port number
   * @param hostName the host name
   * @param uniqueId the unique id
   *
   * @throws IOException Signals that an I/O exception has occurred.
   */
  public static void beforeServerInvocation(
    StackFrame frame, String methodName, String uniqueKey, long portNumber, String hostName, int uniqueId)
    throws IOException {
    throw new UnsupportedOperationException();
  }

  /**
   * Before server invocation.
   *
   * @param frame the frame
   * @param coloring the coloring
   * @param uriToken the uri token
   *
   * @throws IOException Signals that an I/O exception has occurred.
   */
  public static void beforeServerInvocation(StackFrame frame, byte[] coloring, int uriToken) throws IOException {
    int space = 5 + Streamable.Format.arrayLength(coloring) + ThreadedEvent.THREADED_LENGTH + URI_END_LENGTH;
    DataBuffer buffer = frame.context.getBuffer(space);

    if (buffer == null) {
      return;
    }

    ThLocalContext context = frame.context;

    buffer.writeByte(24);
    buffer.writeInt(frame.location.id);
    context.timestamp();
    ThreadedEvent.writeThreaded(buffer, context, frame.depth);
    Streamable.Format.writeArray(buffer, coloring);
    buffer.writeInt(uriToken);

    EventMeta eventMeta = context.returnBuffer((byte) 24, frame.location);

    frame.startEventMeta = eventMeta;
    frame.startEventMeta.token5 = uriToken;
  }
}
