package com.melsaro.opal.capture.inst;

import com.melsaro.apache.bcel.Constants;
import com.melsaro.apache.bcel.classfile.ClassParser;
import com.melsaro.apache.bcel.classfile.Field;
import com.melsaro.apache.bcel.classfile.JavaClass;
import com.melsaro.apache.bcel.classfile.Method;
import com.melsaro.apache.bcel.classfile.Utility;
import com.melsaro.apache.bcel.generic.AASTORE;
import com.melsaro.apache.bcel.generic.ACONST_NULL;
import com.melsaro.apache.bcel.generic.ALOAD;
import com.melsaro.apache.bcel.generic.ANEWARRAY;
import com.melsaro.apache.bcel.generic.ARETURN;
import com.melsaro.apache.bcel.generic.ATHROW;
import com.melsaro.apache.bcel.generic.ArrayType;
import com.melsaro.apache.bcel.generic.BasicType;
import com.melsaro.apache.bcel.generic.BranchInstruction;
import com.melsaro.apache.bcel.generic.CHECKCAST;
import com.melsaro.apache.bcel.generic.ClassGen;
import com.melsaro.apache.bcel.generic.ConstantPoolGen;
import com.melsaro.apache.bcel.generic.DUP;
import com.melsaro.apache.bcel.generic.FieldGen;
import com.melsaro.apache.bcel.generic.GOTO;
import com.melsaro.apache.bcel.generic.IFNULL;
import com.melsaro.apache.bcel.generic.IF_ICMPNE;
import com.melsaro.apache.bcel.generic.ILOAD;
import com.melsaro.apache.bcel.generic.INVOKESPECIAL;
import com.melsaro.apache.bcel.generic.INVOKESTATIC;
import com.melsaro.apache.bcel.generic.INVOKEVIRTUAL;
import com.melsaro.apache.bcel.generic.IRETURN;
import com.melsaro.apache.bcel.generic.InstructionFactory;
import com.melsaro.apache.bcel.generic.InstructionHandle;
import com.melsaro.apache.bcel.generic.InstructionList;
import com.melsaro.apache.bcel.generic.LDC;
import com.melsaro.apache.bcel.generic.MethodGen;
import com.melsaro.apache.bcel.generic.NEW;
import com.melsaro.apache.bcel.generic.ObjectType;
import com.melsaro.apache.bcel.generic.POP;
import com.melsaro.apache.bcel.generic.PUSH;
import com.melsaro.apache.bcel.generic.RETURN;
import com.melsaro.apache.bcel.generic.ReferenceType;
import com.melsaro.apache.bcel.generic.Type;
import com.melsaro.diagnostics.common.loader.AbstractModuleObject;
import com.melsaro.diagnostics.common.loader.IModule;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.opal.capture.api.ILoggerDefines;
import com.melsaro.opal.capture.api.IMethodSignature;
import com.melsaro.opal.capture.api.IObjectPool;
import com.melsaro.opal.capture.util.ProbeThreadContext;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * This class customizes the static instrumentation behavior by generating method
 * signatures that are sent to probes.
 * </p> 
 * 
 * <p>
 * As compared to sending an Object[] of all arguments, this approach favors
 * types, one for each unique method signature encountered. This has a negative
 * impact of requiring a class to be defined for each unique signature but
 * provides a positive impact by being more efficient during type manipulation.
 * </p>
 * 
 * <p> 
 * This class provides the main entry point to signature generation. It generates
 * the signature classes as well as the code that obtains them.
 * </p>
 */
