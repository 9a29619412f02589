/*
 * Compiles the literal true by appending a constant load for the Boolean value. It then pushes a
 * boolean operand, so argument matching by reflection resolves boolean parameters.
 */
package com.melsaro.opal.capture.inst.compile;

import com.melsaro.apache.bcel.generic.InstructionFactory;
import com.melsaro.apache.bcel.generic.InstructionList;
import com.melsaro.apache.bcel.generic.Type;

public class ASTTrueConstant
    extends CompilerNode
{
    
    public void beginNode(CompilerData compilerData, InstructionList il, Delegate delegate) {
        InstructionFactory factory = delegate.getInstructionFactory();
        il.append(factory.createConstant(new Boolean(true)));
        // The primitive boolean type is pushed, not the wrapper class.
        compilerData.pushOperand(Type.BOOLEAN);
    }


    public ASTTrueConstant(int id) {
        super(id);
    }

    public ASTTrueConstant(CodeSnippetParser p, int id) {
        super(p, id);
    }
    
}
