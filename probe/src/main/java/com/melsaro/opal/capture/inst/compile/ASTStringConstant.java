/*
 * Compiles a string literal by appending a constant load of the node's text. It then pushes a
 * String operand for whichever node consumes the value.
 */
package com.melsaro.opal.capture.inst.compile;

import com.melsaro.apache.bcel.generic.InstructionFactory;
import com.melsaro.apache.bcel.generic.InstructionList;
import com.melsaro.apache.bcel.generic.Type;

public class ASTStringConstant
    extends CompilerNode
{

    public void beginNode(CompilerData compilerData, InstructionList il, Delegate delegate) {
        InstructionFactory factory = delegate.getInstructionFactory();
        // The factory adds val to the constant pool and loads it from there.
        il.append(factory.createConstant(val));
        compilerData.pushOperand(Type.STRING);
    }

    public ASTStringConstant(int id) {
        super(id);
    }
    
    public ASTStringConstant(CodeSnippetParser p, int id) {
        super(p, id);
    }
    
}
