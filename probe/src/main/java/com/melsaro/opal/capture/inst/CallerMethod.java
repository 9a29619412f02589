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

public boolean generateBefore(InstrumentationData id, InstructionList il) {
boolean instanceFlag;

	if (!isControllingPoint(id)) return false;

	generateAggregateBefore(id, il);

	InvokeInstruction ii = (InvokeInstruction)id.handle.getInstruction();
	MethodData md = id.location.calleeMethodData;
	instanceFlag = hasValidInstance(ii, md.methodSignature);
	Type arguments[] = ii.getArgumentTypes(id.getConstantPool());
	BeforeData bd = grabArgsAndInstance(id, arguments, il, instanceFlag, true);
	_generateBefore(id, il, bd, arguments);
	reconstructArguments(id, bd, arguments, il);
	return true;
}

protected void _generateBefore(InstrumentationData id, InstructionList il, BeforeData bd, Type [] arguments) {

	id.loadLocation(il);

	if (id.aggregateData.callerSynchronizedMethod != null) {
		CallerSynchronizedMethod csm = id.aggregateData.callerSynchronizedMethod;
		csm.generateAggregatedBefore(id, il);
	}

	il.append(new INVOKESTATIC(bd.methodIndex));

	id.variableData.ASTORE(il, VariableData.CALLER_EVENT_IDX);
}

protected void reconstructArguments(InstrumentationData id, BeforeData bd, Type [] arguments, InstructionList il) {
ConstantPoolGen co;

	if (bd == null || bd.sig == null) return;

	for (int i = 0; i < arguments.length; i++) {
		id.variableData.ALOAD(il, VariableData.SIGNATURE_IDX);
        il.append(id.createCheckCast(bd.sig.getType(id.classLoader)));
        il.append(id.createGetField(bd.sig.getClassName(id.classLoader),
              "arg" + (i + 1), arguments[i]));
    }

	// Now release the signature back to the pool
	id.variableData.ALOAD(il, VariableData.SIGNATURE_IDX);
	co = id.getConstantPool();
	int releaseMethod = co.addInterfaceMethodref(IMethodSignature.class.getName(), "releaseToPool", "()V");
	il.append(new INVOKEINTERFACE(releaseMethod, 1));
}

protected BeforeData grabArgsAndInstance(InstrumentationData id, Type [] arguments, InstructionList il, boolean instanceFlag, boolean signatureFlag) {
CallerMethod.BeforeData bd = new CallerMethod.BeforeData();

    ClassData cd = id.location.calleeMethodData.classData;
    if (arguments.length > 0) {
    	// When generating a synchronization merge, the instance has to be gathered
    	// together with the arguments.
    	boolean monitoredFlag = id.aggregateData.callerSynchronizedMethod != null;

    	boolean forceArgCapture = (id.location.calleeMethodData.flags & 4) != 0;
        if (detail.isEnabled(Detail.ARGS)) {
        	forceArgCapture = true;
        	detail.validateAggregateArgument(arguments, id.location.calleeMethodData);
        }
        if (!forceArgCapture) {
        
			if (instanceFlag) {
				if (extractObjectInstance(il, arguments)) {
					bd.instanceExtracted = true;
					bd.methodIndex = id.getConstantPool().addMethodref(
						"com.melsaro.opal.capture.proxy.MethodCaptureProxy", "beforeInvocation", 
						"(Ljava/lang/Object;Lcom/melsaro/opal/capture/proxy/Location;)Ljava/lang/Object;");
				} else {
					bd.methodIndex = id.getConstantPool().addMethodref(
						"com.melsaro.opal.capture.proxy.MethodCaptureProxy", "beforeInvocation", 
						"(Lcom/melsaro/opal/capture/proxy/Location;)Ljava/lang/Object;");
				}
			} else {
				// Load the current class reference
				BCELUtil.loadClassReference(id, il, cd.className);
				bd.instanceExtracted = true;
				bd.methodIndex = id.getConstantPool().addMethodref(
					"com.melsaro.opal.capture.proxy.MethodCaptureProxy", "beforeInvocation", 
					"(Ljava/lang/Object;Lcom/melsaro/opal/capture/proxy/Location;)Ljava/lang/Object;");
			}
        }

		// Now gather the arguments if we are so detailed
		if (forceArgCapture || (monitoredFlag && bd.instanceExtracted == false)) {
			grabArgsBySignature(id, arguments, il, bd);
			bd.instanceExtracted = true;
			if (instanceFlag) {
				il.append(new DUP());
				if (signatureFlag) {
					id.variableData.ALOAD(il, VariableData.SIGNATURE_IDX);
					il.append(new SWAP());
				}
				bd.methodIndex = id.getConstantPool().addMethodref(
					"com.melsaro.opal.capture.proxy.MethodCaptureProxy", "beforeInvocation", 
					MethodInvocation.PROXY_START_METHOD_SIGNATURE);
			} else {
				if (signatureFlag) {
					id.variableData.ALOAD(il, VariableData.SIGNATURE_IDX);
				}
				// Load the current class reference
				BCELUtil.loadClassReference(id, il, cd.className);
				bd.methodIndex = id.getConstantPool().addMethodref(
					"com.melsaro.opal.capture.proxy.MethodCaptureProxy", "beforeInvocation", 
					MethodInvocation.PROXY_START_METHOD_SIGNATURE);
			}
		}
    } else {
		if (instanceFlag) {
			il.append(new DUP());
			bd.instanceExtracted = true;
			bd.methodIndex = id.getConstantPool().addMethodref(
				"com.melsaro.opal.capture.proxy.MethodCaptureProxy", "beforeInvocation", 
				"(Ljava/lang/Object;Lcom/melsaro/opal/capture/proxy/Location;)Ljava/lang/Object;");
		} else {
			// We are a method with no args, and the instance is static, therefore we have
			// to give the serviceCall the class reference.
			// Load the current class reference
			BCELUtil.loadClassReference(id, il, cd.className);
			bd.instanceExtracted = true;
			bd.methodIndex = id.getConstantPool().addMethodref(
				"com.melsaro.opal.capture.proxy.MethodCaptureProxy", "beforeInvocation", 
				"(Ljava/lang/Object;Lcom/melsaro/opal/capture/proxy/Location;)Ljava/lang/Object;");
		}
    }        
	return bd;
}

