package com.melsaro.opal.capture.inst.compile;

import com.melsaro.apache.bcel.generic.InstructionList;

/**
 * This class is the superclass for the language grammar parsing.
 *
 */
public abstract class CompilerNode
    extends SimpleNode
    implements ICompilerNode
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
        Delegate delegate)
    {
    }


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
        Delegate delegate)
    {
    }

    /**
     * Both constructors pass the node id unchanged to SimpleNode. Subclasses override beginNode or
     * endNode only where they need work before or after the children, because the default hooks do
     * nothing.
     */
    public CompilerNode(int i)
    {
        super(i);
    }

    public CompilerNode(CodeSnippetParser p, int i)
    {
        super(p, i);
    }
}
