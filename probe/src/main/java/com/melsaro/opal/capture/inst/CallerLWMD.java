/*
 * Passes an object from each matched call site to LWMDCaptureProxy.allocation, together with the
 * call location, after the call returns normally. The four-argument constructor registers this
 * point for java.util.Collection and adds sibling points for Map, Class.newInstance,
 * Constructor.newInstance and Object.clone, plus any points the LWMD class map builds.
 */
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

/**
 * Another point of this class and any other CallerAllocation are merged into this one. A plain
 * CallerMethod at the same site resolves in favour of this point.
 */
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

/**
 * Left empty, so none of CallerMethod._generateBefore's location load, beforeInvocation call or
 * caller event store is emitted here.
 */
protected void _generateBefore(InstrumentationData data, InstructionList il, CallerMethod.BeforeData bd, Type [] arguments) {
}

protected CallerMethod.BeforeData grabArgsAndInstance(InstrumentationData data, Type [] arguments, InstructionList il, boolean validInstance, boolean pushArgs) {

	// The null result makes reconstructArguments return at once, so no instructions are emitted
	// for this case.
	if (methodFlag == 512) {
		// Only mark the callee; no arguments or instance are gathered
		data.location.calleeMethodData.flags |= methodFlag;
		return null;
	}
	return super.grabArgsAndInstance(data, arguments, il, validInstance, pushArgs);
}

protected void _generateAfter(InstrumentationData data, InstructionList il, boolean exceptionFlag) {

	// Exception exits get no allocation report.
	if (!exceptionFlag) {
		// grabReturn is used only for its stack effect: it copies the return value, or pushes null
		// for void, and its method index is ignored. When neither test holds, the object the proxy
		// call consumes has to be on the stack already.
		if (methodFlag == 512 || !isControllingPoint(data)) {
			grabReturn(data, il);
		}
		generateAfterCall(data, il);
	}
}

/**
 * Expects the object to report on top of the stack; loading the location after it gives the
 * (Object, Location) order the proxy descriptor needs.
 */
protected void generateAfterCall(InstrumentationData data, InstructionList il) {
ConstantPoolGen cpool;

	data.loadLocation(il);
	cpool = data.getConstantPool();
	int methodIndex = cpool.addMethodref(PROXY_CLASS_NAME, PROXY_METHOD_NAME, PROXY_METHOD_SIGNATURE);
	il.append(new INVOKESTATIC(methodIndex));
}

public CallerLWMD(String methodEntry, ProfileReader pr, ScopeData sd, Detail d) {
	// This point covers collections; further points are made for maps,
	// reflective instantiation and clone.
	this(methodEntry, pr, sd, d, 256);
CallerLWMD lwmdPoint;

	className = new Expression("java.util.Collection");
	InstrumentationControl ic = AbstractInstrumentationPoint.getInstrumentationControl();

	// Add the map point
	lwmdPoint = new CallerLWMD(methodEntry, pr, sd, d, 256);
	lwmdPoint.className = new Expression("java.util.Map");
	ic.addPoint(lwmdPoint);

	// Add the Class.newInstance point
	lwmdPoint = new CallerLWMD(methodEntry, pr, sd, d, 512);
	lwmdPoint.className = new Expression("!java\\.lang\\.Class");
	lwmdPoint.methodKey = new Expression("newInstance ()Ljava/lang/Object;");
	ic.addPoint(lwmdPoint);

	// Add the Constructor.newInstance point
	lwmdPoint = new CallerLWMD(methodEntry, pr, sd, d, 512);
	lwmdPoint.className = new Expression("!java\\.lang\\.reflect\\.Constructor");
	lwmdPoint.methodKey = new Expression("!newInstance (.*)Ljava/lang/Object;");
	ic.addPoint(lwmdPoint);

	// Add the clone point
	lwmdPoint = new CallerLWMD(methodEntry, pr, sd, d, 512);
	lwmdPoint.className = new Expression("!java\\.lang\\.Object");
	lwmdPoint.methodKey = new Expression("clone ()Ljava/lang/Object;");
	ic.addPoint(lwmdPoint);

	LWMDClassMap lwmdClassMap = ic.getLWMDClassMap();
	// The class map is optional; when present it gets the same arguments to build its own points.
	if (lwmdClassMap != null) lwmdClassMap.generatePoints(methodEntry, pr, sd, d);
}

public CallerLWMD(String methodEntry, ProfileReader pr, ScopeData sd, Detail d, int flag) {
	super(methodEntry, pr, sd, d, flag);

	// Only flag 256 points match on the "!<init> .*" key, and that same string is then taken out
	// of ignoreMethodsList.
	if (flag == 256) {
		methodKey = new Expression("!<init> .*");
		ignoreMethodsList.remove("!<init> .*");
		heirarchyRecursionMode = 2;
	}
}
}
