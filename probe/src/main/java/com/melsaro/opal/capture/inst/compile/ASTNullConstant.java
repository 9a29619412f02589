/*
 * Compiles a null literal: appends ACONST_NULL and pushes an Object operand, so a consuming node
 * such as a method call can pop it as an argument.
 */
package com.melsaro.opal.capture.inst.compile;

import com.melsaro.apache.bcel.generic.ACONST_NULL;
import com.melsaro.apache.bcel.generic.InstructionList;
import com.melsaro.apache.bcel.generic.Type;

public class ASTNullConstant
    extends CompilerNode
{
    
    public void beginNode(CompilerData compilerData, InstructionList il, Delegate delegate) {
        il.append(new ACONST_NULL());
        // Null has no class of its own, so Object is recorded.
        compilerData.pushOperand(Type.OBJECT);
    }

    public ASTNullConstant(int id) {
        super(id);
    }

    public ASTNullConstant(CodeSnippetParser p, int id) {
        super(p, id);
    }
    
}
