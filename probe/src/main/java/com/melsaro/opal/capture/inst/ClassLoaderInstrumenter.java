package com.melsaro.opal.capture.inst;

import com.melsaro.apache.bcel.classfile.Constant;
import com.melsaro.apache.bcel.classfile.Method;
import com.melsaro.apache.bcel.generic.ALOAD;
import com.melsaro.apache.bcel.generic.ARETURN;
import com.melsaro.apache.bcel.generic.ARRAYLENGTH;
import com.melsaro.apache.bcel.generic.ASTORE;
import com.melsaro.apache.bcel.generic.ArrayType;
import com.melsaro.apache.bcel.generic.BranchHandle;
import com.melsaro.apache.bcel.generic.BranchInstruction;
import com.melsaro.apache.bcel.generic.ClassGen;
import com.melsaro.apache.bcel.generic.ConstantPoolGen;
import com.melsaro.apache.bcel.generic.ICONST;
import com.melsaro.apache.bcel.generic.IFEQ;
import com.melsaro.apache.bcel.generic.IFNONNULL;
import com.melsaro.apache.bcel.generic.IFNULL;
import com.melsaro.apache.bcel.generic.ILOAD;
import com.melsaro.apache.bcel.generic.INVOKESPECIAL;
import com.melsaro.apache.bcel.generic.INVOKESTATIC;
import com.melsaro.apache.bcel.generic.INVOKEVIRTUAL;
import com.melsaro.apache.bcel.generic.ISTORE;
import com.melsaro.apache.bcel.generic.InstructionFactory;
import com.melsaro.apache.bcel.generic.InstructionHandle;
import com.melsaro.apache.bcel.generic.InstructionList;
import com.melsaro.apache.bcel.generic.LDC;
import com.melsaro.apache.bcel.generic.LocalVariableGen;
import com.melsaro.apache.bcel.generic.MethodGen;
import com.melsaro.apache.bcel.generic.NOP;
import com.melsaro.apache.bcel.generic.ObjectType;
import com.melsaro.apache.bcel.generic.RETURN;
import com.melsaro.apache.bcel.generic.Type;
import com.melsaro.opal.capture.proxy.ProbeEnvironment;

import java.lang.reflect.Modifier;

public class ClassLoaderInstrumenter extends InstructionFactory {
    private static final String DEFINE_CLASS0_SIGNATURE_1 =
            "(Ljava/lang/String;[BIILjava/security/ProtectionDomain;)Ljava/lang/Class;";
    private static final String DEFINE_CLASS0_SIGNATURE_2 =
            "(Ljava/lang/String;[BII)Ljava/lang/Class;";

    private static final String DEFINE_CLASS0_SIGNATURE_3 =
            "(Ljava/lang/String;[BIILjava/security/ProtectionDomain;" +
                    "[Ljava/security/cert/Certificate;[B)Ljava/lang/Class;";
    private static final String DEFINE_CLASS_IMPL_SIGNATURE =
            "(Ljava/lang/String;[BII)Ljava/lang/Class;";
    private static final String SECURE_CLASS_LOADER_DEFINE_CLASS =
        "(Ljava/lang/String;[BIILjava/security/CodeSource;)Ljava/lang/Class;";

    private static final SigInfo[] sigInfos = new SigInfo[] {
        new SigInfo("java.lang.ClassLoader", "defineClass0", DEFINE_CLASS0_SIGNATURE_1, 0, 1, 2, 3, 4),
        new SigInfo("java.lang.ClassLoader", "defineClass0", DEFINE_CLASS0_SIGNATURE_2, 0, 1, 2, 3, 4),
        new SigInfo("java.lang.ClassLoader", "defineClass0", DEFINE_CLASS0_SIGNATURE_3, 0, 1, 2, 3, 4),
        new SigInfo("java.lang.ClassLoader", "defineClassImpl", DEFINE_CLASS_IMPL_SIGNATURE, 0, 1, 2, 3, 4),
    };

    private static final SigInfo[] signaturesToReplaceWithPreprocess = new SigInfo[] {
        new SigInfo("java.lang.ClassLoader",
            "defineClass",
            DEFINE_CLASS0_SIGNATURE_1,
            0, 1, 2, 3, 4),

        new SigInfo("java.lang.ClassLoader",
            "defineClass",
            DEFINE_CLASS0_SIGNATURE_2,
            0, 1, 2, 3, 4),

        new SigInfo("java.lang.ClassLoader",
            "defineClass",
            DEFINE_CLASS0_SIGNATURE_3,
            0, 1, 2, 3, 4),
        new SigInfo("java.security.SecureClassLoader",
                        "defineClass",
                        SECURE_CLASS_LOADER_DEFINE_CLASS,
                        0, 1, 2, 3, 4),
    };



