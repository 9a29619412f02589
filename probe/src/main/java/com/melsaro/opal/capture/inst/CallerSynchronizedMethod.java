/*
 * Emits MonitorCaptureProxy.monitorEntered before call sites, with the receiver (or the class
 * reference for static calls) and the location. It works either alone as the controlling point or
 * merged into a CallerMethod's before code through generateAggregatedBefore, and it never emits
 * after-call or catch code.
 */
package com.melsaro.opal.capture.inst;

import com.melsaro.apache.bcel.generic.ConstantPoolGen;
import com.melsaro.apache.bcel.generic.DUP2;
import com.melsaro.apache.bcel.generic.INVOKESTATIC;
import com.melsaro.apache.bcel.generic.Instruction;
import com.melsaro.apache.bcel.generic.InstructionList;
import com.melsaro.apache.bcel.generic.InvokeInstruction;
import com.melsaro.apache.bcel.generic.Type;
import com.melsaro.diagnostics.common.util.ProfileReader;

public class CallerSynchronizedMethod extends CallerMethod 
									  implements IKeywordInstrumentationPoint {

/**
 * Any CallerMethod, including this class itself, and JDBC SQL points are merged into this point.
 */
public int conflictsWith(IInstrumentationPoint ip) {
	if (ip instanceof CallerMethod) {
		// We are going to bundle into the caller method
		return InstrumentationPointFactory.CONFLICT_AGGREGATE_SELF;
	} else if (ip instanceof JdbcSQLPoint) {
		return InstrumentationPointFactory.CONFLICT_AGGREGATE_SELF;
	}
	return InstrumentationPointFactory.CONFLICT_UNKNOWN;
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

public boolean shouldInstrument(InstrumentationData data, Instruction instruction) {

	// Whether a call is synchronized is not known here, so every method call
	// qualifies, but only when the matching detail level is enabled.
	if (instruction instanceof InvokeInstruction && (detail.isEnabled(Detail.CALLER_INFO))) {
		return true;
	}
	return false;
}

public boolean generateBefore(InstrumentationData data, InstructionList il) {
boolean instanceFlag;

	if (!isControllingPoint(data)) return false;
	ConstantPoolGen cp = data.getConstantPool();
	InvokeInstruction invoke = (InvokeInstruction)data.handle.getInstruction();
	MethodData md = data.location.calleeMethodData;
	instanceFlag = hasValidInstance(invoke, md.methodSignature);
	Type arguments[] = invoke.getArgumentTypes(data.getConstantPool());
	// With signatureFlag false the signature stays off the stack, so only the object for
	// monitorEntered sits above the call's operands.
	BeforeData bd = grabArgsAndInstance(data, arguments, il, instanceFlag, false);

	// Now generate the InstrumentationPoint before call
	data.loadLocation(il);
	int methodIndex = cp.addMethodref("com.melsaro.opal.capture.proxy.MonitorCaptureProxy", "monitorEntered", "(Ljava/lang/Object;Lcom/melsaro/opal/capture/proxy/Location;)V");
	il.append(new INVOKESTATIC(methodIndex));

	reconstructArguments(data, bd, arguments, il);
	return true;
}

/**
 * Precondition: the location is on top with the object under it, as CallerMethod._generateBefore
 * leaves them. DUP2 lets monitorEntered consume copies, so beforeInvocation still gets the
 * originals.
 */
public void generateAggregatedBefore(InstrumentationData data, InstructionList il) {
ConstantPoolGen cp = data.getConstantPool();

	// Duplicate the instance and location already on the stack
	il.append(new DUP2());

	int methodIndex = cp.addMethodref("com.melsaro.opal.capture.proxy.MonitorCaptureProxy", "monitorEntered", "(Ljava/lang/Object;Lcom/melsaro/opal/capture/proxy/Location;)V");
	il.append(new INVOKESTATIC(methodIndex));
}

/**
 * Returning false here and in both catch hooks means no code is added after the call.
 */
public boolean generateAfter(InstrumentationData data, InstructionList il) {
	return false;
}

public boolean generateEveryCatch(InstrumentationData data, InstructionList il) {
	return false;
}

public boolean generateMethodCatch(InstrumentationData data, InstructionList il) {
	return false;
}

public CallerSynchronizedMethod(String name, ProfileReader reader, ScopeData scopeData, Detail detail) {
	super(name, reader, scopeData, detail);
	// ARGS is enabled on the Detail also passed to the superclass; grabArgsAndInstance forces
	// signature capture whenever its detail has ARGS.
	detail.add(Detail.ARGS);
}
}
