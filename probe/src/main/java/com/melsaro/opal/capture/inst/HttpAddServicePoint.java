/*
 * Adds to the instrumented class a public service(HttpServletRequest, HttpServletResponse) method
 * that calls HttpServlet.service, wrapped in the correlation start and finally code inherited from
 * HttpCorrelationPoint. It is skipped when the class's constant pool already references
 * HttpServlet.service. generateMethodFinally adds nothing, because the finally code lives inside
 * the generated method.
 */
package com.melsaro.opal.capture.inst;

import com.melsaro.apache.bcel.Constants;
import com.melsaro.apache.bcel.generic.ALOAD;
import com.melsaro.apache.bcel.generic.ConstantPoolGen;
import com.melsaro.apache.bcel.generic.INVOKESPECIAL;
import com.melsaro.apache.bcel.generic.InstructionConstants;
import com.melsaro.apache.bcel.generic.InstructionList;
import com.melsaro.apache.bcel.generic.MethodGen;
import com.melsaro.apache.bcel.generic.NOP;
import com.melsaro.apache.bcel.generic.Type;
import com.melsaro.diagnostics.common.util.ProfileReader;

/**
 * Capture point for intercepting HttpServlet service.
 */
public class HttpAddServicePoint extends HttpCorrelationPoint {

	private static final String SERVICE_SIGNATURE = "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";

	public boolean generateMethodStart(InstrumentationData data,
			InstructionList ret) {
		ConstantPoolGen constants = data.getConstantPool();

		// lookupMethodref returns -1 when no such reference exists yet.
		int methodIndex = constants.lookupMethodref(
				"javax.servlet.http.HttpServlet", "service",
				SERVICE_SIGNATURE);
		if (methodIndex > -1) {
			// the class already references HttpServlet.service, so no
			// service override is added
			return false;
		}

		// A fresh list becomes the body of the new method, so nothing is appended to the caller's
		// list.
		ret = new InstructionList();
		// Sharing the constant pool means references added while building the method land in the
		// instrumented class's pool.
		InstrumentationData newData = new InstrumentationData(
				data.threadContext, data.originalJavaClass, data.classLoader,
				data.classLoaderInfo);
		newData.location = data.location;
		newData.setConstantPool(data.getConstantPool());
		
		MethodGen methodGen = new MethodGen(Constants.ACC_PUBLIC,
				Type.getReturnType(SERVICE_SIGNATURE),
				Type.getArgumentTypes(SERVICE_SIGNATURE), null, "service",
				"javax.servlet.http.HttpServlet", ret,
				newData.getConstantPool());
		MethodData methodData = data.methodToModify.classData.getMethod(
				"service", SERVICE_SIGNATURE);
		MethodInstrumenter methodInstrumenter = new MethodInstrumenter(newData,
				methodData, methodGen);

		super.generateMethodStart(newData, ret);

		// The NOP marks where the body after the correlation start begins.
		newData.handleData.methodStart = ret.append(new NOP());

		int methodRef = newData.getConstantPool().addMethodref(
				"javax.servlet.http.HttpServlet", "service", SERVICE_SIGNATURE);

		// this, request (slot 1) and response (slot 2) go to INVOKESPECIAL, which calls
		// HttpServlet's own service without virtual dispatch, so the new override never calls
		// itself.
		ret.append(InstructionConstants.THIS);
		ret.append(new ALOAD(1));
		ret.append(new ALOAD(2));
		ret.append(new INVOKESPECIAL(methodRef));

		ret.append(InstructionConstants.RETURN);

		// The finally code is generated before finishMethod, and the class receives the method
		// only after that.
		super.generateMethodFinally(newData, newData.methodLists.methodFinallyList);

		methodInstrumenter.finishMethod();
		data.classGen.addMethod(methodGen.getMethod());

		return true;
	}

	public boolean generateMethodFinally(InstrumentationData data,
			InstructionList list) {
		return false;
	}

	public HttpAddServicePoint(String name, ProfileReader reader,
			ScopeData scope, Detail detail) {
		super(name, reader, scope, detail, true);
	}
}
