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

public boolean shouldInstrument(InstrumentationData id, Instruction ins) {

	// Whether a call is synchronized is not known here, so every method call
	// qualifies, but only when the matching detail level is enabled.
	if (ins instanceof InvokeInstruction && (detail.isEnabled(Detail.CALLER_INFO))) {
		return true;
	}
	return false;
}

public boolean generateBefore(InstrumentationData id, InstructionList il) {
boolean instanceFlag;

	if (!isControllingPoint(id)) return false;
	ConstantPoolGen co = id.getConstantPool();
	InvokeInstruction ii = (InvokeInstruction)id.handle.getInstruction();
	MethodData md = id.location.calleeMethodData;
	instanceFlag = hasValidInstance(ii, md.methodSignature);
	Type arguments[] = ii.getArgumentTypes(id.getConstantPool());
	BeforeData bd = grabArgsAndInstance(id, arguments, il, instanceFlag, false);

	// Now generate the InstrumentationPoint before call
	id.loadLocation(il);
	int methodIndex = co.addMethodref("com.melsaro.opal.capture.proxy.MonitorCaptureProxy", "monitorEntered", "(Ljava/lang/Object;Lcom/melsaro/opal/capture/proxy/Location;)V");
	il.append(new INVOKESTATIC(methodIndex));

	reconstructArguments(id, bd, arguments, il);
	return true;
}

public void generateAggregatedBefore(InstrumentationData id, InstructionList il) {
ConstantPoolGen co = id.getConstantPool();

	// Duplicate the instance and location already on the stack
	il.append(new DUP2());

	int methodIndex = co.addMethodref("com.melsaro.opal.capture.proxy.MonitorCaptureProxy", "monitorEntered", "(Ljava/lang/Object;Lcom/melsaro/opal/capture/proxy/Location;)V");
	il.append(new INVOKESTATIC(methodIndex));
}

public boolean generateAfter(InstrumentationData id, InstructionList il) {
	return false;
}

public boolean generateEveryCatch(InstrumentationData id, InstructionList il) {
	return false;
}

public boolean generateMethodCatch(InstrumentationData id, InstructionList il) {
	return false;
}

public CallerSynchronizedMethod(String methodEntry, ProfileReader pr, ScopeData sd, Detail d) {
	super(methodEntry, pr, sd, d);
	d.add(Detail.ARGS);
}
}
