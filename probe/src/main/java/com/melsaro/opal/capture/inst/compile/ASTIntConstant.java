/*
 * Compiles an int literal held in intVal. beginNode pushes it as a constant and records an INT
 * operand for parent nodes.
 */
package com.melsaro.opal.capture.inst.compile;

import com.melsaro.apache.bcel.generic.InstructionFactory;
import com.melsaro.apache.bcel.generic.InstructionList;
import com.melsaro.apache.bcel.generic.Type;

public class ASTIntConstant extends CompilerNode {
  /**
   * Literal value. It must be set before beginNode runs, or the emitted constant is 0.
   */
  public int intVal;

  /**
   * Adds the value to the tree dump.
   */
  public String toString(String prefix) {
     return super.toString(prefix)+" "+intVal;
  }
  
  public void beginNode(CompilerData compilerData,
                        InstructionList instList,
                        Delegate delegate) {
      InstructionFactory factory = delegate.getInstructionFactory();
      
      instList.append(factory.createConstant(new Integer(intVal)));

      // push this operand
      compilerData.pushOperand(Type.INT);
  }

  public ASTIntConstant(int id) {
    super(id);
  }

  public ASTIntConstant(CodeSnippetParser p, int id) {
    super(p, id);
  }
}
