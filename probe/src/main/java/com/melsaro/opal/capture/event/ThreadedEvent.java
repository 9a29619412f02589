package com.melsaro.opal.capture.event;

import com.melsaro.diagnostics.common.io.FixedByteArrayDataOutputStream;
import com.melsaro.opal.capture.util.DataBuffer;
import com.melsaro.opal.capture.util.ThLocalContext;

import java.io.IOException;

/**
 * Base class providing common code for each type of event that is produced, these events can only be thrown from a
 * specific thread.
 *
 */
public class ThreadedEvent extends CaptureEvent {
  /** The Constant THREADED_LENGTH. */
  public static final int THREADED_LENGTH = 24;

  /** The Constant THREADED_LENGTH_MINUS_CPU. */
  public static final int THREADED_LENGTH_MINUS_CPU = THREADED_LENGTH - 8;

  /** The Constant CPU_START_LENGTH. */
  public static final int CPU_START_LENGTH = 21;

  /** The Constant CPU_END_LENGTH. */
  public static final int CPU_END_LENGTH = 29;

  /**
   * Write basic context information for an event into the specified buffer.
   *
   * @param buffer The buffer to write the event to
   * @param context The context to retrieve common data from
   * @param depth The depth to record in the event
   *
   * @throws java.io.IOException the io exception
   */
  protected static void writeThreaded(DataBuffer buffer, ThLocalContext context, int depth) throws IOException {
    // Field order is the record layout: int thread id, int depth, long microsecond time, long
    // thread time, so 4+4+8+8 = 24 bytes, which is THREADED_LENGTH. The other overloads write the
    // same order, so a change here must be made in all three.
    buffer.writeInt(context.threadId);
    buffer.writeInt(depth);
    buffer.writeLong(context.timestamp.getTimeInMicroseconds());
    // Thread time is the last 8 bytes, so stopping before it leaves 16 bytes,
    // THREADED_LENGTH_MINUS_CPU.
    buffer.writeLong(context.timestamp.getThreadTime());
  }

  /**
   * Write basic context information for an event into the specified buffer.
   *
   * @param buffer The buffer to write the event to
   * @param context The context to retrieve common data from
   * @param depth The depth to record in the event
   *
   * @throws java.io.IOException the io exception
   */
  protected static void writeThreaded(FixedByteArrayDataOutputStream buffer, ThLocalContext context, int depth)
    throws IOException {
    // Same 24-byte layout as the DataBuffer overload.
    buffer.writeInt(context.threadId);
    buffer.writeInt(depth);
    buffer.writeLong(context.timestamp.getTimeInMicroseconds());
    buffer.writeLong(context.timestamp.getThreadTime());
  }

  /**
   * Write basic context information for an event into the specified buffer.
   *
   * @param buffer The buffer to write the event to
   * @param context The context to retrieve common data from
   * @param depth The depth to record in the event
   * @param timestampToUse the timestamp to use
   * @param cpuTimestampToUse the cpu timestamp to use
   *
   * @throws IOException Signals that an I/O exception has occurred.
   */
  protected static void writeThreaded(
    DataBuffer buffer, ThLocalContext context, int depth, long timestampToUse, long cpuTimestampToUse)
    throws IOException {
    // Same layout, but both times come from the caller instead of context.timestamp, and the
    // context supplies only the thread id.
    buffer.writeInt(context.threadId);
    buffer.writeInt(depth);
    buffer.writeLong(timestampToUse);
    buffer.writeLong(cpuTimestampToUse);
  }
}
