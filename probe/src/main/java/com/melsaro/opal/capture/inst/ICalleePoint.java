package com.melsaro.opal.capture.inst;

import com.melsaro.opal.capture.util.Regex;

/**
 * A point woven into the body of the called method.
 */
public interface ICalleePoint extends IInstrumentationPoint {
    /** True when the method of the given key ("name descriptor") of the class is to be instrumented. */
    boolean shouldInstrument(String className, String methodKey, Regex regex);
}
