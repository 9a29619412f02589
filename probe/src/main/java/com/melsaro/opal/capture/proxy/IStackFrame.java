package com.melsaro.opal.capture.proxy;

/**
 * The view of a capture stack frame that application discovery code calls.
 */
public interface IStackFrame {
    /** True once the application of the frame's thread has been discovered. */
    boolean applicationDiscovered();
}
