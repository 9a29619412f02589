/*
 * Instrumentation point that reports application discovery from classes loaded by a configured
 * class loader. classLoaderMatches checks a loader against profile settings: its class name, a
 * public method with a given signature, and which classes it can or cannot load. When emitting
 * code, the finally, after and catch hooks load an event variable and call a private static
 * merc_discoverApplication helper, which is added to the class only once. The helper acts only on
 * IStackFrame events whose applicationDiscovered returns false. It computes two strings with the
 * configured code snippet and passes them with the location to MethodCaptureProxy.discover.
 */
package com.melsaro.opal.capture.inst;

import com.melsaro.apache.bcel.Constants;
import com.melsaro.apache.bcel.classfile.Utility;
import com.melsaro.apache.bcel.generic.BranchHandle;
import com.melsaro.apache.bcel.generic.ClassGen;
import com.melsaro.apache.bcel.generic.DUP;
import com.melsaro.apache.bcel.generic.GOTO;
import com.melsaro.apache.bcel.generic.IFNE;
import com.melsaro.apache.bcel.generic.Instruction;
import com.melsaro.apache.bcel.generic.InstructionFactory;
import com.melsaro.apache.bcel.generic.InstructionList;
import com.melsaro.apache.bcel.generic.MethodGen;
import com.melsaro.apache.bcel.generic.POP;
import com.melsaro.apache.bcel.generic.RETURN;
import com.melsaro.apache.bcel.generic.ReferenceType;
import com.melsaro.apache.bcel.generic.Type;
import com.melsaro.diagnostics.common.util.ProfileReader;
import com.melsaro.opal.capture.inst.compile.CodeSnippetCompiler;
import com.melsaro.opal.capture.inst.compile.Delegate;
import com.melsaro.opal.capture.proxy.IStackFrame;
import com.melsaro.opal.capture.proxy.InstrumenterProxy;
import com.melsaro.opal.capture.util.Regex;

import java.lang.reflect.Method;

public class CLApplicationDiscoveryPoint extends AbstractInstrumentationPoint implements ICalleePoint, ICallerPoint, IKeywordInstrumentationPoint {
    private static final ReferenceType ISTACK_FRAME_TYPE =
            (ReferenceType) Type.getType(IStackFrame.class);
    private static final ReferenceType GENERIC_CL_TYPE =
            (ReferenceType) Type.getType("Lweblogic/utils/classloaders/GenericClassLoader;");

    private static final String DISCOVERY_METHOD_NAME = "merc_discoverApplication";
    private static final String DISCOVERY_SIGNATURE = "(Ljava/lang/Object;)V";

    private final String className;
    private final ReferenceType classLoaderType;
    private final String[] requiredClasses;
    private final String[] ignoreClasses;
    private final String methodName;
    private final String[] methodParameters;
    private final String methodReturn;

    /**
     * Resolves the method's parameter types with the loader that loaded the class loader's own
     * class, then requires an exact return type name, e.g. "java.lang.Class" for a signature
     * ending in Ljava/lang/Class;. Every requiredClasses entry must load and no ignoreClasses
     * entry may; lookups pass initialize=false, so no static initializers run. A missing class or
     * method yields false rather than an exception.
     */
    public boolean classLoaderMatches(ClassLoader cl) {
        String classLoaderName = cl.getClass().getName();
        if(!classLoaderName.equals(className)) {
            return false;
        }

        try {
            Class klass = cl.getClass();
            ClassLoader methodLoader = klass.getClassLoader();
            Class[] parameters = new Class[methodParameters.length];
            for(int i = 0; i < parameters.length; i++) {
                parameters[i] = forTypeName(methodParameters[i], methodLoader);
            }
            Method method = klass.getMethod(methodName, parameters);
            Class returnType = method.getReturnType();
            if(!returnType.getName().equals(methodReturn)) {
                return false;
            }

            for(int i = 0; i < requiredClasses.length; i++) {
                Class.forName(requiredClasses[i], false, methodLoader);
            }

            for(int i = 0; i < ignoreClasses.length; i++) {
                try {
                    // A successful load of an ignore class rejects the loader; a
                    // ClassNotFoundException here means the class is absent, which is the wanted
                    // case.
                    Class.forName(ignoreClasses[i], false, methodLoader);
                    return false;
                }
                catch(ClassNotFoundException e) {}

            }
        }
        catch(ClassNotFoundException e) {
            return false;
        }
        catch(NoSuchMethodException e) {
            return false;
        }

        return true;
    }

    /**
     * Class.forName cannot resolve primitive names such as "int", so these are matched against the
     * eight primitive TYPE objects first; any other name is loaded without initialization.
     */
    private static Class forTypeName(String name, ClassLoader loader) throws ClassNotFoundException {
        Class[] primitives = {Boolean.TYPE, Byte.TYPE, Character.TYPE, Short.TYPE,
                Integer.TYPE, Long.TYPE, Float.TYPE, Double.TYPE};
        for(int i = 0; i < primitives.length; i++) {
            if(primitives[i].getName().equals(name)) {
                return primitives[i];
            }
        }
        return Class.forName(name, false, loader);
    }

