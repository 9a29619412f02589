/*
 * Rewrites each method of `java.rmi.server.RemoteStub` subclasses so that calls go through
 * `RemoteRef.invoke` against `RMICaptureProxy.XINVOKE_METHOD`. The packed arguments are the method
 * name, its RMI hash, the correlation color and the original arguments. `_updateClass` adds the
 * `remoteNotInstrumented` flag. The generated prologue reads this flag, and the RemoteException
 * handler sets it so later calls fall back to the original body. The try, catch and finally code
 * shares one finally subroutine. Every JSR created for it is collected in `jsrList` and retargeted
 * by `generateFinallyBlock`, so that method must run last. That subroutine calls
 * `RemoteCaptureProxy.finishClientInvoke` with the object in the `CALLEE_EVENT_IDX` slot.
 */
package com.melsaro.opal.capture.inst;

import com.melsaro.apache.bcel.Constants;
import com.melsaro.apache.bcel.generic.AASTORE;
import com.melsaro.apache.bcel.generic.ALOAD;
import com.melsaro.apache.bcel.generic.ASTORE;
import com.melsaro.apache.bcel.generic.BasicType;
import com.melsaro.apache.bcel.generic.BranchInstruction;
import com.melsaro.apache.bcel.generic.DUP;
import com.melsaro.apache.bcel.generic.ICONST;
import com.melsaro.apache.bcel.generic.IFNE;
import com.melsaro.apache.bcel.generic.InstructionFactory;
import com.melsaro.apache.bcel.generic.InstructionHandle;
import com.melsaro.apache.bcel.generic.InstructionList;
import com.melsaro.apache.bcel.generic.JSR;
import com.melsaro.apache.bcel.generic.LocalVariableGen;
import com.melsaro.apache.bcel.generic.MethodGen;
import com.melsaro.apache.bcel.generic.ObjectType;
import com.melsaro.apache.bcel.generic.RET;
import com.melsaro.apache.bcel.generic.ReferenceType;
import com.melsaro.apache.bcel.generic.Type;
import com.melsaro.diagnostics.common.util.ProfileReader;
import com.melsaro.opal.capture.proxy.ICorrelationColor;
import com.melsaro.opal.capture.util.RMIUtil;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.rmi.server.RemoteRef;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Assume we're dealing with generated rmi stubs.  
 * <code>
 *    if(remoteNotInstrumented) {
 *      // run the original method body
 *    }
 *    try {
 *      Object returned = ref.invoke(this, XINVOKE_METHOD, 
 *        new Object[] {"method", hash_method, corr.getCorrelationColor(), args},
 *        hash_xinvoke);
 *      return (ReturnVal)returned;  // or ((Integer)returned).intValue() for primitive types
 *    } catch(RemoteException e) {
 *      remoteNotInstrumented = true;
 *      return this.method(...);
 *    } finally {
 *      RemoteCaptureProxy.finishClientInvoke(corr);
 *    }
 * </code>
 * 
 */

public class RMIStubInstrumenter extends AbstractRMIClientPoint
{
  /**
   * These three constants form the interface call `RemoteRef.invoke(Remote, Method, Object[],
   * long)` that returns Object.
   */
  private static final String REMOTE_REF_CLASS = "java.rmi.server.RemoteRef";
  private static final String REMOTE_REF_INVOKE = "invoke";
  private static final String REMOTE_REF_INVOKE_SIG = "(Ljava/rmi/Remote;Ljava/lang/reflect/Method;"
    + "[Ljava/lang/Object;J)Ljava/lang/Object;";
  private static final ObjectType REF_TYPE = 
   (ObjectType)Type.getType(RemoteRef.class);
  /**
   * This is the exception type given to the handler registered in `generateExtensionCall`.
   */
  protected static final ObjectType REMOTE_EXCEPTION_TYPE = (ObjectType)Type
    .getType(RemoteException.class);
  private static final ObjectType METHOD_TYPE = (ObjectType)Type.getType(Method.class);

  private static Class captureProxyClass;
  private static Class remoteCaptureProxyClass;

  /**
   * The flag field added here is read at the start of every rewritten method and set to true by
   * the catch block.
   */
  protected void _updateClass(InstrumentationData data)
  {
    addRemoteNotInstrumentedField(data);
  }

  /**
   * Returning false reports that no static initializer code is needed.
   */
  protected boolean _updateStaticInitializer(InstrumentationData data,
                                             InstructionList list)
  {
    // nothing to do
    return false;
  }

