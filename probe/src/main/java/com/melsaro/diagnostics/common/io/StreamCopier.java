package com.melsaro.diagnostics.common.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This utility class copies data back and forth between streams.
 */
public abstract class StreamCopier {
    /**
     * Copy the currently available bytes of the given input stream into the
     * given output stream
     *
     * @param is
     *            The input stream to read bytes in.
     * @param os
     *            The output stream to write all the bytes out to
     * @param buffersize
     *            The size of the data buffer to use for copying
     */
    public static void copy(InputStream is, OutputStream os, int buffersize)
            throws IOException {
        // Read data into a byte array and then write it out to the given
        // output stream.
        byte[] bytes = new byte[buffersize];
    
        // Stops as soon as available() reports 0, so only bytes readable without blocking are
        // copied. Data that arrives later is left in the stream.
        while (is.available() != 0) {
            // Read into the buffer and write out as many bytes as were read.

            int bytesRead = is.read(bytes);
    
            // A read of -1 means end of stream. Writing with that length would throw.
            if (bytesRead <= -1) {
                break;
            }
    
            os.write(bytes, 0, bytesRead);
        }
    }

    /**
     * Copy the given number of bytes from the given input stream into the given
     * output stream
     *
     * @param is
     *            The input stream to read bytes in.
     * @param os
     *            The output stream to write all the bytes out to
     * @param bufferSize
     *            The size of the data buffer to use for copying
     * @param byteCount
     *            How many bytes are in the input stream - or -1 if unknown.
     * @return false if the input stream still has data after byteCount bytes
     *         were copied, true otherwise.
     */
    public static boolean copy(InputStream is, OutputStream os, int bufferSize,
            int byteCount) throws IOException {

        byte[] buffer = new byte[bufferSize];
        int len = bufferSize;
        int writtenBytes = 0;

        // With a byteCount of 0, nothing is copied and only the leftover check below runs.
        if (byteCount >= 0) {
            while (byteCount > 0) {
                // Reads are capped at the bytes still owed, so nothing past the limit is consumed.
                // For example, byteCount 10 with bufferSize 4 reads 4, 4, then 2.
                if (byteCount < bufferSize) {
                    len = is.read(buffer, 0, byteCount);
                } else {
                    len = is.read(buffer, 0, bufferSize);
                }
                // The stream ended early. byteCount stays positive and the method returns true
                // below.
                if (len == -1) {
                    break;
                }
                byteCount -= len;
                os.write(buffer, 0, len);
                writtenBytes += len;
            }
            // All expected bytes were copied; the input should now be exhausted.
            if (byteCount == 0) {
                // This consumes one extra byte from the input if one is present.
                return (is.read() == -1); //true if nothing
                                                          // is left over
            }
            // Reached only when the input ended before byteCount bytes were read.
            return (true);
        } else {
            // for when we don't know the number of bytes.
            while ((len = is.read(buffer, 0, bufferSize)) >= 0) {
                os.write(buffer, 0, len);
                writtenBytes += len;
            }
            return (true);
        }
    }
}
