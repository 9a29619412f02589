package com.melsaro.opal.capture.inst.compile;

import com.melsaro.apache.bcel.Constants;
import com.melsaro.apache.bcel.classfile.Utility;
import com.melsaro.apache.bcel.generic.ACONST_NULL;
import com.melsaro.apache.bcel.generic.BasicType;
import com.melsaro.apache.bcel.generic.DUP;
import com.melsaro.apache.bcel.generic.DUP2;
import com.melsaro.apache.bcel.generic.GOTO;
import com.melsaro.apache.bcel.generic.InstructionFactory;
import com.melsaro.apache.bcel.generic.InstructionHandle;
import com.melsaro.apache.bcel.generic.InstructionList;
import com.melsaro.apache.bcel.generic.MethodGen;
import com.melsaro.apache.bcel.generic.NOP;
import com.melsaro.apache.bcel.generic.POP;
import com.melsaro.apache.bcel.generic.SWAP;
import com.melsaro.apache.bcel.generic.Type;
import com.melsaro.diagnostics.common.logging.LoggerManager;

import java.io.StringReader;
import java.util.ListIterator;
import java.util.StringTokenizer;

/**
 * This class is used to compile code snippets based on a language that is like
 * Java method calls, but with added constructs to make it easier instrument
 * code.  This class compiles code snippets into BCEL byte code in order to
 * allow it to be loaded into a method.
 *
 */
public class CodeSnippetCompiler
{
    public static final String ERROR_START = "_RUNTIME_ERR_: ";

    private transient String codeString;
    private transient SimpleNode codeTree;

    /**
     * Finds out what the code string is for this compiler instance.
     *
     * @return the code string
     */
    public String getCodeString()
    {
        return codeString;
    }


    /**
     * This method tells whether or not the code string could be parsed.
     *
     * @return whether or not the code snippet is valid
     */
    public boolean isValid()
    {
        return codeTree != null;
    }


    /**
     * This method will compile the parsed code string into a BCEL
     * instruction list using the specialized language, in order to be used
     * while instrumenting a method.  If the code cannot be compiled, the
     * returned list only loads default values for the expected stack.
     *
     * @param delegate whose method is to be updated for code compilation.
     * @param expectedStack of variables of code snippet execution results
     * @return the BCEL instruction list
     */
    public InstructionList generateCode(
        final Delegate delegate,
        final Type[] expectedStack)
    {
        InstructionList list = new InstructionList();
        InstructionFactory factory = delegate.getInstructionFactory();

        if (!isValid())
        {
            loadExpectedStack(list, factory, expectedStack);
            return list;
        }

        CompilerData compilerData = new CompilerData();

        NodeContext next;

        try
        {
            next = new NodeContext(codeTree);

            int previousNodeCount = 0;
            while (next.hasNext())
            {
                ASTLineOfCode lineOfCode =
                    (ASTLineOfCode)next.next();

                int startSize = compilerData.operandStack.size();

                evaluateLineOfCode(
                    lineOfCode,
                    list,
                    delegate,
                    compilerData,
                    expectedStack,
                    previousNodeCount);

                if (compilerData.operandStack.size() > startSize)
                {
                    ++previousNodeCount;
                }
            }

            if (validateOperandStack(compilerData, expectedStack))
            {
                addExceptionHandler(list, factory, delegate, expectedStack);

                return list;
            }
            else
            {
                list = new InstructionList();
                loadExpectedStack(list, factory, expectedStack);
                return list;
            }
        }
        catch (Throwable t)
        {
            list = new InstructionList();
            loadExpectedStack(list, factory, expectedStack);

            MethodGen methodGen = delegate.getMethodGen();
            LoggerManager.severe(getClass(),
                "Unable to generate bytecode while instrumenting " +
                methodGen.getClassName() + " for '" + getCodeString() + "'", t);
        }

        return list;
    }

