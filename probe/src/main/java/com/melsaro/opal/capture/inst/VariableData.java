/*
 * Allocates, at most once per reset, the local variables that instrumentation code needs in one
 * method, one slot per kind. createVariable adds the local to data.methodGen and, for most kinds,
 * appends an initializing store to data.methodLists.variableInitList. ALOAD and ASTORE call
 * createVariable and then emit a load or store of the returned slot. Later requests for the same
 * kind return the cached slot. reset clears every kind back to -1.
 */
package com.melsaro.opal.capture.inst;

import com.melsaro.apache.bcel.generic.ALOAD;
import com.melsaro.apache.bcel.generic.ASTORE;
import com.melsaro.apache.bcel.generic.InstructionFactory;
import com.melsaro.apache.bcel.generic.InstructionHandle;
import com.melsaro.apache.bcel.generic.InstructionList;
import com.melsaro.apache.bcel.generic.MethodGen;
import com.melsaro.apache.bcel.generic.ObjectType;
import com.melsaro.apache.bcel.generic.Type;
import com.melsaro.opal.capture.api.IMethodSignature;

import java.util.Arrays;

public class VariableData {
  /**
   * Positions in indexes, one per variable kind. Both range checks compare against indexes.length,
   * which reset makes VAR_INDEX_LENGTH, so a new kind needs a number below it and a case in
   * createVariable.
   */
  protected static final int RETURN_IDX = 0;
  protected static final int EXCEPT_IDX = 1;
  protected static final int CALLEE_EVENT_IDX = 2;
  protected static final int CALLER_EVENT_IDX = 3;
  protected static final int SIGNATURE_IDX = 4;
  protected static final int MONITOR_OBJECT_IDX = 5;
  protected static final int SQL_STATEMENT_IDX = 6;
  protected static final int RMI_CALLEE_EVENT_IDX = 7;
  protected static final int VAR_INDEX_LENGTH = 8;
  
  /**
   * A Type representing IMethodSignature.
   */
  static protected final Type SIG_TYPE = new ObjectType(IMethodSignature.class.getName());

  /**
   * Local variable indexes, one per variable kind; -1 if not created yet.
   */
  private int[] indexes;
  /**
   * Set to true once createVariable returns a real slot. A RETURN_IDX request for a void method
   * leaves it unchanged.
   */
  protected boolean anyIndexUsed = false;
  private InstrumentationData data;
  private Type methodReturnType;
  
  /**
   * Reset this object so it can be used again.<p>
   *
   * This method sets all variable indexes to -1.
   *
   * @see #createVariable
   */
  public void reset() {
    indexes = new int[VAR_INDEX_LENGTH];
    Arrays.fill(indexes, -1);
    anyIndexUsed = false;
    methodReturnType = null;
  }
  
  /**
   * Creates the variable of kind index if needed, then appends an ALOAD of its slot. index is a
   * kind constant, not a slot number.
   */
  public InstructionHandle ALOAD(InstructionList iList, int index) {
    int createVariableIndex = createVariable(index);
    return iList.append(new ALOAD(createVariableIndex));
  }
  
  public InstructionHandle ASTORE(InstructionList iList, int index) {
    int createVariableIndex = createVariable(index);
    return iList.append(new ASTORE(createVariableIndex));
  }

  /**
   * Reads the slot for kind i without creating it. Returns -1 if createVariable has not made it
   * since the last reset.
   */
  public int getVariable(int i) {
    if ((i < 0) || (i >= indexes.length)) 
      throw new IllegalArgumentException("Invalid variable index: "+i);
    return indexes[i];
  }
  
  /**
   * On first use of kind i, adds a named local whose range runs from the instruction list's
   * current start to its end. Signature, event, except and non-void return slots also get a
   * null-and-store pair in the init list; monitor and sql_stmt get none. The three event kinds
   * each get their own slot. For a void method RETURN_IDX stays -1, so every call returns -1.
   */
  public int createVariable(int i) {
    MethodGen mg = data.methodGen;
    InstructionList il = mg.getInstructionList();
    InstructionList vars = data.methodLists.variableInitList;
    if ((i < 0) || (i >= indexes.length))
      throw new IllegalArgumentException("Invalid variable index: "+i);
    
    if (indexes[i] == -1) {
      switch (i) {
        case SIGNATURE_IDX:
          indexes[i] = mg.addLocalVariable("signature", SIG_TYPE, il.getStart(), il.getEnd()).getIndex();
          
          vars.append(InstructionFactory.createNull(SIG_TYPE));
          vars.append(InstructionFactory.createStore(SIG_TYPE, indexes[i]));
          break;
          
        case MONITOR_OBJECT_IDX:
          indexes[i] = mg.addLocalVariable("monitor", Type.OBJECT, il.getStart(), il.getEnd()).getIndex();
          break;
          
        case CALLEE_EVENT_IDX:
        case CALLER_EVENT_IDX:
        case RMI_CALLEE_EVENT_IDX:
          indexes[i] = mg.addLocalVariable("event", Type.OBJECT, il.getStart(), il.getEnd()).getIndex();
          
          vars.append(InstructionFactory.createNull(Type.OBJECT));
          vars.append(InstructionFactory.createStore(Type.OBJECT, indexes[i]));
          break;
          
        case RETURN_IDX:
          methodReturnType = mg.getReturnType();
          if (methodReturnType != Type.VOID) {
            indexes[i] = mg.addLocalVariable("ret_val", methodReturnType, il.getStart(), il.getEnd()).getIndex();
            
            vars.append(InstructionFactory.createNull(methodReturnType));
            vars.append(InstructionFactory.createStore(methodReturnType, indexes[i]));
          }
          break;
          
        case EXCEPT_IDX:
          indexes[i] = mg.addLocalVariable("except", Type.THROWABLE, il.getStart(), il.getEnd()).getIndex();
          
          vars.append(InstructionFactory.createNull(Type.THROWABLE));
          vars.append(InstructionFactory.createStore(Type.THROWABLE, indexes[i]));
          break;
          
        case SQL_STATEMENT_IDX:
          indexes[i] = mg.addLocalVariable("sql_stmt", Type.STRING, il.getStart(), il.getEnd()).getIndex();
          break;
      }
        
    }
    
    if (indexes[i] != -1) anyIndexUsed = true;
    return indexes[i];
  }

  public VariableData(InstrumentationData instrumentationData) {
    data = instrumentationData;
    reset();
  }
}
