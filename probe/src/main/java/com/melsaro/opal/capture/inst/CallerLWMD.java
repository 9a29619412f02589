package com.melsaro.opal.capture.inst;

import com.melsaro.apache.bcel.generic.ConstantPoolGen;
import com.melsaro.apache.bcel.generic.INVOKESTATIC;
import com.melsaro.apache.bcel.generic.InstructionList;
import com.melsaro.apache.bcel.generic.Type;
import com.melsaro.diagnostics.common.util.ProfileReader;

public class CallerLWMD extends CallerAllocation
                        implements IKeywordInstrumentationPoint {

protected static final String PROXY_CLASS_NAME = "com.melsaro.opal.capture.proxy.LWMDCaptureProxy";
protected static final String PROXY_METHOD_NAME = "allocation";
protected static final String PROXY_METHOD_SIGNATURE = "(Ljava/lang/Object;Lcom/melsaro/opal/capture/proxy/Location;)V";

public int conflictsWith(IInstrumentationPoint ip) {
	if (ip.getClass().equals(this.getClass())) {
		return InstrumentationPointFactory.CONFLICT_AGGREGATE_SELF;
	} else if (ip instanceof CallerAllocation) {
		return InstrumentationPointFactory.CONFLICT_AGGREGATE_SELF;
	} else if (ip instanceof CallerMethod) {
		return InstrumentationPointFactory.CONFLICT_USE_SELF;
	}
	return InstrumentationPointFactory.CONFLICT_UNKNOWN;
}

public boolean equals(Object o) {
	return super.equals(o);
}

public String getKeyword() {
	return LWMD_KEYWORD;
}

public int getKeywords() {
	return LocationData.KEY_LWMD;
}

public boolean shouldUseKeyword() {
	return false;
}

protected void _generateBefore(InstrumentationData id, InstructionList il, CallerMethod.BeforeData bd, Type [] arguments) {
}

protected CallerMethod.BeforeData grabArgsAndInstance(InstrumentationData id, Type [] arguments, InstructionList il, boolean validInstance, boolean pushArgs) {

	if (methodFlag == 512) {
		// Only mark the callee; no arguments or instance are gathered
		id.location.calleeMethodData.flags |= methodFlag;
		return null;
	}
	return super.grabArgsAndInstance(id, arguments, il, validInstance, pushArgs);
}

protected void _generateAfter(InstrumentationData id, InstructionList il, boolean exceptionFlag) {

	if (!exceptionFlag) {
		if (methodFlag == 512 || !isControllingPoint(id)) {
			grabReturn(id, il);
		}
		generateAfterCall(id, il);
	}
}

protected void generateAfterCall(InstrumentationData id, InstructionList il) {
ConstantPoolGen co;

	id.loadLocation(il);
	co = id.getConstantPool();
	int methodIndex = co.addMethodref(PROXY_CLASS_NAME, PROXY_METHOD_NAME, PROXY_METHOD_SIGNATURE);
	il.append(new INVOKESTATIC(methodIndex));
}

public CallerLWMD(String methodEntry, ProfileReader pr, ScopeData sd, Detail d) {
	// This point covers collections; further points are made for maps,
	// reflective instantiation and clone.
	this(methodEntry, pr, sd, d, 256);
CallerLWMD clwmd;

	className = new Expression("java.util.Collection");
	InstrumentationControl ic = AbstractInstrumentationPoint.getInstrumentationControl();

	// Add the map point
	clwmd = new CallerLWMD(methodEntry, pr, sd, d, 256);
	clwmd.className = new Expression("java.util.Map");
	ic.addPoint(clwmd);

	// Add the Class.newInstance point
	clwmd = new CallerLWMD(methodEntry, pr, sd, d, 512);
	clwmd.className = new Expression("!java\\.lang\\.Class");
	clwmd.methodKey = new Expression("newInstance ()Ljava/lang/Object;");
	ic.addPoint(clwmd);

	// Add the Constructor.newInstance point
	clwmd = new CallerLWMD(methodEntry, pr, sd, d, 512);
	clwmd.className = new Expression("!java\\.lang\\.reflect\\.Constructor");
	clwmd.methodKey = new Expression("!newInstance (.*)Ljava/lang/Object;");
	ic.addPoint(clwmd);

	// Add the clone point
	clwmd = new CallerLWMD(methodEntry, pr, sd, d, 512);
	clwmd.className = new Expression("!java\\.lang\\.Object");
	clwmd.methodKey = new Expression("clone ()Ljava/lang/Object;");
	ic.addPoint(clwmd);

	LWMDClassMap lwmdcm = ic.getLWMDClassMap();
	if (lwmdcm != null) lwmdcm.generatePoints(methodEntry, pr, sd, d);
}

public CallerLWMD(String methodEntry, ProfileReader pr, ScopeData sd, Detail d, int flag) {
	super(methodEntry, pr, sd, d, flag);

	if (flag == 256) {
		methodKey = new Expression("!<init> .*");
		ignoreMethodsList.remove("!<init> .*");
		heirarchyRecursionMode = 2;
	}
}
}