    /**
     * This method will walk the specified line of code.
     *
     * @param lineOfCode to be interpreted
     * @param list in which to store the generated code
     * @param delegate to be used for handled generated code
     * @param compilerData where state is held for compiler
     * @param expectedStack of expected variable types on stack
     * @param currentExpectedIndex is the index into the current expected
     * variable type
     */
    private void evaluateLineOfCode(
        ASTLineOfCode lineOfCode,
        InstructionList list,
        Delegate delegate,
        CompilerData compilerData,
        Type[] expectedStack,
        int currentExpectedIndex)
    {
        InstructionFactory factory = delegate.getInstructionFactory();
        NodeContext next = new NodeContext(lineOfCode);

        if (!next.hasNext())
        {
            // In this case there isn't any code for this line of code
            return;
        }

        int operandStackStartSize = compilerData.operandStack.size();

        compilerData.nodeStack.push(next);

        next = new NodeContext(next.next());

        // NOTE:  This code has the effect of a "do..while()" loop, but it also
        // breaks out at the end if "next" was the line_of_code
        do
        {
            ICompilerNode currentNode = (ICompilerNode) next.node;
            currentNode.beginNode(compilerData, list, delegate);

            if (!next.hasNext())
            {
                do
                {
                    if (next == null)
                    {
                        break;
                    }

                    if (next.hasNext())
                    {
                        // This has the "next.next()" from below to allow it
                        // to break from the loop properly at the end if "next"
                        // was the line_of_code
                        compilerData.nodeStack.push(next);
                        next = new NodeContext(next.next());
                        break;
                    }

                    if (next.node == lineOfCode)
                    {
                        break;
                    }

                    ICompilerNode endingNode = (ICompilerNode) next.node;
                    endingNode.endNode(compilerData, list, delegate);

                    next = (NodeContext)compilerData.nodeStack.pop();
                }
                while (true);
            }
            else
            {
                compilerData.nodeStack.push(next);
                next = new NodeContext(next.next());
            }
        }
        while (next != null && next.node != lineOfCode);

        if (compilerData.operandStack.size() > operandStackStartSize)
        {
            Operand onTheStack = (Operand)compilerData.operandStack.pop();

            if (currentExpectedIndex >= expectedStack.length)
            {
                list.append(
                    InstructionFactory.createPop(onTheStack.type.getSize()));

                StringBuffer error = new StringBuffer("[");
                logExpectedOperands(expectedStack, error);
                error.append("]");

                LoggerManager.warning(
                    getClass(),
                    "Code snippet left too much on the stack, popping extra "
                    + "operands.  '" + getCodeString() + "', expected stack: "
                    + error.toString());
            }
            else
            {
                Type expected = expectedStack[currentExpectedIndex];

                if (expected.equals(Type.STRING))
                {
                    if (onTheStack.type instanceof BasicType)
                    {
                        String primitiveClass = Constants.CLASS_TYPE_NAMES[
                            ((BasicType)onTheStack.type).getType()];

                        list.append(
                            factory.createInvoke(
                                primitiveClass,
                                "toString",
                                Type.STRING,
                                new Type[] {onTheStack.type},
                                Constants.INVOKESTATIC));
                    }
                    else if (!onTheStack.type.equals(Type.STRING))
                    {
                        list.append(
                            factory.createInvoke(
                                "java.lang.Object",
                                "toString",
                                Type.STRING,
                                new Type[0],
                                Constants.INVOKEVIRTUAL));
                    }

                    compilerData.operandStack.push(
                        new Operand(Type.STRING));
                }
                else
                {
                    // The value stays on the real stack, so keep tracking it
                    compilerData.operandStack.push(onTheStack);
                }
            }
        }
    }


    /**
     * This method ensures that the compiled code leaves the variables on
     * the operand stack just like the caller expects.
     *
     * @param compilerData built up during simple node traversal
     * @param expectedStack is expected stack for operand variable types
     * @return false if it could not validate the operand stack
     */
    private boolean validateOperandStack(
        CompilerData compilerData, Type[] expectedStack)
    {
        boolean finishStateValid = true;
        StringBuffer actualOperands = new StringBuffer();

        if (compilerData.operandStack.size() != expectedStack.length)
        {
            finishStateValid = false;
        }
        else
        {
            for (int i = expectedStack.length - 1; i >= 0 && finishStateValid;
                 i--)
            {
                Operand operand = (Operand) compilerData.operandStack.pop();

                if (!operand.type.equals(expectedStack[i]))
                {
                    finishStateValid = false;
                }

                if (actualOperands.length() > 0)
                {
                    actualOperands.append(",");
                }

                actualOperands.append(operand.type);
            }
        }

        if (!finishStateValid)
        {
            StringBuffer error =
                new StringBuffer("Unable to generate bytecode for '");
            error.append(getCodeString()).append("', expected: [");

            logExpectedOperands(expectedStack, error);

            error.append("], got: [").append(actualOperands).append("]");

            LoggerManager.warning(getClass(), error.toString());
        }

        return finishStateValid;
    }

    /**
     * This method logs the types of the expected operands on the stack.
     *
     * @param expectedStack is expected stack for operand variable types
     * @param error buffer that contains log string to be output.
     */
    private void logExpectedOperands(Type[] expectedStack, StringBuffer error)
    {
        for (int j = 0; j < expectedStack.length; j++)
        {
            if (j > 0)
            {
                error.append(",");
            }

            error.append(expectedStack[j]);
        }
    }


