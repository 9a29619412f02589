package com.melsaro.opal.capture.inst.compile;

import com.melsaro.apache.bcel.generic.InstructionList;

/**
 * This interface is responsible for making the language/grammar walkers for
 * the code snippet compiler work in a generic fashion so that the major
 * constructs can be walked properly, in the proper order, and so that the
 * invocation of those blocks is handled in a symetric fashion.
 *
 */
public interface ICompilerNode
{
    /**
     * This method is used to make this node do whatever is needed right
     * before the children are walked.
     *
     * @param compilerData built up during simple node traversal
     * @param list in which to store the generated code
     * @param delegate to be used for handled generated code
     */
    public void beginNode(
        CompilerData compilerData,
        InstructionList list,
        Delegate delegate);


    /**
     * This method is used to make this node do whatever is needed right
     * after the children are walked.
     *
     * @param compilerData built up during simple node traversal
     * @param list in which to store the generated code
     * @param delegate to be used for handled generated code
     */
    public void endNode(
        CompilerData compilerData,
        InstructionList list,
        Delegate delegate);
}
