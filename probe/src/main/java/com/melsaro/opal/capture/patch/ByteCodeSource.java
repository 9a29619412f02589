package com.melsaro.opal.capture.patch;

/** Original bytecode source for classes
 * 
 */
public interface ByteCodeSource {
    /**
     * Return byte code, or null if class not available.
     * 
     */
    public byte[] getByteCode(String className);
}
