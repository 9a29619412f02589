package com.melsaro.opal.capture.inst;

import com.melsaro.opal.capture.util.Regex;

import java.util.List;

/**
 * A point selected by class and method key, which InstrumentationControl indexes
 * and copies down the class hierarchy (deep_mode).
 */
public interface IMethodInstrumentationPoint extends IInstrumentationPoint {
    Expression getClassName();

    /** The method key expression, "name descriptor". */
    Expression getMethodKey();

    /** 1 off, 2 hard (every subclass), 3 soft (the super's matching methods). */
    int getHeirarchyRecursionMode();

    boolean shouldIgnoreRecursiveClass(String className, Regex regex);

    /** Adds the copies of this point for the subclass to the target map (method key to point set). */
    void copyHeirarchy(String className, String superClass, List superSignatures, ExpressionMap copyTarget, Regex regex);
}
