package com.melsaro.opal.capture.inst;

import com.melsaro.apache.bcel.generic.Instruction;

/**
 * A point woven around a call site or monitor instruction of the calling method.
 */
public interface ICallerPoint extends IInstrumentationPoint {
    /** True when the instruction of the method being instrumented is to be instrumented. */
    boolean shouldInstrument(InstrumentationData data, Instruction instruction);

    boolean isCaller();
}
