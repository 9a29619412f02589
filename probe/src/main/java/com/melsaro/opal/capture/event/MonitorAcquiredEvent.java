package com.melsaro.opal.capture.event;

import com.melsaro.opal.capture.dispatcher.link.OptiBenchFileSink;
import com.melsaro.opal.capture.inst.LocationData;
import com.melsaro.opal.capture.util.DataBuffer;
import com.melsaro.opal.capture.util.EventMeta;
import com.melsaro.opal.capture.util.ThLocalContext;

import java.io.IOException;

public class MonitorAcquiredEvent extends ThreadedEvent {
  /** The Constant WAIT_OK. */
  public static final int WAIT_OK = 0;

  /** The Constant WAIT_INTERRUPTED. */
  public static final int WAIT_INTERRUPTED = 1;

  /** The Constant WAIT_ERROR. */
  public static final int WAIT_ERROR = 2;

  /** The Constant EVENT_LENGTH. */
  public static final int EVENT_LENGTH = 64;

  /**
   * Returns the type.
   *
   * @return the type
   */
  public static byte getType() {
    return 8;
  }

  /**
   * Monitor acquired.
   *
   * @param frame the frame
   * @param monitor the monitor
   * @param location the location
   *
   * @throws java.io.IOException the io exception
   */
  public static void monitorAcquired(StackFrame frame, Object monitor, LocationData location) throws IOException {
    ThLocalContext context = frame.context;
    context.timestamp();

    MonitorInfo info = frame.context.locksInfo;
    DataBuffer buffer = context.getBuffer(EVENT_LENGTH);

    if (buffer == null) {
      return;
    }

    buffer.writeByte(8);

    int locationId = -1;
    long enterTimestamp = 0;

    if (info.monitorEnterLocation != null) {
      int objectId = OptiBenchFileSink.objectId(monitor);

      if (info.monitorEnterObjectId == objectId) {
        locationId = info.monitorEnterLocation.id;
        enterTimestamp = info.monitorEnterTimestamp;
      }
    }

    buffer.writeInt(locationId);

    writeThreaded(buffer, context, frame.depth);

    OptiBenchFileSink.writeLogVariable(buffer, monitor, context.getSymbolTable());

    buffer.writeInt(context.threadNameToken);

    // Wake/no wake
    buffer.writeBoolean(false);

    buffer.writeLong(enterTimestamp);
    buffer.writeLong(0); // WakeWaitDuration (0 for no-wake)
    buffer.writeInt(context.nextEventMetaInstance);

    EventMeta eventMeta = context.returnBuffer((byte) 8, location);

    frame.startEventInstance = eventMeta.instance;
    eventMeta.token1 = context.threadNameToken;
  }

  /**
   * Monitor acquired from wait.
   *
   * @param firstAcquireFrame the first acquire frame
   * @param monitor the monitor
   * @param waitResult the wait result
   * @param location the location
   * @param timeWaitStarted the time wait started
   *
   * @throws java.io.IOException the io exception
   */
  public static void monitorAcquiredFromWait(
    StackFrame firstAcquireFrame, Object monitor, int waitResult, LocationData location, long timeWaitStarted)
    throws IOException {
    ThLocalContext context = firstAcquireFrame.context;
    context.timestamp();

    DataBuffer buffer = context.getBuffer(EVENT_LENGTH);

    if (buffer == null) {
      return;
    }

    buffer.writeByte(8);

    long timestamp = context.timestamp.getTimeInMicroseconds();

    buffer.writeInt(location.id);

    writeThreaded(buffer, context, -1);

    OptiBenchFileSink.writeLogVariable(buffer, monitor, context.getSymbolTable());

    buffer.writeInt(context.threadNameToken);

    // Wake/no wake
    buffer.writeBoolean(true);

    buffer.writeLong(timestamp);
    buffer.writeLong(timestamp - timeWaitStarted); // WakeWaitDuration
    buffer.writeInt(firstAcquireFrame.startEventInstance);

    EventMeta eventMeta = context.returnBuffer((byte) 8, location);

    eventMeta.token1 = context.threadNameToken;
  }
}