protected void grabArgsBySignature(InstrumentationData id, Type [] arguments, InstructionList il, BeforeData bd) {
    SignatureClassFactory sigFactory = AbstractInstrumentationPoint.getSignatureFactory();
    bd.sig = sigFactory.generateSignatureGet(arguments, il, id.classLoader, id.getConstantPool());
    id.variableData.ASTORE(il, VariableData.SIGNATURE_IDX);
}

public boolean generateAfter(InstrumentationData id, InstructionList il) {
	generateAggregateAfter(id, il);
	_generateAfter(id, il, false);
	return true;
}

public boolean generateEveryCatch(InstrumentationData id, InstructionList il){
	if (id.methodLists.callerMethodEveryCatchDone) return false;
	_generateAfter(id, il, true);
	id.methodLists.callerMethodEveryCatchDone = true;
	return true;
}

public boolean generateMethodCatch(InstrumentationData id, InstructionList il){
	if (id.methodLists.callerMethodMethodCatchDone) return false;
	_generateAfter(id, il, true);
	id.methodLists.callerMethodMethodCatchDone = true;
	return true;
}

protected void _generateAfter(InstrumentationData id, InstructionList il, boolean exceptionFlag) {

    // First check to make sure that the "MethodInvocation Data" variable is not null.  If it is,
    // the before call did not set it up and the after call is skipped.
    id.variableData.ALOAD(il, VariableData.CALLER_EVENT_IDX);
    BranchHandle notInstrumentedBranch = il.append(new IFNULL(il.getEnd()));

    // generate the after call, with exception if necessary
    int methodID = -1;
    if (exceptionFlag) {
	    id.variableData.ALOAD(il, VariableData.EXCEPT_IDX);
		methodID = id.getConstantPool().addMethodref("com.melsaro.opal.capture.proxy.MethodCaptureProxy", "afterInvocation", "(Ljava/lang/Throwable;Ljava/lang/Object;)V");
	} else {
    	methodID = grabReturn(id, il);
	}

    // Place the service call data onto the stack, and terminate
    id.variableData.ALOAD(il, VariableData.CALLER_EVENT_IDX);
    il.append(new INVOKESTATIC(methodID));

    // Make sure and remove any reference left over
    il.append(new ACONST_NULL());
    id.variableData.ASTORE(il, VariableData.CALLER_EVENT_IDX);

	// Give our subclasses a chance to generate something here
	InstructionHandle nullCheckHandle = generateIfTarget(id, il, exceptionFlag);

    // Target the null check past the after call
    notInstrumentedBranch.setTarget(nullCheckHandle);
}

protected InstructionHandle generateIfTarget(InstrumentationData id, InstructionList il, boolean exceptionFlag) {
	// Default is to place an empty NOP just to have somewhere for the IF to go to	
	return il.append(new NOP());
}

protected Type getReturnType(InstrumentationData id) {
InvokeInstruction ii = (InvokeInstruction)id.handle.getInstruction();
ConstantPoolGen co;

	co = id.getConstantPool();
	return ii.getReturnType(co);
}

protected int grabReturn(InstrumentationData id, InstructionList il) {
int methodID = -1;

	Type returnType = getReturnType(id);
	if (returnType instanceof BasicType) {
		if (returnType == Type.VOID) {
    		il.append(new ACONST_NULL());
			methodID = id.getConstantPool().addMethodref("com.melsaro.opal.capture.proxy.MethodCaptureProxy", "afterInvocation", "(Ljava/lang/Object;Ljava/lang/Object;)V");
		} else {
			if (returnType.getSize() == 2) {
				// Two-word values need DUP2
				il.append(new DUP2());
			} else {
				il.append(new DUP());
			}
			String signature = "(" + returnType.getSignature() + "Ljava/lang/Object;)V";
			methodID = id.getConstantPool().addMethodref("com.melsaro.opal.capture.proxy.MethodCaptureProxy", "afterInvocation", signature);
		}
	} else {
		il.append(new DUP());
		methodID = id.getConstantPool().addMethodref("com.melsaro.opal.capture.proxy.MethodCaptureProxy", "afterInvocation", "(Ljava/lang/Object;Ljava/lang/Object;)V");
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
    			il.append(new DUP2());
    			il.append(new POP());
			break;
    		case 2:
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

protected class BeforeData {
int methodIndex = -1;
SignatureClassFactory.Signature sig = null;
boolean instanceExtracted = false;

	BeforeData() {
	}
}
}