    private static final String LOAD_CLASS_METHOD_NAME = "loadClass";
    private static final String LOAD_CLASS_METHOD_SIGNATURE =
            "(Ljava/lang/String;Z)Ljava/lang/Class;";
      private static final String LOAD_CLASS_METHOD_SIGNATURE2 =
                "(Ljava/lang/String;)Ljava/lang/Class;";
    private static final String FIND_CLASS_METHOD_NAME = "findClass";
    private static final String FIND_CLASS_METHOD_SIGNATURE =
            "(Ljava/lang/String;)Ljava/lang/Class;";

    public static final String MERC_LOAD_CLASS_METHOD_NAME = "merc_loadClass";

    private static final String ORIG_LOAD_CLASS_METHOD_NAME = "orig_loadClass";

    private static final String PROXY_CLASS_NAME =
            "com.melsaro.opal.capture.proxy.InstrumenterProxy";
    private static final String PROXY_LOAD_METHOD_NAME = "instrument";
    private static final String PROXY_LOAD_METHOD_SIGNATURE =
            "(Ljava/lang/String;Ljava/lang/ClassLoader;[BII)[B";

    private static final String PROXY_PREPROCESS_METHOD_NAME = "preProcess";
    private static final String PROXY_PREPROCESS_METHOD_SIGNATURE =
            "(Ljava/lang/ClassLoader;Ljava/lang/String;[BII)V";

    private static final String PROXY_FIND_METHOD_NAME = "findGeneratedClass";
    private static final String PROXY_FIND_METHOD_SIGNATURE =
            "(Ljava/lang/String;Ljava/lang/ClassLoader;)[B";

    private final boolean instrumentFindClass;

    private final boolean definePreProcess;

    public boolean instrument(InstrumentationData data) {
        return instrument(data.classGen);
    }

    public boolean instrument(ClassGen classGen) {
        setClassGen(classGen);
        setConstantPool(classGen.getConstantPool());
        String className = classGen.getClassName();
        boolean instrumented = false;

        boolean isSuperClass = className.equals(
                            ClassLoader.class.getName());

        // java.lang.ClassLoader itself gets its native define methods wrapped;
        // other loaders get their defineClass calls routed through preprocessing.
        if (isSuperClass) {
            if (replaceDefineClass(className, classGen)) {
                instrumented = true;
            }
        } else {
            if (ProbeEnvironment.jrockitMode && definePreProcess) {
                if (replaceDefineClassForPreprocessing(className, classGen)) {
                    instrumented = true;
                }
            }
        }

        if (addMercuryLoadClass(className, classGen)) {
            instrumented = true;
        }
        if (!isSuperClass && instrumentFindClass) {
            if (modifyFindClass(className, classGen)) {
                instrumented = true;
            }
        }
        return instrumented;
    }

    /**
     * Prepends to findClass a branch that, for names starting with
     * com.melsaro.opal.capture.gen, defines the class from the bytes
     * supplied by the proxy unless it is already loaded.
     */
    private boolean modifyFindClass(String className, ClassGen classGen) {
        Method findClassM = null;
        Method[] methods = classGen.getMethods();
        for(int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(FIND_CLASS_METHOD_NAME) &&
                methods[i].getSignature().equals(FIND_CLASS_METHOD_SIGNATURE)) {
                findClassM = methods[i];
                break;
            }
        }
        if (findClassM == null) {
            return false;
        }

        MethodGen findClassMG = new MethodGen(findClassM, className,
                getConstantPool());

        InstructionList  il = new InstructionList ();
        int nameStringIdx = getConstantPool().addString("com.melsaro.opal.capture.gen");
        int startsWithIdx = getConstantPool().addMethodref("java.lang.String",
                "startsWith", "(Ljava/lang/String;)Z");

        il.append(new ALOAD(1));
        il.append(new LDC(nameStringIdx));
        il.append(new INVOKEVIRTUAL(startsWithIdx));
        BranchHandle notGenerated = il.append(new IFEQ(il.getEnd()));

