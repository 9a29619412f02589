/*
 * Adds a ByteBuffer view of the generated class bytes; the buffer wraps the stored array, so no
 * copy is made.
 */
package com.melsaro.opal.capture.inst.hook;

import java.io.IOException;
import java.nio.ByteBuffer;

class Jdk15GeneratedBytesResource extends Jdk14GeneratedBytesResource {
    public ByteBuffer getByteBuffer() throws IOException {
        return ByteBuffer.wrap(bytes);
    }

    public Jdk15GeneratedBytesResource(String aClassName, byte[] aBytes){
        super(aClassName, aBytes);
    }
}
