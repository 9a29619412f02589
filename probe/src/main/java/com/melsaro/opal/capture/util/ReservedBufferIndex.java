package com.melsaro.opal.capture.util;

import java.lang.ref.WeakReference;

class ReservedBufferIndex 
{
    /**
     * Copied at construction, so the slot stays known after the buffer is collected.
     */
    final int indexIntoPrivateBufferList;

    /**
     * Weak reference to the reserved buffer; it is cleared once
     * the buffer is no longer reachable.
     */
    final WeakReference bufferRef;

    public Buffer getBuffer() {
        // Returns null once the buffer has been garbage collected; callers must check.
        return (Buffer) this.bufferRef.get();
    }
    
    ReservedBufferIndex(Buffer buffer) {
        indexIntoPrivateBufferList = buffer.index;
        bufferRef = new WeakReference(buffer);
    }
}
