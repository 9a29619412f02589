package com.melsaro.opal.capture.event;

import com.melsaro.diagnostics.common.util.Base85Converter;
import com.melsaro.opal.capture.Debug;
import com.melsaro.opal.capture.RemoteCaptureAgent;
import com.melsaro.opal.capture.inst.LocationData;
import com.melsaro.opal.capture.proxy.IStackFrame;
import com.melsaro.opal.capture.util.BlockMeta;
import com.melsaro.opal.capture.util.EventMeta;
import com.melsaro.opal.capture.util.IBuffer;
import com.melsaro.opal.capture.util.ThLocalContext;

/**
 * Implements the stack frame structure where information is stored for each method execution. One stack frame is stored
 * per method call.
 *
 */
public class StackFrame extends ThreadLocalState implements IBuffer.IUnwritable, IStackFrame {
  /** The Constant PRE_ALLOCATE_COUNT. */
  public static final int PRE_ALLOCATE_COUNT = 10;

  /**
   * Next element in the linked list.
   */
  public StackFrame next;

  /**
   * Previous element in the linked list.
   */
  public StackFrame previous;

  /** The depth. */
  public final int depth;

  /** The event type used to mark this frame. */
  public byte type;

  /** The start event meta. */
  public EventMeta startEventMeta;

  /**
   * The location/method associated with this frame.
   */
  public LocationData location;

  /**
   * Unique identifier for the EventMeta instance assigned to the start event.
   */
  public int startEventInstance = -1;

  /** The ms timestamp. */
  public long msTimestamp;

  /**
   * Data to be used for readers and writes separated by event type (like monitor id).
   */
  public Object frameData;

  /**
   * Resets this stack frame so it can be used again.
   */
  public void reset() {
    type = -1;
    location = null;
    startEventInstance = -1;
    frameData = null;
    msTimestamp = 0;
    super.context.encodedColoring = null;
  }

  /**
   * Checks the start event's instance against the stored id.
   *
   * @param blockMeta the matching start event
   *
   * @return whether this frame matches the start event
   */
  public boolean matches(BlockMeta blockMeta) {
    return ((EventMeta) blockMeta).instance == startEventInstance;
  }

  /**
   * Returns the correlation color for this stack frame.
   *
   * @return the coloring
   */
  public byte[] getCorrelationColor() {
    return (byte[]) frameData;
  }

  /**
   * Returns the correlation string for this stack frame.
   *
   * @return the string
   */
  public String getCorrelationString() {
    if (getCorrelationColor() == RemoteCaptureAgent.NO_COLOR) {
      return null;
    }

    String tidString =
      Base85Converter.createCorrelationString(super.context.timestamp.getTimeInMicroseconds(), getCorrelationColor());

    if (Debug.enabled(Debug.LOG_REMOTE_EVENTS)) {
      Debug.LOG.println(
        "getCorrelationString=" + tidString + ", threadId=" + super.context.threadId
        + "");
      Debug.LOG.flush();
    }

    return tidString;
  }

  /**
   * Returns <code>true</code> if an instrumented application method has ever been invoked.
   *
   * @return Whether an instrumented application method has been found
   */
  public boolean applicationDiscovered() {
    return super.context.applicationDiscovered;
  }

  /*
   * (non-Javadoc)
   *
   * @see java.lang.Object#toString()
   */
  public String toString() {
    StringBuffer ret = new StringBuffer("depth: ");
    ret.append(depth);
    ret.append(" instance:");
    ret.append(startEventInstance);
    ret.append(" type:");
    ret.append(type);
    ret.append(" frameData:");
    ret.append(frameData);
    ret.append(" ");
    ret.append(location);

    return ret.toString();
  }

  /**
   * Allocate contexts.
   */
  public void allocateContexts() {
    StackFrame cc = this;

    for (int i = 0; i < PRE_ALLOCATE_COUNT; i++) {
      cc.next = new StackFrame(super.context, depth + i + 1);
      cc.next.previous = cc;
      cc = cc.next;
    }
  }

  /**
   * Instantiates a new stack frame.
   *
   * @param context the context
   */
  public StackFrame(ThLocalContext context) {
    this(context, -1);
  }

  /**
   * Instantiates a new stack frame.
   *
   * @param context the context
   * @param depth the depth
   */
  public StackFrame(ThLocalContext context, int depth) {
    super(context);

    this.depth = depth;
  }
}
