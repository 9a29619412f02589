/*
 * Compiles an assignment. endNode takes the value on top of the stack, stores it in a new local
 * named by objectRef, and records it in compilerData.objectReferences so later nodes can find it
 * by name.
 */
package com.melsaro.opal.capture.inst.compile;

import com.melsaro.apache.bcel.generic.InstructionFactory;
import com.melsaro.apache.bcel.generic.InstructionList;
import com.melsaro.apache.bcel.generic.LocalVariableGen;
import com.melsaro.apache.bcel.generic.MethodGen;
import com.melsaro.diagnostics.common.logging.LoggerManager;

public class ASTAssignment extends CompilerNode {
  public ASTObjectReference objectRef;

  /**
   * Any node that is not an ASTObjectReference is ignored, and the field keeps its old value.
   */
  public void setObjectRef(Node objectRef) {
    if (objectRef instanceof ASTObjectReference)
      this.objectRef = (ASTObjectReference) objectRef;
  }

  public void endNode(CompilerData compilerData, 
                      InstructionList instList,
                      Delegate delegate) {
    delegate.getInstructionFactory();
    
    // get the operand from the operand stack
    Operand operand = (Operand) compilerData.operandStack.pop();

    // check for multiple assignments to the same reference 
    String val = objectRef.val;
    ObjectReference objRef = (ObjectReference) compilerData.objectReferences.get(val);
    if (objRef != null) {
      // A repeat assignment keeps the first variable. Popping one or two stack words, by the
      // operand's size, drops the unused value.
      instList.append(InstructionFactory.createPop(operand.type.getSize()));

      LoggerManager.warning(getClass(), "Multiple assignments to reference "+val+" ignored!");
    }
    else {
      // store the value in a new local variable
      MethodGen methodGen = delegate.getMethodGen();
      LocalVariableGen lvg = methodGen.addLocalVariable(val, operand.type, null, null);
      int index = lvg.getIndex();
      instList.append(InstructionFactory.createStore(operand.type, index));
      
      // Records the type and slot so a later use of val can load the stored value.
      compilerData.objectReferences.put(val, new ObjectReference(operand.type, index));
    }
  }
  
  public ASTAssignment(int id) {
    super(id);
  }

  public ASTAssignment(CodeSnippetParser p, int id) {
    super(p, id);
  }
}
