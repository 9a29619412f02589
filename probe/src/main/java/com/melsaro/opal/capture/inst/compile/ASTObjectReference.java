package com.melsaro.opal.capture.inst.compile;

import com.melsaro.apache.bcel.classfile.Utility;
import com.melsaro.apache.bcel.generic.CHECKCAST;
import com.melsaro.apache.bcel.generic.InstructionFactory;
import com.melsaro.apache.bcel.generic.InstructionList;
import com.melsaro.apache.bcel.generic.Type;
import com.melsaro.opal.capture.inst.BCELUtil;

import java.lang.reflect.Field;

/**
 * Represents a single object reference (ex: class, field or local or temp variable)
 * 
 */
public class ASTObjectReference
    extends CompilerNode
{

    /** True when this reference is from a temp variable */
    public boolean variable;

    /** Name of the static field when this reference is from a static field, otherwise null */
    public String staticField;
    
    /** When not null, this reference value must be cast to this type */
    public String castedToType;
    
    
    public String toString(String prefix) {
        return super.toString(prefix) +
                "[variable: " + variable +
                ", staticField: " + staticField +
                "]";
    }
    
    public boolean isInstance() {
        return variable || staticField != null;
    }
    
    public void beginNode(CompilerData compilerData, InstructionList il, Delegate delegate) {
        InstructionFactory factory = delegate.getInstructionFactory();
        if (val.startsWith("arg") && val.length() > 3) {
            String argNumber = val.substring(3, 4);
            
            Type type = delegate.loadArgument(il, Integer.parseInt(argNumber));

            if (castedToType != null) {
                // Cast this type to an alternative type
                type = castObjectToType(factory, il);
            }
            compilerData.pushOperand(type);
            
        } else if (variable == false) {
            // Not a variable, it's either a static field reference or a class
            if (staticField == null) {
                // This is a class reference
                BCELUtil.loadClassReference(factory, il, val);
                compilerData.pushOperand(Type.CLASS);
            } else {
                Type type = getFieldType(val, staticField, delegate.getClassLoader());
                il.append(factory.createGetStatic(val, staticField, type));
                if (castedToType != null) {
                    // Cast this type to an alternative type
                    type = castObjectToType(factory, il);
                }
                compilerData.pushOperand(type);
            }
        } else {
            // Find the local variable
            ObjectReference ref = (ObjectReference) compilerData.objectReferences.get(val);
            if (ref != null) {
                il.append(InstructionFactory.createLoad(ref.type, ref.index));
                Type type = ref.type;
                if (castedToType != null) {
                    // Cast this type to an alternative type
                    type = castObjectToType(factory, il);
                }
                compilerData.pushOperand(type);
            } else {
                // Ask the delegate to load the object reference
                Type type = delegate.loadObjectReference(il, val);
                if (type == null) {
                    throw new IllegalArgumentException("Unknown object reference ("+val+")");
                }
                if (castedToType != null) {
                    // Cast this type to an alternative type
                    type = castObjectToType(factory, il);
                }
                compilerData.pushOperand(type);
            }
        }
    }
    
    private Type castObjectToType(InstructionFactory factory, InstructionList il) {
        int index = factory.getConstantPool().addClass(castedToType);
        il.append(new CHECKCAST(index));
        return Type.getType(Utility.getSignature(castedToType));
    }

    
    private static Type getFieldType(String className, String fieldName, ClassLoader classLoader) {
        try {
            Class clazz = Class.forName(className, false, classLoader);
            Field field = clazz.getField(fieldName);
            return Type.getType(Utility.getSignature(field.getType().getName()));
        } catch(ClassNotFoundException ne) {
            throw new IllegalArgumentException("Class '"+className+"' is unknown to " + classLoader);
        } catch(NoSuchFieldException ne) {
            throw new IllegalArgumentException("Can't find public field " + className + "." + fieldName);
        }
    }

    public ASTObjectReference(int id) {
        super(id);
    }

    public ASTObjectReference(CodeSnippetParser p, int id) {
        super(p, id);
    }
    
}