  protected boolean generateExtensionCall(InstrumentationData data,
                                          InstructionList list)
  {
    MethodGen methodGen = data.methodGen;
    // remoteNotInstrumented
    list.append(new ALOAD(0));
    list.append(data.createGetField(data.classGen.getClassName(),
      "remoteNotInstrumented", Type.BOOLEAN));
    // Once the flag is true, IFNE jumps straight to the original method body, bypassing xinvoke.
    list.append(new IFNE(data.handleData.methodStart));

    // this.ref
    list.append(new ALOAD(0));
    // The `ref` field is declared on `java.rmi.server.RemoteObject`. From here the stack is built
    // in invoke's order: ref, this, Method, Object[], long.
    list.append(data.createGetField("java.rmi.server.RemoteObject",
      "ref", REF_TYPE));
    // this
    list.append(new ALOAD(0));
    // xinvoke method
    list.append(data.createGetStatic(((captureProxyClass != null) ?
        captureProxyClass : (captureProxyClass =
        classForName("com.melsaro.opal.capture.proxy.RMICaptureProxy"))).getName(),
        "XINVOKE_METHOD", METHOD_TYPE));
    // new Object[XINVOKE_ARGS.length]
    list.append(data.createConstant(new Integer(
      XINVOKE_ARGS.length)));
    // The array has `XINVOKE_ARGS.length` elements, and indexes 0 to 3 are filled below in
    // xinvoke's parameter order: String, long, byte[], Object[].
    list.append(data.createNewArray(Type.OBJECT, (short)1));
    
    // real_method_name
    list.append(new DUP()); // array ref
    list.append(data.createConstant(new Integer(0))); // array position
    list.append(data.createConstant(data.methodToModify.methodName));
    list.append(new AASTORE());
    // real_op key
    list.append(new DUP()); // array ref
    list.append(data.createConstant(new Integer(1))); // array position
    // The method's RMI hash is computed while instrumenting and emitted as a boxed constant,
    // because the array holds only objects.
    long hash = RMIUtil.computeMethodHash(data.methodGen);
    BCELUtil.wrapPrimitiveConstant(data, list, hash);
    list.append(new AASTORE());
    // event object 
    list.append(new DUP()); // array ref
    list.append(data.createConstant(new Integer(2))); // array position
    // After `getEventObject` runs for the `CALLEE_EVENT_IDX` slot, the value in that slot supplies
    // the byte[] correlation color through `ICorrelationColor`. The same slot is read again by the
    // finally subroutine.
    getEventObject(data, list, VariableData.CALLEE_EVENT_IDX);
    data.variableData.ALOAD(list, VariableData.CALLEE_EVENT_IDX);
    
    list.append(data.createInvoke(ICorrelationColor.class.getName(),
        "getCorrelationColor", "()[B", Constants.INVOKEINTERFACE));
    list.append(new AASTORE());    
    // array args
    list.append(new DUP()); // array ref
    list.append(data.createConstant(new Integer(3))); // array position
    getMethodArguments(data, list);
    list.append(new AASTORE());
    // method hash
    long xinvokeHash = RMIUtil.computeMethodHash("xinvoke",
      "(Ljava/lang/String;J[B[Ljava/lang/Object;)Ljava/lang/Object;");
    // The hash of xinvoke itself is the final long argument to invoke, so the remote side resolves
    // the added xinvoke method.
    list.append(data.createConstant(new Long(xinvokeHash)));

    // The invoke instruction is the first instruction covered by both exception ranges.
    InstructionHandle blockStart = 
      list.append(
        data.createInvoke(REMOTE_REF_CLASS, REMOTE_REF_INVOKE, REMOTE_REF_INVOKE_SIG, 
        Constants.INVOKEINTERFACE));
    LocalVariableGen localReturned = methodGen.addLocalVariable("returned",
      Type.OBJECT, list.getStart(), list.getEnd());
    int returnedIndex = localReturned.getIndex();
    // The store of the result ends the range passed for other throwables. The RemoteException
    // range instead runs through the return at `blockEnd`.
    InstructionHandle tryEnd = list.append(new ASTORE(returnedIndex));
   
    // generate finally for try-block
    List jsrList = new ArrayList();
    // This JSR is created against the current end and retargeted to the finally subroutine later,
    // so `finishClientInvoke` runs before the value is returned.
    BranchInstruction blockToSub = new JSR(list.getEnd());
    jsrList.add(blockToSub);
    list.append(blockToSub);
    
    Type returnType = data.methodGen.getReturnType(); 
    // Void methods return directly; reference results are cast; primitive results are unwrapped
    // from their wrapper, for example an int from the returned object.
    if(!(returnType instanceof BasicType && ((BasicType)returnType).equals(Type.VOID))) {
      list.append(new ALOAD(returnedIndex));      
      // cast or unwrap result object
      if(returnType instanceof ReferenceType) {
        list.append(data.createCheckCast((ReferenceType)returnType));
      } else if(returnType instanceof BasicType) {
        BCELUtil.unwrapPrimitive(data, list, returnType);
      }
    }
    // emit catch block for RemoteException
    InstructionHandle blockEnd = list.append(InstructionFactory.createReturn(returnType));    
    // The handler calls the same method again after setting the flag, so that call takes the IFNE
    // branch into the original body.
    InstructionHandle handler = generateCatchBlockWithFinally(data, list, jsrList, returnType);

    // add exception handler for RemoteException    
    data.methodGen.addExceptionHandler(blockStart, blockEnd, handler, REMOTE_EXCEPTION_TYPE);

    // any other throwable: run the finally, then rethrow
    int thrown = data.methodGen.addLocalVariable("t", Type.THROWABLE, list.getStart(), list.getEnd()).getIndex();
    // This must come before `generateFinallyBlock`, because only JSRs already in `jsrList` when
    // that method runs are pointed at the subroutine.
    appendRethrowAfterFinally(data, list, jsrList, blockStart, tryEnd, thrown);

    // emit finally block
    generateFinallyBlock(data, list, jsrList);
    
    return true;
  }