    /**
     * This method adds a generic exception handler in the method for
     * handling any exception that occurred in the code snippet.  It adds
     * all of the appropriate jumps around the exception handling portion
     * and takes care of calling the delegate for any specialized handling,
     * logging, etc.
     *
     * @param list of code to add the exception handler
     * @param factory for maniulating code
     * @param delegate class to be instrumented
     * @param expectedStack of variables of code snippet execution results
     */
    private void addExceptionHandler(
        final InstructionList list,
        InstructionFactory factory,
        Delegate delegate,
        Type[] expectedStack)
    {
        InstructionHandle tryBlockEnd = list.getEnd();
        MethodGen methodGen = delegate.getMethodGen();

        InstructionHandle catchStart = list.append(new NOP());

        if (!delegate.handleRuntimeError(list))
        {
            list.append(factory.createNew("java.lang.StringBuffer"));
            list.append(new DUP());
            list.append(factory.createConstant(ERROR_START));
            list.append(
                factory.createInvoke(
                    "java.lang.StringBuffer",
                    "<init>",
                    Type.VOID,
                    new Type[] { Type.STRING },
                    Constants.INVOKESPECIAL));
            list.append(new SWAP());

            list.append(new DUP2());
            list.append(
                factory.createInvoke(
                    "java.lang.Object",
                    "getClass",
                    Type.CLASS,
                    new Type[0],
                    Constants.INVOKEVIRTUAL));

            list.append(
                factory.createInvoke(
                    "java.lang.Class",
                    "getName",
                    Type.STRING,
                    new Type[0],
                    Constants.INVOKEVIRTUAL));
            list.append(factory.createAppend(Type.STRING));
            list.append(new POP());

            list.append(
                factory.createInvoke(
                    "java.lang.Throwable",
                    "getMessage",
                    Type.STRING,
                    new Type[0],
                    Constants.INVOKEVIRTUAL));

            list.append(new SWAP());
            list.append(factory.createConstant(": "));
            list.append(factory.createAppend(Type.STRING));
            list.append(new SWAP());
            list.append(factory.createAppend(Type.STRING));
            list.append(
                factory.createInvoke(
                    "java.lang.Object",
                    "toString",
                    Type.STRING,
                    new Type[0],
                    Constants.INVOKEVIRTUAL));

            if (!delegate.consumeRuntimeError(list))
            {
                list.append(
                    factory.createGetStatic(
                        "java.lang.System",
                        "err",
                        Type.getType("Ljava/io/PrintStream;")));

                list.append(new SWAP());
                list.append(
                    factory.createInvoke(
                        "java.io.PrintStream",
                        "println",
                        Type.VOID,
                        new Type[] { Type.STRING },
                        Constants.INVOKEVIRTUAL));
            }
        }

        loadExpectedStack(list, factory, expectedStack);

        methodGen.addExceptionHandler(
            list.getStart(),
            tryBlockEnd,
            catchStart,
            Type.THROWABLE);

        InstructionHandle atLast = list.append(new NOP());
        list.append(tryBlockEnd, new GOTO(atLast));
    }


    /**
     * This method will append the instructions used for creating valid
     * data on the stack for the specified number of expected operands.
     *
     * @param list to append instructions to push operands onto the stack
     * @param factory that is used to create the code generation instructions
     * @param expectedStack of operands that are expected at end
     */
    private void loadExpectedStack(
        InstructionList list,
        InstructionFactory factory,
        Type[] expectedStack)
    {
        for (int i = 0; i < expectedStack.length; i++)
        {
            if (expectedStack[i] instanceof BasicType)
            {
                Object value = null;

                switch (expectedStack[i].getType())
                {
                    case Constants.T_BOOLEAN:
                        value = new Boolean(false);
                        break;

                    case Constants.T_CHAR:
                        value = new Character((char) 0);
                        break;

                    case Constants.T_FLOAT:
                        value = new Float(0.0f);
                        break;

                    case Constants.T_DOUBLE:
                        value = new Double(0.0);
                        break;

                    case Constants.T_BYTE:
                        value = new Byte((byte) 0);
                        break;

                    case Constants.T_SHORT:
                        value = new Short((short) 0);
                        break;

                    case Constants.T_INT:
                        value = new Integer(0);
                        break;

                    case Constants.T_LONG:
                        value = new Long(0);
                        break;
                }

                list.append(factory.createConstant(value));
            }
            else
            {
                list.append(new ACONST_NULL());
            }
        }
    }

    private void _debugDumpStack(String where, ListStack operandStack)
    {
        System.out.println(" --{" + where + "}------- I think the stack is: ");

        for (ListIterator i = operandStack.listIterator(operandStack.size());
             i.hasPrevious();)
        {
            System.out.println("  " + i.previous());
        }
    }


