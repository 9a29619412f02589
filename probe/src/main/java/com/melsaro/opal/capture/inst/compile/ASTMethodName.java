package com.melsaro.opal.capture.inst.compile;

import com.melsaro.apache.bcel.Constants;
import com.melsaro.apache.bcel.classfile.Utility;
import com.melsaro.apache.bcel.generic.ClassGen;
import com.melsaro.apache.bcel.generic.InstructionFactory;
import com.melsaro.apache.bcel.generic.InstructionList;
import com.melsaro.apache.bcel.generic.Type;
import com.melsaro.diagnostics.common.logging.LoggerManager;

import java.lang.reflect.Method;

public class ASTMethodName
        extends CompilerNode
{
    
    /** True when this node has been used in a method invoke instruction */
    public boolean invoked = false;
    
    /** The return type of this method only known at compile time */
    public String returnType;
    
    /** The count of the number of arguments for this method if any */
    public int argCount;
    
    /** True when this method is part of a chained method invocation */
    public boolean chainedMethodCall;
    
    /**
     * This overridden version of the method keeps track of any methods called
     * with the result of another method call.  E.g.: one.two().three() - when
     * parsing the three() method a reference to the two() method is kept.
     * 
     * @see com.melsaro.opal.capture.inst.compile.SimpleNode#jjtAddChild(com.melsaro.opal.capture.inst.compile.Node, int)
     */
    public void jjtAddChild(Node jjtN, int i) {
        if (jjtN instanceof ASTMethodName) {
            chainedMethodCall = true;
        }
        super.jjtAddChild(jjtN, i);
    }

    public String toString(String prefix) {
        return super.toString(prefix) +
                (returnType == null ? "" : " [return: "+returnType+"]") +
                " [args: "+argCount+"]" +
                " [chained: "+chainedMethodCall+"]";
    }
    
    public void beginNode(CompilerData compilerData, InstructionList il, Delegate delegate) {
        invoked = false;
        NodeContext previousNode = compilerData.getPreviousNode();
        if (previousNode.node instanceof ASTMethodName &&
             ((ASTMethodName) previousNode.node).argCount > 0) {
            invokeMethod((ASTMethodName) previousNode.node, il, delegate, compilerData);
        }
        if (argCount == 0) {
            invokeMethod(this, il, delegate, compilerData);
        }
    }

    public void endNode(CompilerData compilerData, InstructionList il, Delegate delegate) {
        if (invoked == false) {
            invokeMethod(this, il, delegate, compilerData);
        }
    }
    
    private static void invokeMethod(ASTMethodName methodNameNode, InstructionList il, Delegate delegate,
                                     CompilerData compilerData) {
        InstructionFactory factory = delegate.getInstructionFactory();
        Type[] argumentTypes = new Type[methodNameNode.argCount];
        boolean isInstanceMethod = true;
        Type objectType = null;
        Operand operand;
        String returnType = methodNameNode.returnType;
        String[] argumentClasses = null;
        short jvmOpcode = -1;
        Type returnReturnType = null;
        
        // Get the types off of the stack
        for (int j = argumentTypes.length - 1; j >= 0; --j) {
            operand = (Operand) compilerData.operandStack.pop();
            argumentTypes[j] = operand.type;
        }
        
        NodeContext previousContext = compilerData.getPreviousNode();
        if (previousContext.node instanceof ASTMethodCall) {
            ASTMethodCall mcNode = (ASTMethodCall) previousContext.node;
            if (!mcNode.isInstance()) {
                isInstanceMethod = false;
                String sig = Utility.getSignature(mcNode.objectRef.val);
                objectType = Type.getType(sig);
            }
        }
        
        if (isInstanceMethod) {
            // Next off of the stack should be the object to run the method on
            operand = (Operand) compilerData.operandStack.pop();
            objectType = operand.type;
        }
        
        try {
            if (objectType.toString().equals(delegate.getMethodGen().getClassName())) {
                // This is a method call that calls *this*, so this is a special case, we don't need to use reflection
                if (!isInstanceMethod) {
                    // Static method referencing it's own class
                    jvmOpcode = Constants.INVOKESTATIC;
                } else {
                    // Instance method call on this
                    jvmOpcode = Constants.INVOKEVIRTUAL;
                }
                
                if (returnType != null && (argumentClasses != null || argumentTypes.length <= 0)) {
                    returnType = Utility.getSignature(returnType);
                    returnReturnType = Type.getType(returnType);    // return type known at compile time
    
                } else {
    
                    // Return type is unknown, so look it up
                    returnReturnType = findReturnType(factory, methodNameNode, argumentTypes, delegate);
    
                }
            } else {
                Class clazz = Class.forName(objectType.toString(), false, delegate.getClassLoader());
    
                if (!isInstanceMethod) {
                    // Static call on other class
                    jvmOpcode = Constants.INVOKESTATIC;
                } else if (clazz.isInterface()) {
                    jvmOpcode = Constants.INVOKEINTERFACE;
                } else {
                    jvmOpcode = Constants.INVOKEVIRTUAL;
                }
    
    
                if (returnType != null && (argumentClasses != null || argumentTypes.length <= 0)) {
                    returnType = Utility.getSignature(returnType);
                    returnReturnType = Type.getType(returnType);    // return type known at compile time
        
                } else {
        
                    // Return type is unknown, so use reflection
                    returnReturnType = findReturnType(clazz, methodNameNode, delegate, argumentTypes);
        
                }
            }
    
        } catch (ClassNotFoundException ce) {
            String msg = ce.getMessage();
            if (msg == null || msg.length() == 0) {
                // No message available, so use the class we're looking for
                msg = objectType.toString();
            }
            throw new IllegalArgumentException("Can't find class: " + msg);
        } catch (NoSuchMethodException nme) {
            throw new IllegalArgumentException("Can't find method: "+methodNameNode.val+" in class "+objectType);
        }
        
        il.append(factory.createInvoke(objectType.toString(), methodNameNode.val,
                                       returnReturnType, argumentTypes, jvmOpcode));
        
        // Record the invocation
        methodNameNode.invoked = true;
        
        // Place result on the stack
        if (!Type.VOID.equals(returnReturnType)) {
            compilerData.operandStack.push(new Operand(returnReturnType));
        }
    }
    
    
    /**
     * Using reflection, return the return type for this method.
     * 
     * @throws NoSuchMethodException when the method can't be found
     */
    private static Type findReturnType(Class clazz, ASTMethodName methodNameNode, Delegate delegate,
                                       Type[] argTypes) throws ClassNotFoundException, NoSuchMethodException {
        // Get the classes of the argument types based on the types of the arguments
        Class[] argClasses = new Class[argTypes.length];
        for (int i = 0; i < argTypes.length; i++) {
            switch(argTypes[i].getType()) {
                
                case Constants.T_INT:
                    argClasses[i] = int.class;
                    break;
                case Constants.T_SHORT:
                    argClasses[i] = short.class;
                    break;
                case Constants.T_LONG:
                    argClasses[i] = long.class;
                    break;
                case Constants.T_DOUBLE:
                    argClasses[i] = double.class;
                    break;
                case Constants.T_FLOAT:
                    argClasses[i] = float.class;
                    break;
                case Constants.T_CHAR:
                    argClasses[i] = char.class;
                    break;
                case Constants.T_BOOLEAN:
                    argClasses[i] = boolean.class;
                    break;
                case Constants.T_BYTE:
                    argClasses[i] = byte.class;
                    break;
                case Constants.T_OBJECT:
                    String argumentClass = argTypes[i].toString();
                    argClasses[i] = Class.forName(argumentClass, false, delegate.getClassLoader());
                    break;
                case Constants.T_ARRAY:
                    argClasses[i] = Class.forName(argTypes[i].getSignature().replace('/', '.'), false,
                                                  delegate.getClassLoader());
                    break;
                default:
                    break;
            }
        }
        // This will be used if the method is private or not found via getMethod
        NoSuchMethodException noSuchMethodException = null;
        
        // Use argClasses with reflection to get the return type
        Method m = null;
        
        // First try to see if we can use a public method
        try {
            // Use reflection to find out the return type
            m = clazz.getMethod(methodNameNode.val, argClasses);
        } catch (NoSuchMethodException nme) {
            // It may be private, try other options below
            noSuchMethodException = nme;
        }

        if (m == null) {
            // The method is probably private, so try getDeclaredMethod()
            try {
                // Use reflection to find out the return type
                m = clazz.getDeclaredMethod(methodNameNode.val, argClasses);
            } catch (NoSuchMethodException nme) {
                // Try other options below
            }
        }
        
        if (m == null) {
            // Try matching public methods by name and assignable argument types
            Method[] methods = clazz.getMethods();
            for (int i = 0; i < methods.length; i++) {
                if (methodMatches(methods[i], methodNameNode.val, argClasses,
                                  m == null ? argTypes : argTypes.clone())) {
                    if (m != null) {
                        // Issue a warning that multiple methods were matched so the chosen one may not be correct
                        StringBuffer args = new StringBuffer();
                        Class[] parameterTypes = m.getParameterTypes();
                        for (int p = 0; p < parameterTypes.length; p++) {
                            if (args.length() == 0) {
                                args.append("(");
                            } else {
                                args.append(",");
                            }
                            args.append(parameterTypes[p].getName());
                        }
                        args.append(")");

                        LoggerManager.warning(ASTMethodName.class,
                                "Matched multiple signatures for "+methods[i].getDeclaringClass().getName()+
                                "."+methodNameNode.val+"(...), using the first one found: "+args);
                    } else {
                        m = methods[i];
                    }
                }
            }
        }
        
        if (m == null) {

            Type result = null;

            // If we're running on an interface, try Object.class
            if (clazz.isInterface()) {
                result = findReturnType(Object.class,
                                        methodNameNode, delegate, argTypes);
            }
            if (result == null) {
                // Neither getMethod() nor getDeclaredMethod() found the method
                throw noSuchMethodException;
            } else {
                return result;
            }
        } else {
        
            // Return the return types
            return Type.getType(m.getReturnType());
        }
    }

    private static boolean methodMatches(Method method, String name, Class[] argClasses, Type[] argTypes) {
        if (method.getName().equals(name) == false) {
            return false;
        }
        Class[] signature = method.getParameterTypes();
        if (argClasses.length != signature.length) {
            return false;
        }
    
        for (int i = 0; i < signature.length; i++) {
            if (signature[i].isAssignableFrom(argClasses[i]) == false) {
                return false;
            }
        }
        for (int i = 0; i < signature.length; i++) {
            argTypes[i] = Type.getType(signature[i]);
        }
        return true;
    }
    
    private static Type findReturnType(InstructionFactory factory, ASTMethodName methodNameNode, Type[] stackTypes,
                                       Delegate delegate) throws ClassNotFoundException, NoSuchMethodException {
        ClassGen clazz = factory.getClassGen();
        com.melsaro.apache.bcel.classfile.Method[] methods = clazz.getMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(methodNameNode.val)) {
                if (methodMatches(stackTypes, methods[i].getArgumentTypes())) {
                    return methods[i].getReturnType();
                }
            }
        }
        // Search parents
        String superClass = clazz.getSuperclassName();
        Class superClazz = Class.forName(superClass, false, delegate.getClassLoader());
        return findReturnType(superClazz, methodNameNode, delegate, stackTypes);
        
    }
    
    private static boolean methodMatches(Type[] stackTypes, Type[] methodTypes) {
        if (methodTypes.length != stackTypes.length) {
            return false;
        }
        for (int i = 0; i < methodTypes.length; i++) {
            if (methodTypes[i].equals(stackTypes[i]) == false) {
                return false;
            }
        }
        return true;
    }


    private static String _shorten(Type type) {
        String what = type.toString();
        int start = what.lastIndexOf(".");
        return what.substring(start+1);
    }
    
    
    public ASTMethodName(int id) {
        super(id);
    }

    public ASTMethodName(CodeSnippetParser p, int id) {
        super(p, id);
    }
    
}
