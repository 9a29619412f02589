package com.melsaro.opal.capture.event;

import com.melsaro.opal.capture.dispatcher.link.OptiBenchFileSink;
import com.melsaro.opal.capture.inst.LocationData;
import com.melsaro.opal.capture.util.DataBuffer;
import com.melsaro.opal.capture.util.ThLocalContext;

import java.io.IOException;

public class MonitorReleasingEvent extends ThreadedEvent {
  /** The Constant EVENT_LENGTH. */
  public static final int EVENT_LENGTH = 48;

  /**
   * Releasing.
   *
   * @param acquireFrame the acquire frame
   * @param monitor the monitor
   * @param location the location
   *
   * @throws java.io.IOException the io exception
   */
  public static void releasing(StackFrame acquireFrame, Object monitor, LocationData location) throws IOException {
    ThLocalContext context = acquireFrame.context;

    context.timestamp();

    DataBuffer buffer = context.getBuffer(EVENT_LENGTH);

    if (buffer == null) {
      return;
    }

    buffer.writeByte(9);
    buffer.writeInt(location.id);
    writeThreaded(buffer, context, acquireFrame.depth);
    OptiBenchFileSink.writeLogVariable(buffer, monitor, context.getSymbolTable());
    buffer.writeInt(context.threadNameToken);

    // Wait Boolean
    buffer.writeBoolean(false);

    // Instance
    buffer.writeInt(acquireFrame.startEventInstance);

    context.returnBuffer((byte) 9, location);
  }

  /**
   * Releasing for wait.
   *
   * @param acquireFrame the acquire frame
   * @param monitor the monitor
   * @param location the location
   *
   * @throws java.io.IOException the io exception
   */
  public static void releasingForWait(StackFrame acquireFrame, Object monitor, LocationData location)
    throws IOException {
    ThLocalContext context = acquireFrame.context;

    context.timestamp();

    DataBuffer buffer = context.getBuffer(EVENT_LENGTH);

    if (buffer == null) {
      return;
    }

    buffer.writeByte(9);
    buffer.writeInt(location.id);
    writeThreaded(buffer, context, -1);
    OptiBenchFileSink.writeLogVariable(buffer, monitor, context.getSymbolTable());
    buffer.writeInt(context.threadNameToken);

    // Wait Boolean
    buffer.writeBoolean(true);

    // Instance
    buffer.writeInt(acquireFrame.startEventInstance);

    context.returnBuffer((byte) 9, location);
  }

  /**
   * Releasing for flush.
   *
   * @param acquireFrame the acquire frame
   *
   * @throws java.io.IOException the io exception
   */
  public static void releasingForFlush(StackFrame acquireFrame) throws IOException {
    ThLocalContext context = acquireFrame.context;

    DataBuffer buffer = context.getBuffer(EVENT_LENGTH);

    if (buffer == null) {
      return;
    }

    buffer.writeByte(9);
    buffer.writeInt(acquireFrame.location.id);
    writeThreaded(buffer, context, acquireFrame.depth, 0, 0);
    OptiBenchFileSink.writeLogVariable(buffer, acquireFrame.frameData, context.getSymbolTable());
    buffer.writeInt(context.threadNameToken);

    // Wait Boolean
    buffer.writeBoolean(false);

    // Instance
    buffer.writeInt(acquireFrame.startEventInstance);

    context.returnBuffer((byte) 9, acquireFrame.location);
  }
}
