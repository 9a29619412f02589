/*
 * Writes one record, type byte 26, announcing an application's name and version for the current
 * stack frame's thread and transaction. discovery reserves a fixed 45 bytes from the thread
 * context and writes the location id, threaded header, transaction id and two symbol tokens. It
 * then hands the buffer back and copies the tokens onto the returned EventMeta.
 */
package com.melsaro.opal.capture.event;

import com.melsaro.opal.capture.util.DataBuffer;
import com.melsaro.opal.capture.util.EventMeta;
import com.melsaro.opal.capture.util.ThLocalContext;

import java.io.IOException;

public class ApplicationDiscoveryEvent extends ThreadedEvent {

    public static final int MIN_LENGTH = 40;

    /**
     * Matches the type byte that discovery writes first.
     */
    public static final byte getType() {
        return 26;
    }

    public static void discovery(final StackFrame frame, final String applicationName, final String applicationVersion) throws IOException {
        final int space = 45;
        final DataBuffer buffer = frame.context.getBuffer(space);
        if (buffer == null) {
            return;
        }
        final ThLocalContext context = frame.context;
        // The flag is set only once a buffer was obtained; if getBuffer returns null it keeps its
        // old value.
        context.applicationDiscovered = true;
        buffer.writeByte(26);
        buffer.writeInt(frame.location.id);
        ThreadedEvent.writeThreaded(buffer, context, frame.depth);
        buffer.writeLong(context.txnId);
        // A null name or version is sent as token -1 and is not looked up in the symbol table.
        int nameToken = -1;
        if (applicationName != null) {
            nameToken = context.getSymbolTable().getToken(applicationName);
        }
        buffer.writeInt(nameToken);
        int versionToken = -1;
        if (applicationVersion != null) {
            versionToken = context.getSymbolTable().getToken(applicationVersion);
        }
        buffer.writeInt(versionToken);
        final EventMeta eventMeta = context.returnBuffer((byte)26, frame.location);
        eventMeta.token1 = nameToken;
        eventMeta.token2 = versionToken;
    }
}