    /**
     * This method simply returns the code string that was used to create this
     * instance of the code snippet compiler.
     *
     * @return the instance of the compiler as a string
     */
    public String toString()
    {
        return codeString;
    }

    public static String formatCodeString(String code)
    {
        StringBuffer ret = new StringBuffer();
        StringTokenizer st = new StringTokenizer(code,
                                                 "\n");

        while (st.hasMoreTokens())
        {
            String token = st.nextToken();

            ret.append(token);

            if (st.hasMoreTokens())
            {
                ret.append("\\\n");
            }
        }

        return ret.toString();
    }


    public static String cleanupCodeString(String code)
    {
        StringBuffer parsedCode = new StringBuffer();
        StringTokenizer st = new StringTokenizer(code,
                                                 "\\\r\n\f");

        while (st.hasMoreTokens())
        {
            String token = st.nextToken();

            parsedCode.append(token);

            if (st.hasMoreTokens())
            {
                parsedCode.append("\n");
            }
        }

        return parsedCode.toString();
    }


    /**
     * This is the constructor for this class which takes a code string, which
     * is one line of code, and parses it into an object graph.
     *
     * @param code to be parsed and compiled
     */
    public CodeSnippetCompiler(String code)
    {
        this(code, null);
    }

    /**
     * This is the constructor for this class which takes a code string, which
     * is one line of code, and parses it into an object graph.
     *
     * @param code to be parsed and compiled
     * @param errors buffer in which errors can be turned, null if invoked
     * interactively
     */
    public CodeSnippetCompiler(String code, StringBuffer errors)
    {
        codeString = code;

        CodeSnippetParser parser =
            new CodeSnippetParser(new StringReader(codeString));

        try
        {
            codeTree = parser.compile();
        }
        catch (Throwable t)
        {
            if (errors == null)
            {
                LoggerManager.warning(getClass(),
                    "Ignoring code snippet '" + codeString + "'", t);
            }
            else
            {
                errors.append("Failed to parse code snippet " + t.getMessage());
            }
        }
    }

    public static abstract class CalleeImpl implements Delegate
    {
        final InstructionFactory factory;
        final MethodGen methodGen;
        final ClassLoader classLoader;

        /**
         * Returns the current instruction factory for use with code generation.
         *
         * @return the instruction factory being used
         */
        public InstructionFactory getInstructionFactory()
        {
            return factory;
        }

        /**
         * Returns the method being instrumented.
         *
         * @return the method generator being used
         */
        public MethodGen getMethodGen()
        {
            return methodGen;
        }

        /**
         * Returns classloader 
         *
         * @return the classloader being used
         */
        public ClassLoader getClassLoader()
        {
            return classLoader;
        }

        /**
         * This method handles loading of the object reference into the stack.
         * In the case of it being the callee this means loading the '#callee'
         * argument onto the stack.
         *
         * @param list in which to place the code instructions
         * @param reference that is to be loaded
         * @return the type that was loaded or null if no reference is available
         */
        public Type loadObjectReference(
            InstructionList list, String reference)
        {
            if (reference.equals("callee"))
            {
                if (methodGen.isStatic())
                {
                    throw new IllegalStateException(
                        "Can't load #callee for a static method!");
                }

                String className = methodGen.getClassName();

                Type type = Type.getType(Utility.getSignature(className));
                list.append(InstructionFactory.createLoad(type, 0));

                return type;
            }

            return null;
        }

        /**
         * This method loads the 'index' argument onto the stack.  In the case
         * of the variable being a method argument, this means loading the
         * index argument onto the stack.  In this case the indexes specified
         * are 1 based, therefor index = 1 would load the first argument.
         * Whereas in BCEL, this would actually be 0 based for a static method,
         * or 1 based for a non-static method, since 'this' is argument 0.
         *
         * @param list in which to place code instructions for loading the
         * variable onto the stack
         * @param index is the place at which the variable can be found
         */
        public Type loadArgument(InstructionList list, int index)
        {
            int arrayIndex = index - 1;

            if (methodGen.isStatic())
            {
                --index;
            }

            Type[] args = methodGen.getArgumentTypes();

            list.append(
                InstructionFactory.createLoad(args[arrayIndex], index));

            return args[arrayIndex];
        }

        public abstract boolean handleRuntimeError(InstructionList list);
        public abstract boolean consumeRuntimeError(InstructionList list);

        public CalleeImpl(InstructionFactory factory,
                          MethodGen methodGen,
                          ClassLoader classLoader)
        {
            this.factory = factory;
            this.methodGen = methodGen;
            this.classLoader = classLoader;
        }
    }
}