        {
            int localVariableIndex = findClassMG.addLocalVariable("__class",
                    new ObjectType("java.lang.Class"), il.getStart(),
                    il.getEnd()).getIndex();

            int methodIdx = getConstantPool().addMethodref(className,
                    "findLoadedClass", "(Ljava/lang/String;)Ljava/lang/Class;");

            // __class = this.findLoadedClass(name);
            il.append(new ALOAD(0));
            il.append(new ALOAD(1));
            il.append(new INVOKEVIRTUAL(methodIdx));
            il.append(new ASTORE(localVariableIndex));

            il.append(new ALOAD(localVariableIndex));
            BranchHandle alreadyLoaded = il.append(new IFNONNULL(il.getEnd()));
            {
                int retValArrayIdx = findClassMG.addLocalVariable("__bytes",
                        new ArrayType(Type.BYTE, 1), il.getStart(), il.getEnd()).getIndex();
                methodIdx = getConstantPool().addMethodref(
                        PROXY_CLASS_NAME,
                        PROXY_FIND_METHOD_NAME,
                        PROXY_FIND_METHOD_SIGNATURE);

                il.append(new ALOAD(1));
                il.append(new ALOAD(0));
                il.append(new INVOKESTATIC(methodIdx));
                il.append(new ASTORE(retValArrayIdx));

                methodIdx = getConstantPool().addMethodref(className,
                        "defineClass", "(Ljava/lang/String;[BII)Ljava/lang/Class;");
                il.append(new ALOAD(0));
                il.append(new ALOAD(1));
                il.append(new ALOAD(retValArrayIdx));
                il.append(new ICONST(0));
                il.append(new ALOAD(retValArrayIdx));
                il.append(new ARRAYLENGTH());
                il.append(new INVOKEVIRTUAL(methodIdx));
                il.append(new ASTORE(localVariableIndex));

                methodIdx = getConstantPool().addMethodref(className,
                        "resolveClass", "(Ljava/lang/Class;)V");
                il.append(new ALOAD(0));
                il.append(new ALOAD(localVariableIndex));
                il.append(new INVOKEVIRTUAL(methodIdx));
            }

            alreadyLoaded.setTarget(il.append(new NOP()));

            il.append(new ALOAD(localVariableIndex));
            il.append(new ARETURN());
        }
        notGenerated.setTarget(il.append(new NOP()));

        // Now remove the old method and add the modified one.
        classGen.removeMethod(findClassM);
        InstructionList methodIL = findClassMG.getInstructionList();
        methodIL.insert(il);
        findClassMG.setMaxStack();
        findClassMG.setMaxLocals();
        findClassMG.removeNOPs();

        classGen.addMethod(findClassMG.getMethod()); // Add modified method.

