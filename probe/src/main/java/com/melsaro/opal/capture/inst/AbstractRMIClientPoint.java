package com.melsaro.opal.capture.inst;

import com.melsaro.apache.bcel.Constants;
import com.melsaro.apache.bcel.classfile.Field;
import com.melsaro.apache.bcel.generic.AASTORE;
import com.melsaro.apache.bcel.generic.ALOAD;
import com.melsaro.apache.bcel.generic.ASTORE;
import com.melsaro.apache.bcel.generic.ATHROW;
import com.melsaro.apache.bcel.generic.BasicType;
import com.melsaro.apache.bcel.generic.BranchInstruction;
import com.melsaro.apache.bcel.generic.DUP;
import com.melsaro.apache.bcel.generic.FieldGen;
import com.melsaro.apache.bcel.generic.InstructionFactory;
import com.melsaro.apache.bcel.generic.InstructionHandle;
import com.melsaro.apache.bcel.generic.InstructionList;
import com.melsaro.apache.bcel.generic.JSR;
import com.melsaro.apache.bcel.generic.Type;
import com.melsaro.diagnostics.common.util.ProfileReader;

import java.util.List;

/** 
 * Base instrumentation point for RMI callers. This class contains
 * code generation helpers common to its subclasses.
 */
public abstract class AbstractRMIClientPoint extends AbstractRMIPoint {
  
  private static Class remoteCaptureProxyClass;
  
 
  public int conflictsWith(IInstrumentationPoint ip)  {
    if (ip instanceof RMIServerInstrumenter){
      return InstrumentationPointFactory.CONFLICT_USE_SELF;
    }
    return super.conflictsWith(ip);
  }
  
  /**
   * Handles any throwable between start and end that no other handler takes: stores it in
   * the local thrown, runs the finally subroutine (its JSR joins jsrList), then rethrows it.
   */
  protected void appendRethrowAfterFinally(InstrumentationData data, InstructionList list, List jsrList,
                                           InstructionHandle start, InstructionHandle end, int thrown) {
    InstructionHandle handler = list.append(new ASTORE(thrown));
    BranchInstruction toFinally = new JSR(list.getEnd());
    jsrList.add(toFinally);
    list.append(toFinally);
    list.append(new ALOAD(thrown));
    list.append(new ATHROW());
    data.methodGen.addExceptionHandler(start, end, handler, null);
  }

  /**
   * Adds remoteNotInstrumented if it is not already existing. 
   * @param data
   */
  protected void addRemoteNotInstrumentedField(InstrumentationData data){
    
    if (data.classGen.containsField("remoteNotInstrumented") == null){
      FieldGen fieldGen =
        new FieldGen(Constants.ACC_PRIVATE, Type.BOOLEAN, "remoteNotInstrumented", data.getConstantPool());
      Field remoteNIField = fieldGen.getField();
      data.classGen.addField(remoteNIField);
    }
  }
  
  
  /** 
   * RemoteCaptureProxy.beginClientInvoke, creates the capture event.
   */
  protected void getEventObject( InstrumentationData data,InstructionList list, int variableDataLocalIndex){
    // put the event type on the stack
    list.append( data.createConstant("DIAG_ARG:type=rmi"));
    // capture the location
    data.loadLocation(list);
    // call RemoteCaptureProxy.beginClientInvoke
    list.append( data.createInvoke(
        ( remoteCaptureProxyClass !=null ? remoteCaptureProxyClass : (remoteCaptureProxyClass = classForName("com.melsaro.opal.capture.proxy.RemoteCaptureProxy")) ).getName(), 
        "beginClientInvoke",
        "(Ljava/lang/String;Lcom/melsaro/opal/capture/proxy/Location;)Lcom/melsaro/opal/capture/proxy/ICorrelationColor;",
        Constants.INVOKESTATIC));
    // and save it in the variable data
    data.variableData.ASTORE( list, variableDataLocalIndex );    
  }
  
  
  /**
   * Puts an array of Objects representing the method arguments on the stack
   * Basic data types are wrapped in their respective Object wrappers.
   */
  protected void getMethodArguments(InstrumentationData data,InstructionList nList) { 
    Type[] args = data.methodGen.getArgumentTypes();
    // generate int n(array size)  on stack
    nList.append( data.createConstant(new Integer(args.length)));
    nList.append( data.createNewArray(Type.OBJECT,(short)1));
    // first argument number 1, 0 is this
    for (int index = 0, slot=1; index < args.length; index++){
     nList.append(new DUP());
     // load index
     nList.append( data.createConstant(new Integer(index)));
     // load the argument value
     if (args[index] instanceof BasicType){
       BCELUtil.wrapPrimitiveFromSlot(data,nList,args[index],slot); 
     }else{
       // Load the reference argument from its slot
        nList.append(InstructionFactory.createLoad(args[index],slot));
     }   
      // store the value into the array
      nList.append( new AASTORE());
     // increase location by argument size
     slot += args[index].getSize();
    }
  }
  
  public AbstractRMIClientPoint(String name,ProfileReader reader, ScopeData scope,Detail detail){    
    super(name, reader, scope,detail);
  }
  
  static Class classForName(String cls) {

    try {
  return Class.forName(cls); } catch (ClassNotFoundException cnfe) { throw new NoClassDefFoundError(cnfe.getMessage()); }

  }

}
