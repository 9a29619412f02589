package com.melsaro.opal.capture.inst;

import com.melsaro.apache.bcel.generic.InstructionList;
import com.melsaro.opal.capture.dispatcher.SinkMetaData;

/**
 * An instrumentation point: the code it generates at each splice position of a
 * method (start, around a call, every return, every catch, the added catch and
 * finally blocks) and its configuration (name, scope, detail, sink data).
 * Every implementation extends AbstractInstrumentationPoint.
 */
public interface IInstrumentationPoint extends Cloneable {
    String getName();

    void setScopeData(ScopeData scope);

    /** The callers the point is limited to, or null. */
    ScopeData getScopeData();

    Detail getDetail();

    SinkMetaData getSinkMetaData();

    /** True when this point set up the instrumentation data (it leads an aggregate). */
    boolean isControllingPoint(InstrumentationData data);

    /** True when the point is woven around call sites in the callers. */
    boolean isCaller();

    String brief();

    String toString();

    /** How this point treats another one on the same method or call: InstrumentationPointFactory.CONFLICT_* (0 to 4). */
    int conflictsWith(IInstrumentationPoint other);

    /** True when the point is only instrumented as part of another point's aggregate. */
    boolean onlyWhenAggregated();

    void initialize(InstrumentationData data);

    boolean generateMethodStart(InstrumentationData data, InstructionList list);

    boolean generateBefore(InstrumentationData data, InstructionList list);

    boolean generateAfter(InstrumentationData data, InstructionList list);

    boolean generateEveryReturn(InstrumentationData data, InstructionList list);

    boolean generateEveryCatch(InstrumentationData data, InstructionList list);

    boolean generateMethodCatch(InstrumentationData data, InstructionList list);

    boolean generateMethodFinally(InstrumentationData data, InstructionList list);

    Object clone() throws CloneNotSupportedException;
}