  /**
   * Same catch code, but without the jump into the finally subroutine.
   */
  protected InstructionHandle generateCatchBlock(InstrumentationData data,
                                                 InstructionList list, List jsrList,
                                                 Type returnType)
  {
    return generateCatchBlock(data, list, jsrList, returnType, false);
  }

  protected InstructionHandle generateCatchBlockWithFinally(InstrumentationData data,
                                                            InstructionList list,
                                                            List jsrList,
                                                            Type returnType)
  {
    return generateCatchBlock(data, list, jsrList, returnType, true);
  }

  /**
   * Stores the caught exception, sets `remoteNotInstrumented`, optionally runs the finally
   * subroutine, then re-invokes the method with the original arguments and returns its value. It
   * returns the handle of the first instruction, which serves as the handler start.
   */
  private InstructionHandle generateCatchBlock(InstrumentationData data,
                                               InstructionList list, List jsrList,
                                               Type returnType,
                                               boolean generateFinally)
  {
    LocalVariableGen localThrowable = data.methodGen.addLocalVariable("e",
      Type.THROWABLE, list.getStart(), list.getEnd());
    int throwableIndex = localThrowable.getIndex();
    InstructionHandle realCatchStart = list.append(new ASTORE(throwableIndex));
    // remoteNotInstrumented = true
    list.append(new ALOAD(0));
    list.append(new ICONST(1));
    list.append(data.createPutField(data.classGen.getClassName(),
      "remoteNotInstrumented", Type.BOOLEAN));
    if(generateFinally) {
      // place a jump to finally-block here
      BranchInstruction sub_jump = new JSR(list.getEnd());
      jsrList.add(sub_jump);
      list.append(sub_jump);
    }
    list.append(new ALOAD(0));
    Type[] argTypes = data.methodGen.getArgumentTypes();
    int slot = 1;
    // Arguments start at slot 1 after this, and long and double take two slots. For parameters
    // (int, long, Object) the loads use slots 1, 2 and 4.
    for(int i = 0; i < argTypes.length; slot += argTypes[i++].getSize()) {
      list.append(InstructionFactory.createLoad(argTypes[i], slot));
    }
    list.append(data.createInvoke(data.classGen.getClassName(),
      data.methodToModify.methodName, returnType, argTypes, Constants.INVOKEVIRTUAL));
    list.append(InstructionFactory.createReturn(returnType));
    
    return realCatchStart;
  }

  private void generateFinallyBlock(InstrumentationData data, InstructionList list,
                                    List jsrList)
  {
    // This slot receives the return address that each JSR pushes.
    LocalVariableGen returnVariable = data.methodGen.addLocalVariable("ret", Type.INT
      , list.getEnd(), list.getEnd());
    int returnOffset = returnVariable.getIndex();
    // This ASTORE is the subroutine's entry point; it saves the JSR return address so that the RET
    // below can resume after the calling JSR.
    InstructionHandle jsrHandle = list.append(new ASTORE(returnOffset));
    
    data.variableData.ALOAD(list, VariableData.CALLEE_EVENT_IDX);
    list.append(data.createInvoke(((remoteCaptureProxyClass != null) ?
        remoteCaptureProxyClass : (remoteCaptureProxyClass =
        classForName("com.melsaro.opal.capture.proxy.RemoteCaptureProxy"))).getName(),
        "finishClientInvoke", "(Ljava/lang/Object;)V", Constants.INVOKESTATIC));
    
    list.append(new RET(returnOffset));

    // now set branches from catch-block to finally-block
    Iterator iterator = jsrList.iterator();
    // Every JSR collected from the try, catch and rethrow paths is retargeted to the single
    // subroutine entry.
    while(iterator.hasNext()) {
      BranchInstruction branch = (BranchInstruction)iterator.next();
      branch.setTarget(jsrHandle);
    }
  }

  static Class classForName(String name)
  {
    try {
      return Class.forName(name);
    }
    catch(ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  public RMIStubInstrumenter(String pointName,
                             ProfileReader props, ScopeData scopeData,
                             Detail detail)
  {
    super(pointName, props, scopeData, detail);
    // The point matches every method of `java.rmi.server.RemoteStub` subclasses.
    className = new Expression("java.rmi.server.RemoteStub");
    methodKey = new Expression("!.*");
  }

}
