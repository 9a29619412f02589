package com.melsaro.opal.capture.inst.compile;

import com.melsaro.apache.bcel.Constants;
import com.melsaro.apache.bcel.generic.DUP;
import com.melsaro.apache.bcel.generic.DUP_X1;
import com.melsaro.apache.bcel.generic.DUP_X2;
import com.melsaro.apache.bcel.generic.InstructionConstants;
import com.melsaro.apache.bcel.generic.InstructionFactory;
import com.melsaro.apache.bcel.generic.InstructionList;
import com.melsaro.apache.bcel.generic.POP;
import com.melsaro.apache.bcel.generic.Type;

public class ASTConcatenation extends CompilerNode {
  public void beginNode(CompilerData compilerData,
                        InstructionList instList,
                        Delegate delegate) {
    InstructionFactory factory = delegate.getInstructionFactory();
    
    // get the operand from the operand stack
    NodeContext parentNodeContext = compilerData.getPreviousNode();
    Operand operand = (Operand) compilerData.operandStack.pop();

    if (!(parentNodeContext.node instanceof ASTConcatenation) ||
         (parentNodeContext.node.jjtGetChild(0) == this)) {
      // If this is the FIRST node in the operation, push a new StringBuffer
      //  onto the stack
      
      // Create a StringBuffer
      instList.append(factory.createNew("java.lang.StringBuffer"));

      // duplicate the new reference
      instList.append(new DUP());

      // call the constructor
      Type[] args = {};
      instList.append(factory
                .createInvoke("java.lang.StringBuffer", 
                               "<init>", 
                               Type.VOID, 
                               args,
                               Constants.INVOKESPECIAL));

      // now move the DUPed reference toward the top, but under the
      //  primitive
      if (operand.type.getSize() == 2) 
        // primitive takes up 2 spaces on the stack, so we need a
        //  dup_x2 to point beneath it
        instList.append(new DUP_X2());
      else
        // primitive takes up just 1 space on the stack, so we just
        //  dup_x1 to push the dupped reference beneath
        instList.append(new DUP_X1());
      
      // now pop off the entry we've duplicated
      instList.append(new POP());

      // now append this operand
      instList.append(factory.createAppend(operand.type)); 

      // now push the StringBuffer operand onto the operand stack since we've left it on the stack
      compilerData.pushOperand(Type.STRINGBUFFER);
    }
    else {
      // ... otherwise just add the new append to the top
      
      // Add this append call on the stack
      instList.append(factory.createAppend(operand.type)); 
    }
  }
  
  public void endNode(CompilerData compilerData,
                      InstructionList instList,
                      Delegate delegate) {
    InstructionFactory factory = delegate.getInstructionFactory();

    // 1 child means that we are the very end, so the last operand still
    //  needs to be appended
    if (jjtGetNumChildren() == 1) {
      Operand operand = (Operand) compilerData.operandStack.pop();
     
      // Add this append call on the stack
      instList.append(factory.createAppend(operand.type)); 
    }
  }
  
  public ASTConcatenation(int id) {
    super(id);
  }

  public ASTConcatenation(CodeSnippetParser p, int id) {
    super(p, id);
  }
}
