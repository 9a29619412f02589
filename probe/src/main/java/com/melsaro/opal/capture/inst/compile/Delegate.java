package com.melsaro.opal.capture.inst.compile;

import com.melsaro.apache.bcel.generic.InstructionFactory;
import com.melsaro.apache.bcel.generic.InstructionList;
import com.melsaro.apache.bcel.generic.MethodGen;
import com.melsaro.apache.bcel.generic.Type;

/**
 * This is the public interface used by the code snippet compiler for
 * handling callbacks during compile time.
 *
 */
public interface Delegate
{
    /**
     * Returns the current instruction factory for use with code generation.
     *
     * @return the instruction factory being used
     */
    public InstructionFactory getInstructionFactory();


    /**
     * Returns the method being instrumented.
     *
     * @return the method generator being used
     */
    public MethodGen getMethodGen();
    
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
    public Type loadArgument(
        InstructionList list,
        int index);


    /**
     * This method handles loading of the object reference into the stack.
     * In the case of it being the callee this means loading the '#callee'
     * argument onto the stack.
     *
     * @param list in which to place the code instructions
     * @param reference that is to be loaded
     * @return the type that was loaded, or null if no reference is found
     */
    public Type loadObjectReference(
        InstructionList list,
        String reference);
        
    
    /**
     * Returns classloader 
     *
     * @return the classloader being used
     */
     public ClassLoader getClassLoader();

    /**
     * This method handles an error which occurred during the execution of the
     * compiled code snippet.  If the delegate returns false then an error
     * message is built from the exception, otherwise nothing else will happen.
     *
     * @param list in which to place the code instructions
     * @return true if the error has been handled, false if the error message
     * should still be built
     */
    public boolean handleRuntimeError(InstructionList list);

    /**
     * This method decides whether the built runtime error message is
     * consumed by the delegate instead of being printed to stderr.
     *
     * @param list in which to place the code instructions
     * @return true if the error message has been consumed, false if it
     * should be printed to stderr
     */
    public boolean consumeRuntimeError(InstructionList list);
}
