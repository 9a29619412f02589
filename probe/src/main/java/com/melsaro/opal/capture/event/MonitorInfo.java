package com.melsaro.opal.capture.event;

import com.melsaro.opal.capture.dispatcher.link.OptiBenchFileSink;
import com.melsaro.opal.capture.inst.LocationData;
import com.melsaro.opal.capture.util.ThLocalContext;

import java.io.IOException;

public class MonitorInfo {
  /** The context. */
  private ThLocalContext context;

  /** The monitor enter location. */
  public LocationData monitorEnterLocation;

  /** The monitor enter object id. */
  public int monitorEnterObjectId;

  /** The monitor enter timestamp. */
  public long monitorEnterTimestamp;

  /**
   * Inits the enter.
   *
   * @param location the location
   * @param monitor the monitor
   * @param monitorEnterTimestamp the monitor enter timestamp
   */
  public void initializeEnter(LocationData location, Object monitor, long monitorEnterTimestamp) {
    monitorEnterLocation = location;
    monitorEnterObjectId = OptiBenchFileSink.objectId(monitor);
    this.monitorEnterTimestamp = monitorEnterTimestamp;
  }

  /**
   * Reset enter.
   */
  public void resetEnter() {
    monitorEnterLocation = null;
    monitorEnterObjectId = -1;
  }

  /**
   * Flush acquired locks.
   *
   * @throws java.io.IOException the io exception
   */
  public void flushAcquiredLocks() throws IOException {
    for (StackFrame frame = context.currentFrame; frame != null; frame = frame.previous) {
      if (MonitorAcquiredEvent.getType() == frame.type) {
        if (frame.location != null && frame.location.captureActive) {
          MonitorReleasingEvent.releasingForFlush(frame);
        }
      }
    }
  }

  /**
   * Find acquire for wait.
   *
   * @param monitor the monitor
   *
   * @return the stack frame
   */
  public StackFrame findAcquireForWait(Object monitor) {
    for (StackFrame frame = context.getFirstFrame(); frame != null; frame = frame.next) {
      if (MonitorAcquiredEvent.getType() == frame.type) {
        if (monitor == frame.frameData) {
          return frame;
        }
      }
    }

    return null;
  }

  /**
   * Instantiates a new monitor info.
   *
   * @param context the context
   */
  public MonitorInfo(ThLocalContext context) {
    this.context = context;
  }
}
