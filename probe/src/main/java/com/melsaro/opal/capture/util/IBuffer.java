/*
 * Declares a buffer with a FREE, BUSY or WRITING status byte, an owning pool, check-out by a
 * thread context, a size limit, flush and clear. IUnwritable tests block metadata.
 */
package com.melsaro.opal.capture.util;

import com.melsaro.opal.capture.api.ILoggerDefines;

import java.io.IOException;

public interface IBuffer extends ILoggerDefines {
    byte FREE = 0;
    byte BUSY = 1;
    byte WRITING = 2;

    interface IUnwritable {
        boolean matches(BlockMeta blockMeta);
    }

    void setStatus(byte status);

    String status();

    BufferPool getBufferPool();

    void checkedOutBy(ThLocalContext context);

    boolean isCheckedOut();

    boolean isCheckedOutBy(ThLocalContext context);

    boolean isWrittenTo();

    int getMaximumSize();

    int flush() throws IOException;

    void clear();

}
