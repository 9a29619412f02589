/*
 * Compiles the literal false. beginNode pushes a false constant onto the JVM stack and records a
 * BOOLEAN operand so parent nodes know its type.
 */
package com.melsaro.opal.capture.inst.compile;

import com.melsaro.apache.bcel.generic.InstructionFactory;
import com.melsaro.apache.bcel.generic.InstructionList;
import com.melsaro.apache.bcel.generic.Type;

public class ASTFalseConstant extends CompilerNode {
  public void beginNode(CompilerData compilerData,
                        InstructionList instList,
                        Delegate delegate) {
      InstructionFactory factory = delegate.getInstructionFactory();
      
      // The generated constant and the operand recorded below must stay paired, since both stand
      // for one value.
      instList.append(factory.createConstant(new Boolean(false)));

      // push this operand
      compilerData.pushOperand(Type.BOOLEAN);
  }

  public ASTFalseConstant(int id) {
    super(id);
  }

  public ASTFalseConstant(CodeSnippetParser p, int id) {
    super(p, id);
  }
}