    public void initialize(InstrumentationData data) {
    }

    public boolean shouldUseKeyword() {
        return true;
    }

    public String getKeyword() {
        return APPLICATION_DISCOVERY_KEYWORD;
    }

    public int getKeywords() {
        return LocationData.KEY_APPLICATION_DISCOVERY;
    }

    /**
     * The finally hook uses the callee event variable, while the after hook and both catch hooks
     * use the caller event variable.
     */
    public boolean generateMethodFinally(InstrumentationData data, InstructionList list) {
        return generateEventChecks(data, list, VariableData.CALLEE_EVENT_IDX);
    }

    public boolean generateAfter(InstrumentationData data, InstructionList list) {
        return generateEventChecks(data, list, VariableData.CALLER_EVENT_IDX);
    }

    public boolean generateEveryCatch(InstrumentationData data, InstructionList list) {
        return generateEventChecks(data, list, VariableData.CALLER_EVENT_IDX);
    }

    public boolean generateMethodCatch(InstrumentationData data, InstructionList list) {
        return generateEventChecks(data, list, VariableData.CALLER_EVENT_IDX);
    }

    /**
     * Emits a load of the event variable and a static call to the discovery helper, creating the
     * helper first if the class lacks it; the code goes at the front of list. When no local is
     * allocated for that event (a negative index), it emits nothing and returns false.
     */
    private boolean generateEventChecks(InstrumentationData data, InstructionList list,
            int eventvar) {
        InstructionList il = new InstructionList();
        boolean good = false;

        if(data.variableData.getVariable(eventvar) >= 0) {
            data.variableData.ALOAD(il, eventvar);

            ClassGen cg = data.classGen;
            com.melsaro.apache.bcel.classfile.Method discoveryMethod = cg.containsMethod(DISCOVERY_METHOD_NAME, DISCOVERY_SIGNATURE);
            if(discoveryMethod == null) {
                addDiscoveryMethod(data);
            }

            il.append(
                    data.createInvoke(
                            data.classGen.getClassName(),
                            DISCOVERY_METHOD_NAME,
                            DISCOVERY_SIGNATURE,
                            Constants.INVOKESTATIC));

            list.insert(il);

            good = true;
        }

    	return good;
    }

