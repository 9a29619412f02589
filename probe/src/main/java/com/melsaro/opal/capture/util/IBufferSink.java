/*
 * Declares a buffer consumer: begin and end calls around flush passes, sinking buffers with their
 * metadata, and creating buffers.
 */
package com.melsaro.opal.capture.util;

import java.io.IOException;

public interface IBufferSink {
    void beginRunMethod();

    int sink(Buffer buffer, BlockMeta meta);

    void beginFlushPass(int sequenceNumber);

    void flushPassComplete(long actualWaitTime, long goalWaitTime);

    Buffer createBuffer(int size);

    void endFlushPass() throws IOException;
}
