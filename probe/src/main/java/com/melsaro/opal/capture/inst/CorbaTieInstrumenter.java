package com.melsaro.opal.capture.inst;

import com.melsaro.apache.bcel.generic.ALOAD;
import com.melsaro.apache.bcel.generic.ARETURN;
import com.melsaro.apache.bcel.generic.ASTORE;
import com.melsaro.apache.bcel.generic.ArrayType;
import com.melsaro.apache.bcel.generic.CHECKCAST;
import com.melsaro.apache.bcel.generic.ConstantPoolGen;
import com.melsaro.apache.bcel.generic.IFEQ;
import com.melsaro.apache.bcel.generic.INVOKEINTERFACE;
import com.melsaro.apache.bcel.generic.INVOKESTATIC;
import com.melsaro.apache.bcel.generic.INVOKEVIRTUAL;
import com.melsaro.apache.bcel.generic.InstructionList;
import com.melsaro.apache.bcel.generic.LLOAD;
import com.melsaro.apache.bcel.generic.LSTORE;
import com.melsaro.apache.bcel.generic.ObjectType;
import com.melsaro.apache.bcel.generic.PUSH;
import com.melsaro.apache.bcel.generic.Type;
import com.melsaro.diagnostics.common.util.ProfileReader;

/**
 * This keyword point listens for method invocations using the RMI protocol.
 * The point builds a method signature consisting of the <code>_invoke</code>
 * for subclasses of the <code>javax.rmi.CORBA.Tie</code> object.
 */
class CorbaTieInstrumenter extends CalleeMethod implements IKeywordInstrumentationPoint
{
	/* (non-Javadoc)
	 * @see com.melsaro.opal.capture.inst.IKeywordInstrumentationPoint#getKeyword()
	 */
	public String getKeyword()
	{
		return "rmi";
	}

	/* (non-Javadoc)
	 * @see com.melsaro.opal.capture.inst.IKeywordInstrumentationPoint#getKeywords()
	 */
	public int getKeywords()
	{
		return LocationData.KEY_RMI;
	}

	/**
	 * The keyword is not used for this point.
	 */
	public boolean shouldUseKeyword()
	{
		return false;
	}

