/*
 * Node tied to an ASTObjectReference. Its beginNode emits that reference's code only when the
 * reference reports isInstance, and emits nothing otherwise.
 */
package com.melsaro.opal.capture.inst.compile;

import com.melsaro.apache.bcel.generic.InstructionList;

public class ASTMethodCall extends CompilerNode {
  public ASTObjectReference objectRef;

  public String toString(String prefix) {
    return super.toString(prefix)+" ["+objectRef.toString("")+"]";
  }
  
  /**
   * Other node types are ignored. objectRef must be set before isInstance, beginNode or toString,
   * since all three read it.
   */
  public void setObjectRef(Node objectRef) {
    if (objectRef instanceof ASTObjectReference)
      this.objectRef = (ASTObjectReference) objectRef;
  }

  public boolean isInstance() {
    return objectRef.isInstance();
  }

  public void beginNode(CompilerData compilerData,
                        InstructionList instList,
                        Delegate delegate) {
    // the objectReference has begin node methods, so we need to generate 
    // them so we can test the stack
    if (isInstance()) objectRef.beginNode(compilerData, instList, delegate);
  }

  public ASTMethodCall(int id) {
    super(id);
  }

  public ASTMethodCall(CodeSnippetParser p, int id) {
    super(p, id);
  }
}
