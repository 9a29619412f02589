/*
 * Instruments monitorenter and monitorexit instructions so MonitorCaptureProxy learns when each
 * monitor is entered, acquired and released, with the locked object and the code location.
 * generateBefore emits the entered or releasing call ahead of the instruction, and generateAfter
 * emits the acquired call after a monitorenter. Both rely on the monitor object being on top of
 * the operand stack, and the code before monitorenter leaves an extra copy of it for the code
 * placed after. Two points of this same class aggregate rather than conflict.
 */
package com.melsaro.opal.capture.inst;

import com.melsaro.apache.bcel.generic.ConstantPoolGen;
import com.melsaro.apache.bcel.generic.DUP;
import com.melsaro.apache.bcel.generic.INVOKESTATIC;
import com.melsaro.apache.bcel.generic.Instruction;
import com.melsaro.apache.bcel.generic.InstructionList;
import com.melsaro.apache.bcel.generic.MONITORENTER;
import com.melsaro.apache.bcel.generic.MONITOREXIT;
import com.melsaro.diagnostics.common.util.ProfileReader;

/**
 * Instrumentation point for synchronized block
 */
public class SynchronizedBlock extends AbstractInstrumentationPoint implements ICallerPoint, IKeywordInstrumentationPoint {

    /**
     * @see com.melsaro.opal.capture.inst.IInstrumentationPoint#conflictsWith(IInstrumentationPoint)
     */
    public int conflictsWith(IInstrumentationPoint point) {
        // Exact class equality, so a subclass instance counts as an unknown conflict.
        if (point.getClass().equals(getClass())) {
            return InstrumentationPointFactory.CONFLICT_AGGREGATE_SELF;
        }
        else {
            return InstrumentationPointFactory.CONFLICT_UNKNOWN;
        }
    }

    /**
     * @see com.melsaro.opal.capture.inst.IInstrumentationPoint#generateAfter(InstrumentationData, InstructionList)
     */
    public boolean generateAfter(InstrumentationData data, InstructionList list) {
        ConstantPoolGen constantPool = data.getConstantPool();
        Instruction instruction = data.handle.getInstruction();
        if (instruction instanceof MONITORENTER) {

            int acquiredIndex = constantPool.addMethodref("com.melsaro.opal.capture.proxy.MonitorCaptureProxy", "monitorAcquired", "(Ljava/lang/Object;Lcom/melsaro/opal/capture/proxy/Location;)V");
            data.loadLocation(list);
            // Consumes the extra copy left by the second DUP in generateBefore together with the
            // location, leaving the stack as it was before monitorenter.
            list.append(new INVOKESTATIC(acquiredIndex));
        }
        else {
            // monitorexit needs nothing afterwards; its copy was already consumed before the
            // instruction ran.
            return false; // don't need anything after monitorexit
        }
        return true;
    }

    /**
     * @see com.melsaro.opal.capture.inst.IInstrumentationPoint#generateBefore(InstrumentationData, InstructionList)
     */
    public boolean generateBefore(InstrumentationData data, InstructionList list) {
        ConstantPoolGen constantPool = data.getConstantPool();
        Instruction instruction = data.handle.getInstruction();
        if (instruction instanceof MONITORENTER) {
            int enteredIndex = constantPool.addMethodref("com.melsaro.opal.capture.proxy.MonitorCaptureProxy", "monitorEntered", "(Ljava/lang/Object;Lcom/melsaro/opal/capture/proxy/Location;)V");
            // Stack trace from [obj]: two DUPs give [obj,obj,obj], the location makes four,
            // monitorEntered takes two to leave [obj,obj], monitorenter takes one, and the last
            // copy waits for monitorAcquired.
            list.append(new DUP());
            list.append(new DUP());
            data.loadLocation(list);
            list.append(new INVOKESTATIC(enteredIndex));
        }
        else if (instruction instanceof MONITOREXIT) {
            int releasingIndex = constantPool.addMethodref("com.melsaro.opal.capture.proxy.MonitorCaptureProxy", "monitorReleasing", "(Ljava/lang/Object;Lcom/melsaro/opal/capture/proxy/Location;)V");
            // One DUP only: monitorReleasing consumes the copy and monitorexit the original.
            list.append(new DUP());
            data.loadLocation(list);
            list.append(new INVOKESTATIC(releasingIndex));
        }
        else {
            return false;
        }
        return true;
    }

    /**
     * @see com.melsaro.opal.capture.inst.ICallerPoint#isCaller()
     */
    public boolean isCaller() {
        return true;
    }

    /**
     * @see com.melsaro.opal.capture.inst.IKeywordInstrumentationPoint#getKeyword()
     */
    public String getKeyword() {
        return IKeywordInstrumentationPoint.SYNCHRONIZED_KEYWORD;
    }

    /**
     * @see com.melsaro.opal.capture.inst.IKeywordInstrumentationPoint#getKeywords()
     */
    public int getKeywords() {
        return LocationData.KEY_SYNCHRONIZED;
    }

    /**
     * @see com.melsaro.opal.capture.inst.IKeywordInstrumentationPoint#shouldUseKeyword()
     */
    public boolean shouldUseKeyword() {
        return true;
    }

    /**
     * @see com.melsaro.opal.capture.inst.IInstrumentationPoint#shouldInstrument(InstrumentationData, Instruction)
     */
    public boolean shouldInstrument(InstrumentationData data, Instruction instruction) {
        // Only these two opcodes are selected; synchronized methods use an access flag rather than
        // these instructions and so are not matched here.
        if (instruction instanceof MONITORENTER || instruction instanceof MONITOREXIT) {
            return true;
        }
        return false;
    }

    public SynchronizedBlock(String name, ProfileReader reader, ScopeData scopeData, Detail detail) {
        super(name, reader, scopeData, detail);
    }
}
