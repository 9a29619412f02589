/*
 * Reports monitor use in synchronized methods to MonitorCaptureProxy. At method start the monitor
 * object (the class constant for static methods, `this` otherwise) is stored in a reserved local.
 * Each return and the method-level catch reload it to report the release. Unless CALLER_INFO
 * detail is enabled, the method loses its synchronized flag and the injected code does
 * MONITORENTER/MONITOREXIT itself around the entered, acquired and releasing events. With
 * CALLER_INFO enabled, the flag stays and only acquisition and release are reported. The start
 * code must be generated before the exit code, since it fills the local slot that the exit code
 * reads.
 */
package com.melsaro.opal.capture.inst;

import com.melsaro.apache.bcel.generic.ALOAD;
import com.melsaro.apache.bcel.generic.ConstantPoolGen;
import com.melsaro.apache.bcel.generic.DUP;
import com.melsaro.apache.bcel.generic.INVOKESTATIC;
import com.melsaro.apache.bcel.generic.InstructionList;
import com.melsaro.apache.bcel.generic.MONITORENTER;
import com.melsaro.apache.bcel.generic.MONITOREXIT;
import com.melsaro.apache.bcel.generic.MethodGen;
import com.melsaro.apache.bcel.generic.NOP;
import com.melsaro.apache.bcel.generic.ObjectType;
import com.melsaro.diagnostics.common.util.ProfileReader;
import com.melsaro.opal.capture.util.Regex;

/**
 * @description <p>
 * Instrumentation point for synchronized methods. It replaces the method's
 * synchronized flag with explicit monitor instructions and reports monitor
 * events to MonitorCaptureProxy.
 * </p>
 */

public class CalleeSynchronizedMethod extends AbstractInstrumentationPoint
    implements ICalleePoint, IKeywordInstrumentationPoint {

    public CalleeSynchronizedMethod(String name, ProfileReader reader,
                                    ScopeData scope, Detail detail) {
        super(name, reader, scope, detail);
    }

    public int conflictsWith(IInstrumentationPoint point) {
        // RMI points give an unknown conflict; every other point is aggregated with this one.
        if (point instanceof AbstractRMIPoint) {
            return InstrumentationPointFactory.CONFLICT_UNKNOWN;
        } else {
            return InstrumentationPointFactory.CONFLICT_AGGREGATE_SELF;
        }
    }

    public boolean generateMethodStart(InstrumentationData data, InstructionList  list) {
        MethodGen method = data.methodGen;

        // Remove synchronized flag unless detail flag 4 is set; the monitor
        // is then handled by the injected code
        if (!this.detail.isEnabled(Detail.CALLER_INFO)) {
            // Called just before the synchronized modifier is cleared, since the class's modifiers
            // change.
            BCELUtil.updateSerialVersionUID (data);
            method.isSynchronized (false);
        }
        // A static synchronized method locks its Class object, so that constant is pushed in place
        // of `this`.
        if (data.methodGen.isStatic () ) {
           ObjectType objType = new ObjectType(data.classGen.getClassName ());
           BCELUtil.createClassConstant (data, list, objType);
        } else {
            list.append (new ALOAD (0));
        }

        ConstantPoolGen cp = data.getConstantPool();
        list.append (new DUP());
        // The stored copy is what generateMonitorExit reloads at each exit; one reference stays on
        // the stack.
        data.variableData.ASTORE(list, VariableData.MONITOR_OBJECT_IDX);

        if (!this.detail.isEnabled(Detail.CALLER_INFO)) {
            list.append (new DUP());
            // Signal that the monitor is about to be entered
            int enteredIdx = cp.addMethodref("com.melsaro.opal.capture.proxy.MonitorCaptureProxy",
                    "monitorEntered", "(Ljava/lang/Object;Lcom/melsaro/opal/capture/proxy/Location;)V");
            data.loadLocation (list);
            // monitorEntered consumes the duplicate and the location, leaving one reference, which
            // is duplicated again so MONITORENTER leaves one on the stack.
            list.append (new INVOKESTATIC(enteredIdx));
            list.append (new DUP());
            list.append (new MONITORENTER());
        }

        int acquireIdx = cp.addMethodref("com.melsaro.opal.capture.proxy.MonitorCaptureProxy",
                "monitorAcquired", "(Ljava/lang/Object;Lcom/melsaro/opal/capture/proxy/Location;)V");
        // Signal a monitor acquired
        data.loadLocation (list);

        // Consumes the last reference and the location, so the operand stack is balanced again
        // before the method body runs.
        list.append (new INVOKESTATIC(acquireIdx));

        return true;
    }

    public boolean generateEveryReturn(InstrumentationData data, InstructionList list) {
        // Normal returns and the method catch share the same release code.
        generateMonitorExit(data, list);
        return true;
    }

    public boolean generateMethodCatch(InstrumentationData data, InstructionList list) {
        generateMonitorExit(data, list);
        return true;
    }

    public boolean generateMethodFinally(InstrumentationData data, InstructionList list) {
        // Only a NOP is emitted here; the release happens in the return and catch paths.
        list.append (new NOP());
        return true;
    }

    public boolean generateAfter(InstrumentationData data, InstructionList list) {
        return false;
    }

    public boolean generateBefore(InstrumentationData data, InstructionList list) {
        return false;
    }

    public boolean generateEveryCatch(InstrumentationData data, InstructionList list) {
        return false;
    }

    private void generateMonitorExit(InstrumentationData data, InstructionList list) {
        ConstantPoolGen cpool = data.getConstantPool();
        int idx = cpool.addMethodref("com.melsaro.opal.capture.proxy.MonitorCaptureProxy",
                "monitorReleasing", "(Ljava/lang/Object;Lcom/melsaro/opal/capture/proxy/Location;)V");
        // With CALLER_INFO off, the reference is duplicated so that one copy goes to
        // monitorReleasing and the other to MONITOREXIT. With it on, the single copy is consumed
        // by the call, and the still-synchronized method lets the JVM release the monitor.
        data.variableData.ALOAD(list, VariableData.MONITOR_OBJECT_IDX);
         // Signal the monitor is about to be released
         if (!this.detail.isEnabled(Detail.CALLER_INFO))
            list.append (new DUP());
        data.loadLocation (list);
        list.append (new INVOKESTATIC(idx));
        if (!this.detail.isEnabled(Detail.CALLER_INFO))
            list.append (new MONITOREXIT());
    }
    public boolean isCaller() {
        return false;
    }

    public String getKeyword() {
        return SYNCHRONIZED_KEYWORD;
    }

    public int getKeywords() {
        return LocationData.KEY_SYNCHRONIZED;
    }

    public boolean shouldUseKeyword() {
        return true;
    }

    public boolean shouldInstrument(String classKey, String methodKey, Regex regex) {
        return true;
    }
}
