/*
 * Base for instrumentation points that mark classes for RMI capture. On the first instrumented
 * method start in a class, it stamps the class with an empty RMIInstrumented attribute, updates
 * the serialVersionUID, lets the subclass change the class, and adds subclass code to the front of
 * the static initializer. Later method starts in that class find the attribute and skip all of
 * that. Every method start then emits the subclass extension call followed by the aggregate start
 * code. Finally and catch blocks use the default generated code.
 */
package com.melsaro.opal.capture.inst;

import com.melsaro.apache.bcel.Constants;
import com.melsaro.apache.bcel.classfile.AccessFlags;
import com.melsaro.apache.bcel.classfile.Attribute;
import com.melsaro.apache.bcel.classfile.Method;
import com.melsaro.apache.bcel.classfile.Unknown;
import com.melsaro.apache.bcel.generic.ArrayType;
import com.melsaro.apache.bcel.generic.ClassGen;
import com.melsaro.apache.bcel.generic.InstructionFactory;
import com.melsaro.apache.bcel.generic.InstructionList;
import com.melsaro.apache.bcel.generic.MethodGen;
import com.melsaro.apache.bcel.generic.ObjectType;
import com.melsaro.apache.bcel.generic.RETURN;
import com.melsaro.apache.bcel.generic.Type;
import com.melsaro.diagnostics.common.util.ProfileReader;
import com.melsaro.opal.capture.api.IPfmtRemoteObject;
import com.melsaro.opal.capture.proxy.ICorrelationColor;

public abstract class AbstractRMIPoint extends CalleeMethod implements IKeywordInstrumentationPoint {
    protected static final ObjectType COLORING_TYPE =
            (ObjectType) Type.getType(ICorrelationColor.class);
    /**
     * Argument types String, long, byte[] and a one-dimensional Object[], in that order, shared
     * with subclasses as the xinvoke parameter list; xinvoke itself is excluded from
     * instrumentation in the constructor.
     */
    protected static final Type[] XINVOKE_ARGS = new Type[] {
        Type.STRING, Type.LONG,
        Type.getType(byte[].class),
        new ArrayType(Type.OBJECT, 1),
    };

    public String getKeyword() {
        return "rmi";
    }

    public int getKeywords() {
        return LocationData.KEY_RMI;
    }

    public boolean shouldUseKeyword() {
        return false;
    }

    /**
     * Defers to the other point when it is of this class or a subclass of it; otherwise this point
     * is kept.
     */
    public int conflictsWith(IInstrumentationPoint point) {
        return (getClass().isAssignableFrom(point.getClass())) ?
            InstrumentationPointFactory.CONFLICT_USE_OTHER :
            InstrumentationPointFactory.CONFLICT_USE_SELF;
    }

    /**
     * Any two instances of the same concrete class are equal, whatever their configuration.
     */
    public boolean equals(Object ob) {
        return ((ob != null) && (ob.getClass() == getClass()));
    }

    /**
     * Class-level changes come before the method-level code. updateClass does real work only on
     * the first call per class, because of the marker attribute.
     */
    public boolean generateMethodStart(InstrumentationData data, InstructionList list) {
        updateClass(data);

        generateExtensionCall(data, list);

        generateAggregateBeforeMethodStart(data, list);
        return true;
    }
    protected abstract boolean generateExtensionCall(InstrumentationData data, InstructionList list);

    public boolean generateMethodFinally(InstrumentationData data, InstructionList list) {
        return defaultGenerateMethodFinally(data, list);
    }

    public boolean generateMethodCatch(InstrumentationData data, InstructionList list) {
        return defaultGenerateMethodCatch(data, list);
    }

    protected abstract void _updateClass(InstrumentationData data);

    private final void updateClass(InstrumentationData data) {
        // First Step is to flag the class.
        Attribute[] attribs = data.classGen.getAttributes();
        // An RMIInstrumented attribute means an earlier call already did the class-level work, so
        // the serialVersionUID, subclass and static initializer steps are not repeated.
        for(int i = 0; i < attribs.length; i++) {
            if(attribs[i] instanceof Unknown) {
                Unknown unknown = (Unknown)attribs[i];
                if(unknown.getName().equals("RMIInstrumented")) {
                    return;
                }
            }
        }
        int rmiIndex = data.getConstantPool().addUtf8("RMIInstrumented");
        // The marker carries zero bytes of data; only its name in the constant pool identifies it.
        Attribute attrib = new Unknown(rmiIndex, 0, new byte[0], data.getConstantPool().getConstantPool());
        data.classGen.addAttribute(attrib);

        BCELUtil.updateSerialVersionUID(data);
        _updateClass(data);
        updateStaticInitializer(data);
    }

