/*
 * Writes a fixed-length type 16 event that ends a transaction fragment. It holds the location id,
 * the threaded header at the current frame's depth and the context's transaction id, then returns
 * the buffer and tags the event metadata with the location.
 */
package com.melsaro.opal.capture.event;

import com.melsaro.diagnostics.common.io.FixedByteArrayDataOutputStream;
import com.melsaro.opal.capture.inst.LocationData;
import com.melsaro.opal.capture.util.DataBuffer;
import com.melsaro.opal.capture.util.EventMeta;
import com.melsaro.opal.capture.util.ThLocalContext;

import java.io.IOException;

public class TxnFragmentEndEvent extends ThreadedEvent {
  /** The Constant MEDIATOR_LENGTH. */
  public static final int MEDIATOR_LENGTH = THREADED_LENGTH + 13;

  /**
   * End transaction.
   *
   * @param context the context
   * @param location the location
   *
   * @throws java.io.IOException the io exception
   */
  public static void endTransaction(ThLocalContext context, LocationData location) throws IOException {
    // The 37 bytes are the 24-byte threaded header, 1 type byte, 4 for the location id and 8 for
    // the transaction id.
    DataBuffer buffer = context.getBuffer(MEDIATOR_LENGTH);

    if (buffer == null) {
      // With no buffer, the event is dropped without notice.
      return;
    }

    FixedByteArrayDataOutputStream fbados = buffer.prepareForBulkWrite(MEDIATOR_LENGTH);

    fbados.writeByte(16);
    fbados.writeInt(location.id);
    // Refreshed just before writeThreaded reads the time values.
    context.timestamp();
    // Needs context.currentFrame to be non-null.
    writeThreaded(fbados, context, context.currentFrame.depth);
    fbados.writeLong(context.txnId);

    EventMeta eventMeta = context.returnBuffer((byte) 16, location);

    eventMeta.location = location;
  }
}