public class SignatureClassFactory extends AbstractModuleObject implements
		ILoggerDefines {
	
	private static boolean TESTING = false;

	public static final String CLASS_PRE_NAME = "Arg";

	static final String OBJECTPOOL_FIELD_NAME = "objectPool";

	private Map classNameMap = new HashMap();

	private Map signatureMap = new HashMap();

	private boolean generateTypedReferences;

	private Type IM_SIG_TYPE = new ObjectType(IMethodSignature.class
			.getName());

	/**
	 * Initializes the module.  If <CODE>generate.typed.signature.references</CODE> is 
	 * true in the module properties (the default) then all type information will be
	 * retained when generating signature classes.
	 * 
	 * @param module
	 */
	public void initialize(IModule module) {
		final PropertiesUtil props = module.getModuleProperties();
		generateTypedReferences = props.getProperty(
				"generate.typed.signature.references", true);
		LoggerManager.log("com.melsaro.opal.capture.inst", Logger.INFO, 
				"Generating " + ((generateTypedReferences) ? "typed" : "Object") +  " references in signature classes.");
		super.initialize(module);
	}

	private String getHashCodeSuffix(int hashCode) {
		StringBuffer hashCodeSuffix = new StringBuffer("_");
		if (hashCode < 0) {
			hashCodeSuffix.append("0");
			hashCodeSuffix.append(hashCode * -1);
		} else
			hashCodeSuffix.append(hashCode);
		return hashCodeSuffix.toString();
	}

	public synchronized Signature getSignature(String generatedName,
			ClassLoader classLoader) {

		String hashCodeSuffix = getHashCodeSuffix(System
				.identityHashCode(classLoader));

		if (!generatedName.endsWith(hashCodeSuffix))
			return null;

		// Strip off _HASHID
		int separatorIndex = generatedName.lastIndexOf('_');
		String generatedNamePrefix = generatedName.substring(0, separatorIndex);

		// Get the signature associated with the prefix
		Signature ret = (Signature) this.classNameMap.get(generatedNamePrefix);

		// The result may be null; the class loader hash code suffix checked
		// above keeps the lookup specific to the ClassLoader.
		return ret;
	}

	public synchronized Signature getSignature(Type[] types) {
		
		String nameSignature = getClassNameSignature(types);
		Signature sig = (Signature) signatureMap.get(nameSignature);
		
		if (sig == null) {
			sig = generateClassName(nameSignature);
		}

		return sig;
	}

	/**
	 * Returns a signature constructed from the provided argument types.  The
	 * instructions are added to the instruction list passed into this
	 * method.  When this method exits the instructions list will contain the
	 * instrumentation code for obtaining the signature object.
	 * 
	 * @param types			the types of the method parameters to generate the signature for
	 * @param list			the instruction list to add instructions to
	 * @param classLoader	the class loader that will define the signature class
	 * @param constantPool	the constant pool to add any references to
	 * 
	 * @return	the signature object generated (used for comparison outside this method)
	 */
	public Signature generateSignatureGet(Type[] types, InstructionList list,
			ClassLoader classLoader, 
			ConstantPoolGen constantPool) {

		// Add the method reference to the instruction list
		Signature sig = getSignature(types);
		
		String methodSignature = constructGetSignature(types);
		
		String sigClassName = sig.getClassName(classLoader);
		int index = constantPool
				.addMethodref(sigClassName, "get", methodSignature);
		list.append(new INVOKESTATIC(index));
		
		// Load the class now so we don't have to do it dynamically later
		GeneratedClassHelper.loadGeneratedClass(classLoader, sigClassName, sig
				.getClassData(classLoader));
		
		return sig;
	}

	/**
	 * Calls the generate method and returns the results in a byte array
	 * 
	 * @param types 	the types of the method parameters to generate a signature for
	 * @return			a byte array containing the generated signature class.
	 */
	private byte[] generateClassBytes(Type[] types, Signature generatedSig, ClassLoader loader) {
		JavaClass generatedClass = generate(types, generatedSig, loader);

		byte[] ret = generatedClass.getBytes();

		if (TESTING)
			System.out.println(generatedClass.toString());

		if (ClassInstrumenter.isDumpingClasses())
			ClassInstrumenter._dumpClass(generatedClass.getClassName(), ret,
					ClassInstrumenter.instrumentedDumpDirectory,
					ProbeThreadContext.getContext().regex);

		return ret;
	}

	/**
	 * Generates the code for a class to represent the method signature. The
	 * class is generated based on the method signature.
	 * 
	 * @param types 			the types of the method parameters to generate a signature for
	 * @param generatedSig		the signature naming the generated class
	 * 
	 * @return					the generated class referred to by generatedSig.
	 */
	private JavaClass generate(Type[] types, Signature generatedSig, ClassLoader loader) {
		// public final class
		ClassGen classGen = new ClassGen(generatedSig.getClassName(loader),
				_getMethodSignatureClass().getName(), null, 17, null);

		// public constructor
		classGen.addEmptyConstructor(Constants.ACC_PUBLIC);

		ConstantPoolGen cpGen = classGen.getConstantPool();
		InstructionFactory factory = new InstructionFactory(classGen, cpGen);

		// Generate fields.
		Fields fields = generateFields(factory, types);

		// Generate methods.
		generateInitMethod(factory, types, fields.argFields);
		generateReleasedMethod(factory, types, fields.argFields);
		generateStaticInitializer(factory);
		generateStaticGet(factory, types);
		generateGetCount(factory, types.length);
		generateGetArg(factory, types, fields.argFields);
		generateSetArg(factory, types, fields.argFields);
		generateGetArgs(factory, types, fields.argFields);

		return classGen.getJavaClass();
	}

	private String getClassNameSignature(Type[] types) {
		StringBuffer name = new StringBuffer();

		for (int i = 0; i < types.length; i++) {
			name.append(types[i].getSignature());
		}

		return name.toString();
	}

	private Type[] getSignatureTypes(String signature) {
		return Type.getArgumentTypes("(" + signature + ")V");
	}

	/**
	 * Constructs a signature that returns a method signature based on the method signature.
	 * 
	 * @param types 	the types of the method parameters to generate a method signature for
	 * @return			the method signature string
	 */
	public String constructGetSignature(Type[] types) {
		return constructMethodSignature(types, IM_SIG_TYPE);
	}

	/**
	 * Constructs a method signature based on the parameters passed in.
	 * 
	 * @param types 		the types of the method parameters to generate a method signature for
	 * @param returnType	a type representing the return type of the method signature
	 * @return				the method signature string
	 */
	private String constructMethodSignature(Type[] types, Type returnType) {
		StringBuffer ret = new StringBuffer();
		ret.append("(");

		for (int i = 0; i < types.length; i++) {
			ret.append(types[i].getSignature());
		}

		ret.append(")");
		ret.append(returnType.getSignature());

		return ret.toString();
	}	
	
	private Signature generateClassName(String nameSignature) {

		final String fqName = "com.melsaro.opal.capture.gen." + CLASS_PRE_NAME;
		int hashCode = nameSignature.hashCode();
		Signature ret = null;

		String generatedName;
		do {
			generatedName = fqName + Integer.toHexString(hashCode);
			if (!classNameMap.containsKey(generatedName)) {
				ret = new Signature(generatedName, nameSignature);
				classNameMap.put(generatedName, ret);
				signatureMap.put(nameSignature, ret);
			} else {
				hashCode++;
			}
		} while (ret == null);

		return ret;
	}

	
	private static String namePortionOf(String fqn){
		int index = fqn.lastIndexOf('.');
		return fqn.substring(index+1);
	}
	
	
	public boolean generatingTypedReferences() {
		return this.generateTypedReferences;
	}

	///////////////////////////////////////////////////////////////////////////
	//////////////////////// Field Generation Methods /////////////////////////
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Generates the argN fields for the generated class.
	 * 
	 * @param factory	the instruction factory used for the ClassGen to add the fields to
	 * @param types		the array of types to use to generate the fields
	 */
	private Fields generateFields(InstructionFactory factory, Type[] types) {
		ClassGen classGen = factory.getClassGen();
		Fields fields = new Fields(types.length);

		for (int i = 0; i < types.length; i++) {
			// Determine the type to use.
			Type argType = types[i];
			if (!generatingTypedReferences() && !(types[i] instanceof BasicType))
				// If 'generating typed references' is disabled, and types[i] is
				// not a primitive,
				// convert the type to an Object
				argType = Type.OBJECT;

			// public field
			FieldGen fieldGen = new FieldGen(Constants.ACC_PUBLIC, argType, new StringBuffer(
					"arg").append(i + 1).toString(), factory.getConstantPool());
			fields.argFields[i] = fieldGen.getField();
			classGen.addField(fields.argFields[i]);
		}

		return fields;
	}

	private void _finalizeMethod(ClassGen classGen, MethodGen methodGen) {
		methodGen.removeNOPs();
		methodGen.setMaxStack();
		methodGen.setMaxLocals();
		classGen.addMethod(methodGen.getMethod());
	}

	///////////////////////////////////////////////////////////////////////////
	/////////////////// Method Generation and Invocation //////////////////////
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Generates the method that initializes the fields based on the method
	 * signature.
	 * 
	 * @param factory	the instruction factory used for the ClassGen to add the fields to
	 * @param types		the types of the method parameters
	 */
	private void generateInitMethod(InstructionFactory factory, Type[] types,
			Field[] fields) {
		String className = factory.getClassGen().getClassName();
		String[] argNames = new String[types.length];

		for (int i = 0; i < argNames.length; i++) {
			argNames[i] = new StringBuffer("arg").append(i).toString();
		}

		InstructionList list = new InstructionList();
		MethodGen methodGen = new MethodGen(Constants.ACC_PUBLIC, Type.VOID, types,
				argNames, "init", className, list, factory
						.getConstantPool());

		// Index will be 1 because of implicit parameter 'this'
		int index = 1;
		for (int i = 0; i < types.length; i++) {
			list.append(new ALOAD(0));
			list.append(InstructionFactory.createLoad(fields[i].getType(),
					index));
			list.append(factory.createPutField(className, fields[i].getName(),
					fields[i].getType()));
			index += types[i].getSize();
		}

		// Add the RETURN instruction.
		list.append(new RETURN());

		_finalizeMethod(factory.getClassGen(), methodGen);
	}

	/**
	 * Generates the method that 'frees' or 'releases' all fields that represent
	 * object types so that GC can reclaim the memory.
	 * 
	 * @param factory	the instruction factory used for the ClassGen to add the fields to
	 * @param types		the types of the method parameters
	 */
	private void generateReleasedMethod(InstructionFactory factory,
			Type[] types, Field[] fields) {
		String className = factory.getClassGen().getClassName();
		InstructionList list = new InstructionList();
		MethodGen methodGen = new MethodGen(Constants.ACC_PUBLIC, Type.VOID,
				null, null, "released", className, list, factory.getConstantPool());

		for (int i = 0; i < types.length; i++) {
			if (!(types[i] instanceof BasicType)) {
				list.append(new ALOAD(0));
				list.append(new ACONST_NULL());
				list.append(factory.createPutField(className, fields[i]
						.getName(), fields[i].getType()));
			}
		}

		list.append(new RETURN());

		_finalizeMethod(factory.getClassGen(), methodGen);
	}

	private void generateStaticInitializer(InstructionFactory factory) {
		// Generate the object field
		ClassGen classGen = factory.getClassGen();
		String className = classGen.getClassName();
		ConstantPoolGen cpGen = factory.getConstantPool();

		// Add the private static final field.
		FieldGen objectPoolField = new FieldGen(26, Type
				.getType(IObjectPool.class),
				OBJECTPOOL_FIELD_NAME, cpGen);
		classGen.addField(objectPoolField.getField());

		// Generate the public static init code
		InstructionList list = new InstructionList();
		MethodGen methodGen = new MethodGen(9, Type.VOID,
				new Type[0], new String[0], "<clinit>", className, list, cpGen);

		String sig = Utility.getSignature(classGen.getClassName());
		BCELUtil.createClassConstant(factory, list, Type.getType(sig));
		int getSignaturePoolRef = cpGen.addMethodref(_getMethodSignatureClass()
				.getName(), "getSignaturePool", "(Ljava/lang/Class;)L"
				+ IObjectPool.class.getName().replace('.', '/') + ";");

		list.append(new INVOKESTATIC(getSignaturePoolRef));
		list.append(factory.createPutStatic(className, OBJECTPOOL_FIELD_NAME,
				Type.getType(IObjectPool.class)));

		list.append(new RETURN());

		_finalizeMethod(factory.getClassGen(), methodGen);
	}

	private void generateStaticGet(InstructionFactory factory, Type[] types) {
		String className = factory.getClassGen().getClassName();
		ConstantPoolGen cpGen = factory.getConstantPool();

		String[] argNames = new String[types.length];

		for (int i = 0; i < argNames.length; i++) {
			argNames[i] = new StringBuffer("arg").append(i).toString();
		}

		InstructionList list = new InstructionList();
		// public static
		MethodGen methodGen = new MethodGen(9, IM_SIG_TYPE,
				types, argNames, "get", className, list, factory
						.getConstantPool());

		Type iObjectPool = Type.getType(IObjectPool.class);
		list.append(factory.createGetStatic(className,
				OBJECTPOOL_FIELD_NAME, iObjectPool));
		list.append(new DUP());

		// IFNULL
		BranchInstruction ifPooling = new IFNULL(list.getEnd());
		list.append(ifPooling);

		// Get the object.
		int getObjectIndex = cpGen.addMethodref(_getMethodSignatureClass()
				.getName(), "getObject", "(L"
				+ IObjectPool.class.getName().replace('.', '/') + ";)L"
				+ IMethodSignature.class.getName().replace('.', '/')
				+ ";");
		ReferenceType signatureType = new ObjectType(className);
		list.append(new INVOKESTATIC(getObjectIndex));
		list.append(factory.createCheckCast(signatureType));

		// GOTO
		BranchInstruction elseBranch = new GOTO(list.getEnd());
		list.append(elseBranch);

		// No pool: create a new instance
		int classNameIndex = cpGen.addClass(className);
		ifPooling.setTarget(list.append(new POP()));
		list.append(new NEW(classNameIndex));
		list.append(new DUP());
		int constructorIndex = cpGen.addMethodref(className, "<init>", "()V");
		list.append(new INVOKESPECIAL(constructorIndex));
		elseBranch.setTarget(list.append(new DUP()));

		// Load the arguments for the invoke to init
		int index = 0;
		for (int i = 0; i < types.length; i++) {
			list.append(InstructionFactory.createLoad(types[i], index));
			index += types[i].getSize();
		}

		// Invoke the init method.
		int initIndex = cpGen.addMethodref(className, "init",
				constructMethodSignature(types, Type.VOID));
		list.append(new INVOKEVIRTUAL(initIndex));

		// Add the return.
		list.append(new ARETURN());

		// NOW add the method to the class
		_finalizeMethod(factory.getClassGen(), methodGen);
	}

	private void generateGetCount(InstructionFactory factory, int count) {
		String className = factory.getClassGen().getClassName();
		InstructionList list = new InstructionList();
		MethodGen methodGen = new MethodGen(Constants.ACC_PUBLIC, Type.INT,
				null, null, "getArgCount", className, list, factory.getConstantPool());

		list.append(new PUSH(factory.getConstantPool(), count));
		list.append(new IRETURN());

		_finalizeMethod(factory.getClassGen(), methodGen);
	}

	private void generateGetArg(InstructionFactory factory, Type[] types,
			Field[] fields) {
		String className = factory.getClassGen().getClassName();
		InstructionList list = new InstructionList();
		MethodGen methodGen = new MethodGen(Constants.ACC_PUBLIC, Type.OBJECT,
				new Type[] { Type.INT }, new String[] { "index" }, "getArg",
				className, list, factory.getConstantPool());

		BranchInstruction[] ifChecks = new BranchInstruction[types.length];
		InstructionHandle[] ifTargets = new InstructionHandle[types.length];

		for (int i = 0; i < types.length; i++) {
			ifTargets[i] = list.append(new ILOAD(1));
			list.append(factory.createConstant(new Integer(i + 1)));
			ifChecks[i] = new IF_ICMPNE(ifTargets[i]);
			list.append(ifChecks[i]);

			list.append(new ALOAD(0));
			list.append(factory.createGetField(className, fields[i].getName(),
					fields[i].getType()));
			BCELUtil.wrapPrimitive(factory, list, types[i]);
			list.append(new ARETURN());
		}

		// Add the block throwing for an invalid index
		InstructionList catchBlock = new InstructionList();
		addInvalidIndexException(factory, catchBlock, "argument");
		InstructionHandle catchStart = catchBlock.getStart();
		list.append(catchBlock);

		// Now set the targets for the IfInstructions we built.
		for (int i = 0; i < ifChecks.length; i++) {
			if (i < (ifChecks.length - 1)) {
				ifChecks[i].setTarget(ifTargets[i + 1]);
			} else {
				ifChecks[i].setTarget(catchStart);
			}
		}

		_finalizeMethod(factory.getClassGen(), methodGen);
	}

	private void generateSetArg(InstructionFactory factory, Type[] types,
			Field[] fields) {
		String className = factory.getClassGen().getClassName();
		ConstantPoolGen cpGen = factory.getConstantPool();
		InstructionList list = new InstructionList();
		MethodGen methodGen = new MethodGen(Constants.ACC_PUBLIC, Type.VOID,
				new Type[] { Type.INT, Type.OBJECT }, new String[] { "index",
						"arg" }, "setArg", className, list, cpGen);

		BranchInstruction[] ifChecks = new BranchInstruction[types.length];
		InstructionHandle[] ifTargets = new InstructionHandle[types.length];

		for (int i = 0; i < types.length; i++) {
			ifTargets[i] = list.append(new ILOAD(1));
			list.append(factory.createConstant(new Integer(i + 1)));
			ifChecks[i] = new IF_ICMPNE(ifTargets[i]);
			list.append(ifChecks[i]);

			list.append(new ALOAD(0));
			list.append(new ALOAD(2));

			if (types[i] instanceof BasicType) {
				BCELUtil.unwrapPrimitive(factory, list, types[i]);
			} else if (generatingTypedReferences()) {
				// We're creating typed references.
				int index = -1;
				if (types[i] instanceof ObjectType)
					index = cpGen.addClass((ObjectType) types[i]);
				else if (types[i] instanceof ArrayType)
					index = cpGen.addArrayClass((ArrayType) types[i]);

				if (index >= 0)
					list.append(new CHECKCAST(index));
			}

			list.append(factory.createPutField(className, fields[i].getName(),
					fields[i].getType()));
			list.append(new RETURN());
		}

		// Add the block throwing for an invalid index
		InstructionList catchBlock = new InstructionList();
		addInvalidIndexException(factory, catchBlock, "argument");
		InstructionHandle catchStart = catchBlock.getStart();
		list.append(catchBlock);

		// Now set the targets for the IfInstructions we built.
		for (int i = 0; i < ifChecks.length; i++) {
			if (i < (ifChecks.length - 1)) {
				ifChecks[i].setTarget(ifTargets[i + 1]);
			} else {
				ifChecks[i].setTarget(catchStart);
			}
		}

		_finalizeMethod(factory.getClassGen(), methodGen);
	}

	private void generateGetArgs(InstructionFactory factory, Type[] types,
			Field[] fields) {
		String className = factory.getClassGen().getClassName();
		ConstantPoolGen cpGen = factory.getConstantPool();
		InstructionList list = new InstructionList();
		MethodGen methodGen = new MethodGen(Constants.ACC_PUBLIC, new ArrayType(
				Type.OBJECT, 1), null, null, "getArgs", className, list, cpGen);

		list.append(factory.createConstant(new Integer(types.length)));
		int index = cpGen.addClass(Type.OBJECT);
		list.append(new ANEWARRAY(index));

		for (int i = 0; i < types.length; i++) {
			list.append(new DUP());
			list.append(factory.createConstant(new Integer(i)));
			list.append(new ALOAD(0));
			list.append(factory.createGetField(className, fields[i].getName(),
					fields[i].getType()));
			BCELUtil.wrapPrimitive(factory, list, types[i]);
			list.append(new AASTORE());
		}

		list.append(new ARETURN());

		_finalizeMethod(factory.getClassGen(), methodGen);
	}

	private void addInvalidIndexException(InstructionFactory factory,
			InstructionList list, String exceptionMessage) {
		ConstantPoolGen cpGen = factory.getConstantPool();
		// Grab a new class reference for IllegalArgumentException and add it to
		// the pool.
		int index = cpGen.addClass(IllegalArgumentException.class
				.getName());
		list.append(new NEW(index));
		list.append(new DUP());

		// Grab a new class reference for StringBuffer and add it to the pool.
		index = cpGen.addClass(StringBuffer.class.getName());
		list.append(new NEW(index));
		list.append(new DUP());

		// Add string to build exception message and invoke StringBuffer init
		index = cpGen.addString(new StringBuffer().append("Invalid ").append(
				exceptionMessage).append(" index: ").toString());
		list.append(new LDC(index));
		index = cpGen.addMethodref(StringBuffer.class.getName(), "<init>",
				"(Ljava/lang/String;)V");
		list.append(new INVOKESPECIAL(index));

		// Append int index.
		list.append(new ILOAD(1));
		index = cpGen.addMethodref(StringBuffer.class.getName(), "append",
				"(I)Ljava/lang/StringBuffer;");
		list.append(new INVOKEVIRTUAL(index));

		// Invoke toString to obtain the exception message.
		index = cpGen.addMethodref(Object.class.getName(), "toString",
				"()Ljava/lang/String;");
		list.append(new INVOKEVIRTUAL(index));

		// Invoke IllegalArgumentException's init and perform the ATHROW.
		index = cpGen.addMethodref(IllegalArgumentException.class.getName(), "<init>",
				"(Ljava/lang/String;)V");
		list.append(new INVOKESPECIAL(index));
		list.append(new ATHROW());
	}

	private static Class methodSignatureClass;

	private static Class _getMethodSignatureClass() {
		if (methodSignatureClass == null)
			methodSignatureClass = lookupClass("com.melsaro.opal.capture.proxy.MethodSignature");

		return methodSignatureClass;
	}

	///////////////////////////////////////////////////////////////////////////
	/////////////////////////////// Inner Classes /////////////////////////////
	///////////////////////////////////////////////////////////////////////////

	private class Fields {
		public Field[] argFields;

		public Fields(int fieldsLength) {
			argFields = new Field[fieldsLength];
		}
	}

	protected class Signature {
		private String signature;

		private String classNamePrefix;

		public String toString() {
			return new StringBuffer().append("Signature [")
			.append(signature)
			.append(" ] prefix : ")
			.append(classNamePrefix)
			.toString();
		}

		public String toString (ClassLoader loader){
			return new StringBuffer().append("Signature [")
			.append(signature)
			.append(" ] name : ")
			.append(getClassName(loader))
			.toString();
		}

		public byte[] getClassData(ClassLoader loader) {

			Type[] types = getSignatureTypes(signature);

			return SignatureClassFactory.this.generateClassBytes(types, this, loader);

		}

		public String getClassName(ClassLoader loader) {

			// classNamePrefix + class loader hash code suffix
			return new StringBuffer()
					.append(classNamePrefix)
					.append(
							getHashCodeSuffix(System
									.identityHashCode(loader))).toString();
		}

		public ReferenceType getType(ClassLoader loader) {
			return new ObjectType(getClassName(loader));
		}

		public Signature(String classNamePrefix, String signature) {
			this.signature = signature;
			this.classNamePrefix = classNamePrefix;
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// Debug/Test methods.
	///////////////////////////////////////////////////////////////////////////
	public static void main(String[] args) throws Exception {
		TESTING = true;
		SignatureClassFactory factory = new SignatureClassFactory();

		String className = args[0];
		String methodName = args[1];

		Class loadedClass = Class.forName(className);
		System.out.println("CLASS: " + loadedClass);
		ClassLoader cl = loadedClass.getClassLoader();
		System.out.println("CLASS LOADER: " + cl);
		String name = loadedClass.getName().replace('.', '/').concat(".class");

		ClassParser cp = new ClassParser(cl.getResourceAsStream(name), null);
		JavaClass jc = cp.parse();

		Method[] methods = jc.getMethods();

		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getName().equals(methodName)) {
				Signature sig = factory.getSignature(methods[i]
						.getArgumentTypes());
				System.out.println("Generated class name: "
						+ sig.getClassName(cl));
				File dir = new File("scf/com/melsaro/opal/capture/gen");
				dir.mkdirs();
				File dumpFile = new File(dir, namePortionOf(sig
							.getClassName(cl)) + ".class");
				FileOutputStream fos = new FileOutputStream(dumpFile);
				byte[] bytes = sig.getClassData(cl);
				for (int j = 0; j < bytes.length; j++)
					fos.write(bytes[j]);
				fos.close();
				System.out.println("Generated class file: "
						+ dumpFile.getAbsolutePath());

				// Test the generated class
				new SignatureClassFactoryClosure(bytes);
			}
		}
	}

	static Class lookupClass(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