        return true;
    }

    private boolean addMercuryLoadClass(String className, ClassGen classGen) {
        InstructionList  il = new InstructionList();
        MethodGen loadClassMG = new MethodGen(
                Modifier.PUBLIC,
                Type.VOID,
                new Type[] {Type.STRING, Type.getType(byte[].class)},
                new String[] { "className", "bytes" },
                MERC_LOAD_CLASS_METHOD_NAME,
                className,
                il,
                getConstantPool());

        final LocalVariableGen localClass= loadClassMG.addLocalVariable(
                "c",
                Type.getType(Class.class),
                null,
                null);

        int methodIdx = getConstantPool().addMethodref(className,
                "findLoadedClass", "(Ljava/lang/String;)Ljava/lang/Class;");

        // c = this.findLoadedClass(name);
        il.append(new ALOAD(0));
        il.append(new ALOAD(1));
        il.append(new INVOKEVIRTUAL(methodIdx));
        il.append(new ASTORE(localClass.getIndex()));

        il.append(new ALOAD(localClass.getIndex()));
        BranchInstruction alreadyLoaded = new IFNONNULL(null);
        il.append(alreadyLoaded);

        methodIdx = getConstantPool().addMethodref(className,
                    "defineClass", "(Ljava/lang/String;[BII)Ljava/lang/Class;");
        il.append(new ALOAD(0));
        il.append(new ALOAD(1));
        il.append(new ALOAD(2));
        il.append(new ICONST(0));
        il.append(new ALOAD(2));
        il.append(new ARRAYLENGTH());
        il.append(new INVOKEVIRTUAL(methodIdx));
        il.append(new ASTORE(localClass.getIndex()));

        methodIdx = getConstantPool().addMethodref(className,
                "resolveClass", "(Ljava/lang/Class;)V");
        il.append(new ALOAD(0));
        il.append(new ALOAD(localClass.getIndex()));
        il.append(new INVOKEVIRTUAL(methodIdx));

        InstructionHandle handle = il.append(new RETURN());
        alreadyLoaded.setTarget(handle);

		loadClassMG.setMaxLocals();
		loadClassMG.setMaxStack();
		classGen.addMethod(loadClassMG.getMethod()); // Add new method
													 // with merc_loadClass name.
		return true;

	}

    private boolean replaceDefineClassForPreprocessing(String className, ClassGen classGen) {
        ConstantPoolGen cp = classGen.getConstantPool();
        String[] classNames = new String[2];
        classNames[0] = className;

        for (int i = 0; i < signaturesToReplaceWithPreprocess.length; i++) {
            SigInfo sigInfo = signaturesToReplaceWithPreprocess[i];
            classNames[1] = sigInfo.className;

            for (int j = 0; j < 2; j++) {
                String calledClassName = classNames[j];
                // Is there a defineClass method reference for this class?
                int defineClass0Ref = cp.lookupMethodref(calledClassName,
                    sigInfo.methodName, sigInfo.signature);
                if (defineClass0Ref > 0) {
                    // Get new name of the define method for this class.
                    String newName = new StringBuffer("merc_").append(
                        sigInfo.methodName).toString();

                    // Add a reference to the new method to the constant pool of this
                    // class.
                    int mercDefineClass0Ref = cp.addMethodref(className, newName,
                        sigInfo.signature);

                    // Exchange the methods.
                    Constant oldConstant = cp.getConstant(defineClass0Ref);
                    Constant newConstant = cp.getConstant(mercDefineClass0Ref);
                    cp.setConstant(defineClass0Ref, newConstant);
                    cp.setConstant(mercDefineClass0Ref, oldConstant);
                    defineClass0Ref = mercDefineClass0Ref;

                    addCustomDefineMethodForPreprocessing(classGen, newName,
                            defineClass0Ref, sigInfo);
                }
            }
        }
        return true;
    }

    private void addCustomDefineMethodForPreprocessing(ClassGen classGen,
                                                String newName,
                                                int defineClass0Ref,
                                                SigInfo sigInfo) {
        ConstantPoolGen cp = classGen.getConstantPool();
        // Create new method.
        Type returnType = Type.getReturnType(sigInfo.signature);
        Type[] argTypes = Type.getArgumentTypes(sigInfo.signature);
        InstructionList il = new InstructionList();
        MethodGen methodGen = new MethodGen(
                Modifier.PRIVATE,
                returnType,
                argTypes,
                null,
                newName,
                classGen.getClassName(),
                il,
                cp);

        int proxyMethodRef = cp.addMethodref(
                PROXY_CLASS_NAME,
                PROXY_PREPROCESS_METHOD_NAME,
                PROXY_PREPROCESS_METHOD_SIGNATURE);

        il.append(new ALOAD(sigInfo.classLoaderRegister));
        il.append(new ALOAD(sigInfo.classNameRegister));
        il.append(new ALOAD(sigInfo.byteArrayRegister));
        il.append(new ILOAD(sigInfo.offsetRegister));
        il.append(new ILOAD(sigInfo.lengthRegister));

        il.append(new INVOKESTATIC(proxyMethodRef));

        // Add call to the "default" version of defineClass.
        int register = 1; // 0 is "this" register.

        il.append(new ALOAD(0));     // this
        for(int i = 0; i < argTypes.length; i++) {
            Type type = argTypes[i];
            il.append(InstructionFactory.createLoad(type, register));
            register += type.getSize();
        }
        il.append(new INVOKESPECIAL(defineClass0Ref));
        il.append(new ARETURN());

        methodGen.setMaxLocals();
        methodGen.setMaxStack();
        methodGen.removeNOPs();

        classGen.addMethod(methodGen.getMethod()); // Add new merc_ method.
    }
    // Basic process:
    // 1) Check the constant pool to see if there is a defineClass0 of the same
    //    signature as the given defineClass.
    // 2) If so, then create a new method by that name, get its reference and
    //    replace the defineClass references with the merc_defineClass0
    //
    private boolean replaceDefineClass(String className, ClassGen classGen) {
        ConstantPoolGen cp = classGen.getConstantPool();
        boolean added = false;
        for (int i = 0; i < sigInfos.length; i++) {
            SigInfo sigInfo = sigInfos[i];
            // Is there a defineClass0 method for this class?
            int defineClass0Ref = cp.lookupMethodref(className, sigInfo.methodName,
                    sigInfo.signature);
            if (defineClass0Ref > 0) {
                // Get new name of defineClass0 for this class.
                String newName = new StringBuffer("merc_").append(
                    sigInfo.methodName).toString();

                // Add a reference to the new method to the constant pool of this
                // class.
                int mercDefineClass0Ref = cp.addMethodref(className, newName,
                    sigInfo.signature);

                // Exchange the methods.
                Constant oldConstant = cp.getConstant(defineClass0Ref);
                Constant newConstant = cp.getConstant(mercDefineClass0Ref);
                cp.setConstant(defineClass0Ref, newConstant);
                cp.setConstant(mercDefineClass0Ref, oldConstant);
                defineClass0Ref = mercDefineClass0Ref;

                addCustomDefineMethod(classGen, newName, defineClass0Ref, sigInfo);
                added = true;
            }
        }
        return added;
    }

    private void addCustomDefineMethod(ClassGen classGen,
                                                String newName,
                                                int defineClass0Ref,
                                                SigInfo sigInfo) {
        ConstantPoolGen cp = classGen.getConstantPool();
        // Create new method.
        Type returnType = Type.getReturnType(sigInfo.signature);
        Type[] argTypes = Type.getArgumentTypes(sigInfo.signature);
        InstructionList il = new InstructionList();
        MethodGen methodGen = new MethodGen(
                Modifier.PRIVATE,
                returnType,
                argTypes,
                null,
                newName,
                classGen.getClassName(),
                il,
                cp);

        int proxyMethodRef = cp.addMethodref(
                PROXY_CLASS_NAME,
                PROXY_LOAD_METHOD_NAME,
                PROXY_LOAD_METHOD_SIGNATURE);

        Type byteArrayType = Type.getType(byte[].class.getName());
        LocalVariableGen localNewBytes = methodGen.addLocalVariable(
                "newBytes",
                byteArrayType,
                il.getStart(),
                il.getEnd());
        int newBytesIndex = localNewBytes.getIndex();

        il.append(new ALOAD(sigInfo.classNameRegister));
        il.append(new ALOAD(sigInfo.classLoaderRegister));
        il.append(new ALOAD(sigInfo.byteArrayRegister));
        il.append(new ILOAD(sigInfo.offsetRegister));
        il.append(new ILOAD(sigInfo.lengthRegister));
        il.append(new INVOKESTATIC(proxyMethodRef));
        il.append(new ASTORE(newBytesIndex));

        il.append(new ALOAD(newBytesIndex));
        BranchInstruction ifNullInstruction = new IFNULL(null);
        il.append(ifNullInstruction);

        il.append(new ALOAD(newBytesIndex));
        il.append(new ASTORE(sigInfo.byteArrayRegister));

        il.append(new ICONST(0));
        il.append(new ISTORE(sigInfo.offsetRegister));

        il.append(new ALOAD(sigInfo.byteArrayRegister));
        il.append(new ARRAYLENGTH());
        il.append(new ISTORE(sigInfo.lengthRegister));

        // Add call to the "default" version of defineClass.
        int register = 1; // 0 is "this" register.

        InstructionHandle targetInstruction = il.append(new ALOAD(0));     // this
        for(int i = 0; i < argTypes.length; i++) {
            Type type = argTypes[i];
            il.append(InstructionFactory.createLoad(type, register));
            register += type.getSize();
        }
        il.append(new INVOKESPECIAL(defineClass0Ref));
        il.append(new ARETURN());

        ifNullInstruction.setTarget(targetInstruction);

        localNewBytes.setEnd(il.getEnd());
        methodGen.setMaxLocals();
        methodGen.setMaxStack();
        methodGen.removeNOPs();

        classGen.addMethod(methodGen.getMethod()); // Add new merc_ method.

    }

    private static class SigInfo {
        final int classLoaderRegister;
        final int byteArrayRegister;
        final int classNameRegister;
        final int offsetRegister;
        final int lengthRegister;
        final String signature;
        final String methodName;
        final String className;

        SigInfo(String className,
                String methodName,
                String signature,
                int classLoaderRegister,
                int classNameRegister,
                int byteArrayRegister,
                int offsetRegister,
                int lengthRegister) {
            this.classLoaderRegister = classLoaderRegister;
            this.byteArrayRegister = byteArrayRegister;
            this.classNameRegister = classNameRegister;
            this.offsetRegister = offsetRegister;
            this.lengthRegister = lengthRegister;
            this.signature = signature;
            this.methodName = methodName;
            this.className = className;
        }
    }

    public ClassLoaderInstrumenter() {
        this(false, true);
    }

    public ClassLoaderInstrumenter(boolean instrumentFindClass, boolean definePreProcess) {
        super(new ClassGen("", "", "", 0, new String[] { "" }));
        this.instrumentFindClass = instrumentFindClass;
        this.definePreProcess = definePreProcess;
    }

}