    /**
     * Adds IPfmtRemoteObject to the class's interfaces unless a name match shows it is already
     * declared, so the interface is never listed twice.
     */
    protected void addRemoteInterface(ClassGen classGen) {
        String[] interfaces = classGen.getInterfaceNames();
        for(int i = 0; i < interfaces.length; ++i) {
            if ( interfaces[i].equals(
                IPfmtRemoteObject.class.getName())) {
                return;
            }
        }
        classGen.addInterface( IPfmtRemoteObject.class.getName());
    }
    protected abstract boolean _updateStaticInitializer(InstrumentationData data, InstructionList list);

    /**
     * Merges subclass code into <clinit>. A missing initializer is built from the new list plus
     * RETURN. An existing one is removed and rebuilt with the new code inserted ahead of its
     * original instructions, so the added code runs first. When _updateStaticInitializer returns
     * false, the class is left untouched.
     */
    private final void updateStaticInitializer(InstrumentationData data) {
        Method clinitMethod = data.classGen.containsMethod("<clinit>", "()V");
        MethodGen clinitGen = null;

        InstructionList list = new InstructionList();

        if(clinitMethod == null) {
            // Create a static initializer.
            clinitGen = new MethodGen(
                        Constants.ACC_STATIC | Constants.ACC_PUBLIC, // access flags
                        Type.VOID,                      // return type of method
                        new Type[] { },                 // argument types
                        new String[] { },               // arg names
                        "<clinit>",                     // method name
                        data.classGen.getClassName(),   // class name
                        list,
                        data.getConstantPool()
                    );
        }
        else {
            clinitGen = new MethodGen(
                clinitMethod,
                data.classGen.getClassName(),
                data.getConstantPool()
            );
        }

        if(_updateStaticInitializer(data, list)) {
            if(clinitMethod == null) {
                list.append(new RETURN());
            }
            else {
                data.classGen.removeMethod(clinitMethod);
                InstructionList previousList = clinitGen.getInstructionList();
                previousList.insert(list);
            }

            // Set the stack to fit the code.
            clinitGen.setMaxStack();
            clinitGen.setMaxLocals();

            // Add the updated static initializer
            data.classGen.addMethod(clinitGen.getMethod());
        }
    }


    /**
     * Treats a public instance method as remote when its throws clause names java.io.IOException,
     * java.lang.Exception or java.rmi.RemoteException exactly. A method throwing only a subclass
     * of these, or with no throws clause, is not matched, and static or non-public methods never
     * are.
     */
    public boolean remoteMethodCall(MethodGen methodGen) {
        boolean isRemoteMethod = false;

        if(!methodGen.isStatic() && methodGen.isPublic()) {
            String[] exceptions = methodGen.getExceptions();
            if(exceptions != null) {
                for(int i = 0; i < exceptions.length; i++) {
                    if(
                            (exceptions[i].equals("java.io.IOException")) ||
                            (exceptions[i].equals("java.lang.Exception")) ||
                            (exceptions[i].equals("java.rmi.RemoteException"))
                    ) {
                        isRemoteMethod = true;
                        break;
                    }
                }
            }
        }

        return isRemoteMethod;
    }

    /**
     * Excludes constructors, static initializers, synthetic class$ and access$ methods, main and
     * xinvoke from instrumentation by name pattern.
     */
    public AbstractRMIPoint(String pointName, ProfileReader reader, ScopeData scope, Detail detail) {
        super(pointName, reader, scope, detail);
        ignoreMethodsList.add("!<init> .*");
        ignoreMethodsList.add("!<clinit> .*");
        ignoreMethodsList.add("!class$ .*");
        ignoreMethodsList.add("!access$ .*");
        ignoreMethodsList.add("!main .*");
        ignoreMethodsList.add("!xinvoke .*");
        heirarchyRecursionMode = 2;
    }
}
