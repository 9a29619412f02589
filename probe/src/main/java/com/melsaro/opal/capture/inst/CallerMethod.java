/*
 * Wraps a method call site with bytecode that reports the invocation to MethodCaptureProxy. Before
 * the call, the controlling point puts on the stack the receiver (or the class reference for a
 * static call), optionally a signature object holding the arguments, and the location. It calls
 * beforeInvocation, keeps the returned event in the CALLER_EVENT_IDX local, and pushes the
 * arguments back from the signature. After the call, or once per method in each kind of catch
 * handler, the return value or exception is passed with that event to afterInvocation. This is
 * guarded by a null check on the event local, which is cleared afterwards.
 */
package com.melsaro.opal.capture.inst;

import com.melsaro.apache.bcel.generic.ACONST_NULL;
import com.melsaro.apache.bcel.generic.BasicType;
import com.melsaro.apache.bcel.generic.BranchHandle;
import com.melsaro.apache.bcel.generic.ConstantPoolGen;
import com.melsaro.apache.bcel.generic.DUP;
import com.melsaro.apache.bcel.generic.DUP2;
import com.melsaro.apache.bcel.generic.DUP2_X1;
import com.melsaro.apache.bcel.generic.DUP_X2;
import com.melsaro.apache.bcel.generic.IFNULL;
import com.melsaro.apache.bcel.generic.INVOKEINTERFACE;
import com.melsaro.apache.bcel.generic.INVOKESTATIC;
import com.melsaro.apache.bcel.generic.InstructionHandle;
import com.melsaro.apache.bcel.generic.InstructionList;
import com.melsaro.apache.bcel.generic.InvokeInstruction;
import com.melsaro.apache.bcel.generic.NOP;
import com.melsaro.apache.bcel.generic.POP;
import com.melsaro.apache.bcel.generic.POP2;
import com.melsaro.apache.bcel.generic.SWAP;
import com.melsaro.apache.bcel.generic.Type;
import com.melsaro.diagnostics.common.util.ProfileReader;
import com.melsaro.opal.capture.api.IMethodSignature;