    private void addDiscoveryMethod(final InstrumentationData data) {
        final InstructionList instructionList = new InstructionList();
        final MethodGen methodGen = new MethodGen(
                Constants.ACC_STATIC | Constants.ACC_PRIVATE, // access flags
                Type.VOID, // return type of method
                new Type[] {Type.OBJECT},
                new String[] {"event"},
                DISCOVERY_METHOD_NAME,
                data.classGen.getClassName(), // class name
                instructionList,
                data.getConstantPool()
        );

        instructionList.append(InstructionFactory.createLoad(Type.OBJECT, 0));
        // Stack is now event, event; instanceof replaces the top copy with 0 or 1. A non-frame
        // takes the POP branch so the stack is empty at RETURN, while a frame keeps its copy as
        // the receiver of applicationDiscovered.
        instructionList.append(new DUP());
        instructionList.append(data.createInstanceOf(ISTACK_FRAME_TYPE));

        // Anything that is not a stack frame is dropped and the method returns.
        BranchHandle ifiset = instructionList.append(new IFNE(instructionList.getEnd()));
        instructionList.append(new POP());
        // Both branch targets are placeholders here and are set once the real target instructions
        // exist.
        BranchHandle skip_notset = instructionList.append( new GOTO(instructionList.getEnd()));

        ifiset.setTarget(
                instructionList.append(
                        data.createInvoke(
                                IStackFrame.class.getName(),
                                "applicationDiscovered",
                                "()Z",
                                Constants.INVOKEINTERFACE)));

        // A nonzero result from applicationDiscovered skips to the RETURN, so discover runs only
        // when it returns false.
        BranchHandle discover = instructionList.append(new IFNE(instructionList.getEnd()));
        // Snag the arguments.

        CodeSnippetCompiler compiler = detail.getCodeSnippet();

        // Lets the code snippet compile against this helper. Runtime errors are logged through
        // InstrumenterProxy.logRuntime and not consumed. 'arg' references are rejected because the
        // helper has only the event parameter, and only the object reference 'classloader' is
        // resolved.
        Delegate delegate = new Delegate() {
            public MethodGen getMethodGen() {
                return methodGen;
            }

            public ClassLoader getClassLoader() {
                return data.classLoader;
            }

            public InstructionFactory getInstructionFactory() {
                return data;
            }

            public boolean handleRuntimeError(InstructionList l) {
                l.append(
                    data.createInvoke(
                        InstrumenterProxy.class.getName(),
                        "logRuntime",
                        "(Ljava/lang/Throwable;)V",
                        Constants.INVOKESTATIC));
                return true;
            }

            public boolean consumeRuntimeError(InstructionList l) {
                return false;
            }

            public Type loadArgument(InstructionList l, int num) {
                throw new IllegalStateException("Can't use 'arg' in app discovery");
            }

            public Type loadObjectReference(
                    InstructionList l, String reference) {

                Type retval = null;
                // 'classloader' matches case-insensitively and yields the instrumented class's
                // loader walked up getParent appDiscoveryDelegationIndex times (for example, 2
                // gives the grandparent), then cast to the configured loader type. Any other name
                // returns null.
                if(reference.toLowerCase().equals("classloader")) {
                    BCELUtil.loadClassReference(data, l, data.classGen.getClassName());
                    l.append(
                            data.createInvoke(
                                    "java.lang.Class",
                                    "getClassLoader",
                                    "()Ljava/lang/ClassLoader;",
                                    Constants.INVOKEVIRTUAL));
                    for(int i = 0; i < data.classLoaderInfo.appDiscoveryDelegationIndex; i++) {
                        l.append(
                                data.createInvoke(
                                        "java.lang.ClassLoader",
                                        "getParent",
                                        "()Ljava/lang/ClassLoader;",
                                        Constants.INVOKEVIRTUAL));
                    }
                    l.append(data.createCheckCast(classLoaderType));
                    retval = classLoaderType;
                }

                return retval;
            }
        };
        // The snippet leaves two Strings, the first two arguments of discover; the location is
        // pushed after them as the third.
        InstructionList argCList = compiler.generateCode(
                    delegate,
                    new Type[] { Type.STRING, Type.STRING });

        instructionList.append(argCList);

        data.loadLocation(instructionList);
        instructionList.append(
                data.createInvoke(
                        (( methodCaptureProxyClass != null) ? methodCaptureProxyClass : (methodCaptureProxyClass = loadClass("com.melsaro.opal.capture.proxy.MethodCaptureProxy"))).getName(),
                        "discover",
                        "(Ljava/lang/String;Ljava/lang/String;Lcom/melsaro/opal/capture/proxy/Location;)V",
                        Constants.INVOKESTATIC));
        // Return
        skip_notset.setTarget(instructionList.append(new RETURN()));
        discover.setTarget(skip_notset.getTarget());

        //  Create our new method.
        methodGen.removeNOPs();
        methodGen.setMaxStack();
        methodGen.setMaxLocals();
        data.classGen.addMethod(methodGen.getMethod());
	}

	public int conflictsWith(IInstrumentationPoint point) {
		return InstrumentationPointFactory.CONFLICT_UNKNOWN;
	}

    public boolean shouldInstrument(String type, String signature, Regex regex) {
        return true;
    }

    /**
     * By default we assume all constant pool items it should instrument/want.
     */
    public boolean shouldInstrument(InstrumentationData data, Instruction instruction) {
        return true;
    }

    /**
     * Filled on first use by the discover invoke above; loadClass turns a missing class into
     * NoClassDefFoundError.
     */
    private static Class methodCaptureProxyClass;
        static Class loadClass(String className) {
        Class klass;

        try {
            klass = Class.forName(className);
        }
        catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }

        return klass;
    }

    public CLApplicationDiscoveryPoint(String pointName, ProfileReader reader,
            ScopeData aScopeData, Detail aDetail) {
        super(pointName, reader, aScopeData, aDetail);

        // Reads the profile keys class, method, signature, requiredClasses and ignoreClasses. The
        // class name is also turned into a type descriptor, e.g. a.b.Loader becomes La/b/Loader;,
        // for the checkcast in the helper.
        className = reader.getProfileString(pointName, "class", "");
        classLoaderType = (ReferenceType) Type.getType(Utility.getSignature(className));
        methodName = reader.getProfileString(pointName, "method", "");
        String signature = reader.getProfileString(pointName, "signature", "");
        // With no signature, the method lookup uses no parameters and an empty return name.
        if(signature.length() > 0) {
            methodParameters = Utility.methodSignatureArgumentTypes(signature, false);
            methodReturn = Utility.methodSignatureReturnType(signature, false);
        }
        else {
            methodParameters = new String[0];
            methodReturn = "";
        }
        requiredClasses = reader.getProfileStringList(pointName, "requiredClasses", new String[0]);
        ignoreClasses = reader.getProfileStringList(pointName, "ignoreClasses", new String[0]);

        // A point without a code snippet is rejected at construction, since the helper compiles
        // that snippet to produce discover's arguments.
        if(detail.getCodeSnippet() == null) {
            throw new IllegalArgumentException("Point " + pointName +
                    " missing its " + "code" + " detail.  Skipping.");
        }
    }
}