	/*
	 * When the operation is "xinvoke", reads the method name, method hash, unique key and
	 * arguments from the input stream, dispatches to the capture proxy and writes the
	 * result into the reply stream.
	 */
	public boolean generateMethodStart(InstrumentationData data, InstructionList instList)
	{
		ConstantPoolGen cp = data.getConstantPool();

		int idxEquals = cp.addMethodref("java.lang.Object", "equals", "(Ljava/lang/Object;)Z");
		int idxReadValue =
			cp.addMethodref("org.omg.CORBA_2_3.portable.InputStream", "read_value", "(Ljava/lang/Class;)Ljava/io/Serializable;");
		int idxReadLongLong = cp.addMethodref("org.omg.CORBA.portable.InputStream", "read_longlong", "()J");
		int xinvoke =
			cp.addMethodref(
				((rmiCaptureProxyClass != null)
					? rmiCaptureProxyClass
					: (rmiCaptureProxyClass = loadClass("com.melsaro.opal.capture.proxy.RMICaptureProxy"))).getName(),
				"serverInvoke",
				"(Ljava/lang/Object;J[B[Ljava/lang/Object;Lcom/melsaro/opal/capture/proxy/Location;)Ljava/lang/Object;");
		int idxCreateReply =
			cp.addInterfaceMethodref("org.omg.CORBA.portable.ResponseHandler", "createReply", "()Lorg/omg/CORBA/portable/OutputStream;");
		int idxWriteAny =
			cp.addMethodref(
				"javax.rmi.CORBA.Util",
				"writeAny",
				"(Lorg/omg/CORBA/portable/OutputStream;Ljava/lang/Object;)V");

		int inputStreamIdx = cp.addClass("org.omg.CORBA_2_3.portable.InputStream");
		int stringClass = cp.addClass(String.class.getName());
		int objectArray = cp.addArrayClass(new ArrayType(Object.class.getName(), 1));
		int byteArray = cp.addArrayClass(new ArrayType(Type.BYTE, 1));

		int getTargetMethod = cp.addMethodref(data.classGen.getClassName(), "getTarget", "()Ljava/rmi/Remote;");

		int __in = data.methodGen.addLocalVariable("__in", new ObjectType("org.omg.CORBA_2_3.portable.InputStream"), instList.getStart(), instList.getEnd()).getIndex();

		int __methodName =
			data.methodGen.addLocalVariable("__methodName", Type.STRING, instList.getStart(), instList.getEnd()).getIndex();
		int __methodHash = data.methodGen.addLocalVariable("__methodHash", Type.LONG, instList.getStart(), instList.getEnd()).getIndex();
		int __key = data.methodGen.addLocalVariable("__uniqueKey", Type.STRING, instList.getStart(), instList.getEnd()).getIndex();
		int __arguments =
			data.methodGen.addLocalVariable("__arguments", new ArrayType(Type.OBJECT, 1), instList.getStart(), instList.getEnd()).getIndex();
		int __out =
			data
				.methodGen
				.addLocalVariable("outputStrean", new ObjectType("org.omg.CORBA.portable.OutputStream"), instList.getStart(), instList.getEnd())
				.getIndex();
		int __retVal = data.methodGen.addLocalVariable("returnVAlue", new ObjectType(Object.class.getName()), instList.getStart(), instList.getEnd()).getIndex();

		instList.append(new PUSH(cp, "xinvoke"));
		instList.append(new ALOAD(1));
		instList.append(new INVOKEVIRTUAL(idxEquals));

		instList.append(new IFEQ(data.handleData.methodStart));

		instList.append(new ALOAD(2));
		instList.append(new CHECKCAST(inputStreamIdx));
		instList.append(new ASTORE(__in));

		instList.append(new ALOAD(__in));
		BCELUtil.createClassConstant(data, instList, Type.STRING);
		instList.append(new INVOKEVIRTUAL(idxReadValue));
		instList.append(new CHECKCAST(stringClass));
		instList.append(new ASTORE(__methodName));

		instList.append(new ALOAD(__in));
		instList.append(new INVOKEVIRTUAL(idxReadLongLong));
		instList.append(new LSTORE(__methodHash));

		instList.append(new ALOAD(__in));
		BCELUtil.createClassConstant(data, instList, new ArrayType(Type.BYTE, 1));
		instList.append(new INVOKEVIRTUAL(idxReadValue));
		instList.append(new CHECKCAST(byteArray));
		instList.append(new ASTORE(__key));

		instList.append(new ALOAD(__in));
		BCELUtil.createClassConstant(data, instList, new ArrayType(Type.OBJECT, 1));
		instList.append(new INVOKEVIRTUAL(idxReadValue));
		instList.append(new CHECKCAST(objectArray));
		instList.append(new ASTORE(__arguments));

		instList.append(new ALOAD(0));
		instList.append(new INVOKEVIRTUAL(getTargetMethod));

		instList.append(new LLOAD(__methodHash));
		instList.append(new ALOAD(__key));

		instList.append(new ALOAD(__arguments));

		data.loadLocation(instList);

		instList.append(new INVOKESTATIC(xinvoke));
		instList.append(new ASTORE(__retVal));

		instList.append(new ALOAD(3));
		instList.append(new INVOKEINTERFACE(idxCreateReply, 1));
		instList.append(new ASTORE(__out));

		//output stream
		instList.append(new ALOAD(__out));
		instList.append(new ALOAD(__retVal));
		instList.append(new INVOKESTATIC(idxWriteAny));

		//return the output stream
		instList.append(new ALOAD(__out));
		instList.append(new ARETURN());

		return true;

	}

	/**
	 * @see com.melsaro.opal.capture.inst.CalleeMethod#generateMethodCatch(InstrumentationData, InstructionList)
	 */
	public boolean generateMethodCatch(InstrumentationData data, InstructionList instList)
	{
		return false;
	}

	/**
	 * @see com.melsaro.opal.capture.inst.CalleeMethod#generateEveryReturn(InstrumentationData, InstructionList)
	 */
	public boolean generateEveryReturn(InstrumentationData data, InstructionList instList)
	{
		return false;
	}

	/**
	 * @see com.melsaro.opal.capture.inst.CalleeMethod#generateMethodFinally(InstrumentationData, InstructionList)
	 */
	public boolean generateMethodFinally(InstrumentationData data, InstructionList instList)
	{
		return false;
	}
	
	/**
	 * Load a class and throw an error if not found.
	 * @param clazz class to load
	 * @return the class
	 */
	static Class loadClass(String clazz)
	{
		try
		{
			return Class.forName(clazz);
		}
		catch (ClassNotFoundException cnfe)
		{
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}		

	/**
	 * Constructor.
	 * @param name name of the point
	 * @param reader reader producing this point
	 * @param parentScope parent scope
	 * @param detailLevel level at which the point is scoped
	 */
	CorbaTieInstrumenter(String name, ProfileReader reader, ScopeData parentScope, Detail detailLevel)
	{
		super(name, reader, parentScope, detailLevel);
		className = new Expression("javax.rmi.CORBA.Tie");
		// the server dispatches intercepted calls to _invoke, so the point is set there
		methodKey = new Expression("!_invoke.*");
		heirarchyRecursionMode = 2;
	}

	/**
	 * loads the capture proxy class
	 */
	private static Class rmiCaptureProxyClass;
}