public class CallerMethod extends MethodInvocation
                          implements ICallerPoint {

public boolean equals(Object o) {
	return super.equals(o);
}

public boolean isCaller() {
	return true;
}

/**
 * HTTP correlation, JDBC SQL and synchronized caller points are merged into the other point;
 * another point of exactly this class is merged into this one.
 */
public int conflictsWith(IInstrumentationPoint ip) {
	if ((ip instanceof HttpCorrelationPoint) || (ip instanceof JdbcSQLPoint)) {
		return InstrumentationPointFactory.CONFLICT_AGGREGATE_OTHER;
	} else if (ip instanceof CallerSynchronizedMethod) {
		return InstrumentationPointFactory.CONFLICT_AGGREGATE_OTHER;
	} else if (ip.getClass().equals(this.getClass())) {
		return InstrumentationPointFactory.CONFLICT_AGGREGATE_SELF;
	}
	return InstrumentationPointFactory.CONFLICT_UNKNOWN;
}

public boolean generateBefore(InstrumentationData data, InstructionList il) {
boolean instanceFlag;

	// Only the controlling point emits code. The steps below must stay in this order, because each
	// one expects the stack shape the previous one left.
	if (!isControllingPoint(data)) return false;

	generateAggregateBefore(data, il);

	InvokeInstruction invoke = (InvokeInstruction)data.handle.getInstruction();
	MethodData md = data.location.calleeMethodData;
	instanceFlag = hasValidInstance(invoke, md.methodSignature);
	Type arguments[] = invoke.getArgumentTypes(data.getConstantPool());
	BeforeData bd = grabArgsAndInstance(data, arguments, il, instanceFlag, true);
	_generateBefore(data, il, bd, arguments);
	reconstructArguments(data, bd, arguments, il);
	return true;
}

/**
 * With an instance and no arguments the stack goes [inst, inst], then [inst, inst, loc] after the
 * load, [inst, event] after the call and [inst] after the store, so the invoke still finds its
 * receiver.
 */
protected void _generateBefore(InstrumentationData data, InstructionList il, BeforeData bd, Type [] arguments) {

	data.loadLocation(il);

	// The object and location are now the top two values; the aggregated synchronized point
	// duplicates them before beforeInvocation consumes them.
	if (data.aggregateData.callerSynchronizedMethod != null) {
		CallerSynchronizedMethod csm = data.aggregateData.callerSynchronizedMethod;
		csm.generateAggregatedBefore(data, il);
	}

	il.append(new INVOKESTATIC(bd.methodIndex));

	data.variableData.ASTORE(il, VariableData.CALLER_EVENT_IDX);
}

protected void reconstructArguments(InstrumentationData data, BeforeData bd, Type [] arguments, InstructionList il) {
ConstantPoolGen cpool;

	// A null BeforeData, or one with no captured signature, means the original arguments were
	// never taken off the stack, so there is nothing to rebuild.
	if (bd == null || bd.sig == null) return;

	// Pushes argument i from the signature's field arg(i+1), cast to the signature class, so the
	// invoke finds its arguments in order again. The signature is released only after the last
	// field is read.
	for (int i = 0; i < arguments.length; i++) {
		data.variableData.ALOAD(il, VariableData.SIGNATURE_IDX);
        il.append(data.createCheckCast(bd.sig.getType(data.classLoader)));
        il.append(data.createGetField(bd.sig.getClassName(data.classLoader),
              "arg" + (i + 1), arguments[i]));
    }

	// Now release the signature back to the pool
	data.variableData.ALOAD(il, VariableData.SIGNATURE_IDX);
	cpool = data.getConstantPool();
	int releaseMethod = cpool.addInterfaceMethodref(IMethodSignature.class.getName(), "releaseToPool", "()V");
	// The count 1 covers only the receiver, since releaseToPool takes no arguments.
	il.append(new INVOKEINTERFACE(releaseMethod, 1));
}

/**
 * Chooses the beforeInvocation variant and emits code so that its Object argument, when it takes
 * one, ends on top with the invoke's own operands kept below it. instanceExtracted records that
 * such an object was pushed.
 */
protected BeforeData grabArgsAndInstance(InstrumentationData data, Type [] arguments, InstructionList il, boolean instanceFlag, boolean signatureFlag) {
CallerMethod.BeforeData bd = new CallerMethod.BeforeData();

    ClassData cd = data.location.calleeMethodData.classData;
    if (arguments.length > 0) {
    	// When generating a synchronization merge, the instance has to be gathered
    	// together with the arguments.
    	boolean monitoredFlag = data.aggregateData.callerSynchronizedMethod != null;

    	// Argument capture is forced by bit 4 of the callee's flags or by the ARGS detail level.
    	boolean forceArgCapture = (data.location.calleeMethodData.flags & 4) != 0;
        if (detail.isEnabled(Detail.ARGS)) {
        	forceArgCapture = true;
        	detail.validateAggregateArgument(arguments, data.location.calleeMethodData);
        }
        if (!forceArgCapture) {
        
			if (instanceFlag) {
				// This succeeds only for one argument or for two single-word ones. For example,
				// two ints turn [inst, a, b] into [inst, a, b, inst].
				if (extractObjectInstance(il, arguments)) {
					bd.instanceExtracted = true;
					bd.methodIndex = data.getConstantPool().addMethodref(
						"com.melsaro.opal.capture.proxy.MethodCaptureProxy", "beforeInvocation", 
						"(Ljava/lang/Object;Lcom/melsaro/opal/capture/proxy/Location;)Ljava/lang/Object;");
				} else {
					// The receiver could not be copied past the arguments, so the location-only
					// variant is used and nothing is pushed.
					bd.methodIndex = data.getConstantPool().addMethodref(
						"com.melsaro.opal.capture.proxy.MethodCaptureProxy", "beforeInvocation", 
						"(Lcom/melsaro/opal/capture/proxy/Location;)Ljava/lang/Object;");
				}
			} else {
				// Load the current class reference
				BCELUtil.loadClassReference(data, il, cd.className);
				bd.instanceExtracted = true;
				bd.methodIndex = data.getConstantPool().addMethodref(
					"com.melsaro.opal.capture.proxy.MethodCaptureProxy", "beforeInvocation", 
					"(Ljava/lang/Object;Lcom/melsaro/opal/capture/proxy/Location;)Ljava/lang/Object;");
			}
        }

		// Now gather the arguments if we are so detailed
		if (forceArgCapture || (monitoredFlag && bd.instanceExtracted == false)) {
			// This is also reached when a synchronized merge found no extracted instance, because
			// that merge needs an object under the location.
			grabArgsBySignature(data, arguments, il, bd);
			bd.instanceExtracted = true;
			if (instanceFlag) {
				// Copies the receiver now on top; with signatureFlag the signature is placed under
				// the copy, giving [inst, sig, inst].
				il.append(new DUP());
				if (signatureFlag) {
					data.variableData.ALOAD(il, VariableData.SIGNATURE_IDX);
					il.append(new SWAP());
				}
				bd.methodIndex = data.getConstantPool().addMethodref(
					"com.melsaro.opal.capture.proxy.MethodCaptureProxy", "beforeInvocation", 
					MethodInvocation.PROXY_START_METHOD_SIGNATURE);
			} else {
				if (signatureFlag) {
					data.variableData.ALOAD(il, VariableData.SIGNATURE_IDX);
				}
				// Load the current class reference
				BCELUtil.loadClassReference(data, il, cd.className);
				bd.methodIndex = data.getConstantPool().addMethodref(
					"com.melsaro.opal.capture.proxy.MethodCaptureProxy", "beforeInvocation", 
					MethodInvocation.PROXY_START_METHOD_SIGNATURE);
			}
		}
    } else {
		if (instanceFlag) {
			il.append(new DUP());
			bd.instanceExtracted = true;
			bd.methodIndex = data.getConstantPool().addMethodref(
				"com.melsaro.opal.capture.proxy.MethodCaptureProxy", "beforeInvocation", 
				"(Ljava/lang/Object;Lcom/melsaro/opal/capture/proxy/Location;)Ljava/lang/Object;");
		} else {
			// We are a method with no args, and the instance is static, therefore we have
			// to give the serviceCall the class reference.
			// Load the current class reference
			BCELUtil.loadClassReference(data, il, cd.className);
			bd.instanceExtracted = true;
			bd.methodIndex = data.getConstantPool().addMethodref(
				"com.melsaro.opal.capture.proxy.MethodCaptureProxy", "beforeInvocation", 
				"(Ljava/lang/Object;Lcom/melsaro/opal/capture/proxy/Location;)Ljava/lang/Object;");
		}
    }        
	return bd;
}

protected void grabArgsBySignature(InstrumentationData data, Type [] arguments, InstructionList il, BeforeData bd) {
    SignatureClassFactory sigFactory = AbstractInstrumentationPoint.getSignatureFactory();
    bd.sig = sigFactory.generateSignatureGet(arguments, il, data.classLoader, data.getConstantPool());
    // Kept in a local so that reconstructArguments and the before call can load it again.
    data.variableData.ASTORE(il, VariableData.SIGNATURE_IDX);
}

public boolean generateAfter(InstrumentationData data, InstructionList il) {
	generateAggregateAfter(data, il);
	_generateAfter(data, il, false);
	return true;
}

public boolean generateEveryCatch(InstrumentationData data, InstructionList il){
	// Catch code is generated at most once per method; later calls return false and emit nothing.
	if (data.methodLists.callerMethodEveryCatchDone) return false;
	_generateAfter(data, il, true);
	data.methodLists.callerMethodEveryCatchDone = true;
	return true;
}

public boolean generateMethodCatch(InstrumentationData data, InstructionList il){
	if (data.methodLists.callerMethodMethodCatchDone) return false;
	_generateAfter(data, il, true);
	data.methodLists.callerMethodMethodCatchDone = true;
	return true;
}

protected void _generateAfter(InstrumentationData data, InstructionList il, boolean exceptionFlag) {

    // First check to make sure that the "MethodInvocation Data" variable is not null.  If it is,
    // the before call did not set it up and the after call is skipped.
    data.variableData.ALOAD(il, VariableData.CALLER_EVENT_IDX);
    // The target is a placeholder because the instruction after the after call does not exist yet;
    // it is reset to generateIfTarget's handle at the end.
    BranchHandle notInstrumentedBranch = il.append(new IFNULL(il.getEnd()));

    // generate the after call, with exception if necessary
    int methodID = -1;
    if (exceptionFlag) {
	    data.variableData.ALOAD(il, VariableData.EXCEPT_IDX);
		methodID = data.getConstantPool().addMethodref("com.melsaro.opal.capture.proxy.MethodCaptureProxy", "afterInvocation", "(Ljava/lang/Throwable;Ljava/lang/Object;)V");
	} else {
    	methodID = grabReturn(data, il);
	}

    // Place the service call data onto the stack, and terminate
    data.variableData.ALOAD(il, VariableData.CALLER_EVENT_IDX);
    // The stack is now [value, exception or null, event], matching the chosen afterInvocation
    // descriptor.
    il.append(new INVOKESTATIC(methodID));

    // Make sure and remove any reference left over
    il.append(new ACONST_NULL());
    data.variableData.ASTORE(il, VariableData.CALLER_EVENT_IDX);

	// Give our subclasses a chance to generate something here
	InstructionHandle nullCheckHandle = generateIfTarget(data, il, exceptionFlag);

    // Target the null check past the after call
    notInstrumentedBranch.setTarget(nullCheckHandle);
}

protected InstructionHandle generateIfTarget(InstrumentationData data, InstructionList il, boolean exceptionFlag) {
	// Default is to place an empty NOP just to have somewhere for the IF to go to	
	return il.append(new NOP());
}

protected Type getReturnType(InstrumentationData data) {
InvokeInstruction invoke = (InvokeInstruction)data.handle.getInstruction();
ConstantPoolGen cpool;

	cpool = data.getConstantPool();
	return invoke.getReturnType(cpool);
}

/**
 * Pushes a copy of the return value, leaving the original for the caller's own code, and returns
 * the matching afterInvocation index. For example, a long gets DUP2 and "(JLjava/lang/Object;)V",
 * and void gets null with the (Object, Object) overload.
 */
protected int grabReturn(InstrumentationData data, InstructionList il) {
int methodID = -1;

	Type returnType = getReturnType(data);
	if (returnType instanceof BasicType) {
		if (returnType == Type.VOID) {
    		il.append(new ACONST_NULL());
			methodID = data.getConstantPool().addMethodref("com.melsaro.opal.capture.proxy.MethodCaptureProxy", "afterInvocation", "(Ljava/lang/Object;Ljava/lang/Object;)V");
		} else {
			if (returnType.getSize() == 2) {
				// Two-word values need DUP2
				il.append(new DUP2());
			} else {
				il.append(new DUP());
			}
			String signature = "(" + returnType.getSignature() + "Ljava/lang/Object;)V";
			methodID = data.getConstantPool().addMethodref("com.melsaro.opal.capture.proxy.MethodCaptureProxy", "afterInvocation", signature);
		}
	} else {
		il.append(new DUP());
		methodID = data.getConstantPool().addMethodref("com.melsaro.opal.capture.proxy.MethodCaptureProxy", "afterInvocation", "(Ljava/lang/Object;Ljava/lang/Object;)V");
	}
	return methodID;
}

protected boolean extractObjectInstance(InstructionList il, Type [] arguments) {
boolean rv = true;

	switch (arguments.length) {
	case 0:
		rv = false;
	break;
	case 1:
		switch (arguments[0].getSize()) {
			case 1:
    			// [inst, a] becomes [inst, a, inst, a] after DUP2, then [inst, a, inst] after POP.
    			il.append(new DUP2());
    			il.append(new POP());
			break;
    		case 2:
    			// [inst, A] becomes [A, inst, A] after DUP2_X1, [A, inst] after POP2 and [inst, A,
    			// inst] after DUP_X2.
    			il.append(new DUP2_X1());
    			il.append(new POP2());
    			il.append(new DUP_X2());
			break;
    		default:
    			rv = false;
		}
	break;
	case 2:
		// Only two single-word arguments are handled
		if (arguments[0].getSize() == 1 && arguments[1].getSize() == 1) {
			il.append(new DUP2_X1());
			il.append(new POP2());
			il.append(new DUP_X2());
		} else {
			rv = false;
		}
	break;
	default:
		rv = false;
	}	
	return rv;
}

public CallerMethod(String methodEntry, ProfileReader pr, ScopeData sd, Detail d) {
	super(methodEntry, pr, sd, d);
}

/**
 * Carries from grabArgsAndInstance to the before call and to reconstructArguments the chosen
 * beforeInvocation index (-1 until set), the captured signature (null when the arguments stayed on
 * the stack) and whether an object for the proxy was pushed.
 */
protected class BeforeData {
int methodIndex = -1;
SignatureClassFactory.Signature sig = null;
boolean instanceExtracted = false;

	BeforeData() {
	}
}
}
