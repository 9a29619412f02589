/*
 * Instruments weblogic.rmi.extensions.server.Stub methods that make a remote call. While
 * RemoteCaptureProxy.wlTraceActive is set, weblogic.trace.Trace.beginTrace gets the callee event's
 * correlation color, and endTrace runs in the finally code. generateExtensionCall fills the
 * CALLEE_EVENT_IDX local, which generateMethodFinally later reads to end the trace and call
 * finishClientInvoke. The constructor turns on the weblogic.TracingEnabled property and registers
 * a companion point on weblogic.rmi.spi.RMIRuntime.
 */
package com.melsaro.opal.capture.inst;

import com.melsaro.apache.bcel.Constants;
import com.melsaro.apache.bcel.generic.ALOAD;
import com.melsaro.apache.bcel.generic.BranchHandle;
import com.melsaro.apache.bcel.generic.IFEQ;
import com.melsaro.apache.bcel.generic.IFNULL;
import com.melsaro.apache.bcel.generic.InstructionConstants;
import com.melsaro.apache.bcel.generic.InstructionList;
import com.melsaro.apache.bcel.generic.MethodGen;
import com.melsaro.apache.bcel.generic.NOP;
import com.melsaro.apache.bcel.generic.POP;
import com.melsaro.apache.bcel.generic.Type;
import com.melsaro.diagnostics.common.util.ProfileReader;
import com.melsaro.opal.capture.proxy.ICorrelationColor;

public class WLStubInstrumenter extends AbstractRMIClientPoint {
  /**
   * Companion point that adds a checkWLTrace call at method start. Because its
   * generateMethodFinally returns false, it adds no finally code.
   */
  private static class WLRMIRuntimePoint extends CalleeMethod {
    public boolean generateMethodStart(InstrumentationData data, InstructionList iList) {
      // pass the method's first argument to checkWLTrace
      iList.append(new ALOAD(1));

      iList.append(data.createInvoke(remoteCaptureProxyClass != null ? 
                          remoteCaptureProxyClass.getName() : (remoteCaptureProxyClass = classForName("com.melsaro.opal.capture.proxy.RemoteCaptureProxy")).getName(), 
                     "checkWLTrace", "(Ljava/lang/Object;)V", Constants.INVOKESTATIC));
      
      return true;
    }
    
    public boolean generateMethodFinally(InstrumentationData data, InstructionList iList) {
      return false;
    }

    public WLRMIRuntimePoint(String pointName, ProfileReader reader, ScopeData scopeData, Detail detail) {
      super(pointName, reader, scopeData, detail);
      
      className = new Expression("weblogic.rmi.spi.RMIRuntime");
      methodKey = new Expression("!setLocalHostID .*");
    }
  }

  public static final String WL_TRACE_CLASS = "weblogic.trace.Trace";

  /**
   * Yields to an IIOPStubInstrumenter; any other conflict is decided by the superclass.
   */
  public int conflictsWith(IInstrumentationPoint other) {
    if (other instanceof IIOPStubInstrumenter)
      return InstrumentationPointFactory.CONFLICT_USE_OTHER;
    else
      return super.conflictsWith(other);
  }

  /**
   * Empty, so this point changes no class-level data.
   */
  protected void _updateClass(InstrumentationData data) {
  }
  
  protected boolean _updateStaticInitializer(InstrumentationData data, InstructionList iList) {
    return false;
  }

  /**
   * Generate the WebLogic beginTrace call with the correlation color of the event,
   * guarded by the wlTraceActive flag.
   * @return false if the method makes no remote method call
   */
  protected boolean generateExtensionCall(InstrumentationData data, InstructionList iList) {
    MethodGen mg = data.methodGen;

    if (!remoteMethodCall(mg))
      return false;
    
    iList.append(data.createGetStatic(remoteCaptureProxyClass != null ? 
                                  remoteCaptureProxyClass.getName() : (remoteCaptureProxyClass = classForName("com.melsaro.opal.capture.proxy.RemoteCaptureProxy")).getName(), 
                               "wlTraceActive", Type.BOOLEAN));
    // The branch target is only a placeholder: the handle that was last before the IFEQ was
    // appended. It is reset below to the NOP after the trace call, so a false flag skips the whole
    // block.
    BranchHandle ifeq = iList.append(new IFEQ(iList.getEnd()));

    // get the event object
    getEventObject(data, iList, VariableData.CALLEE_EVENT_IDX);
    
    data.variableData.ALOAD(iList, VariableData.CALLEE_EVENT_IDX);
        
    iList.append(data.createInvoke(ICorrelationColor.class.getName(), "getCorrelationColor", 
                                  "()[B", Constants.INVOKEINTERFACE));
    
    //call Trace.beginTrace([B)
    iList.append(data.createInvoke(WL_TRACE_CLASS, "beginTrace", "([B)[B", Constants.INVOKESTATIC));
    // beginTrace returns a byte array that is not used here. Popping it leaves the stack as it was
    // before this block.
    iList.append(new POP());
    
    ifeq.setTarget(iList.append(new NOP()));
   
    return true;
  }
  
  /**
   * After the default finish code, the generated code skips everything if the event local is null.
   * Otherwise, when wlTraceActive is set, it calls endTrace and drops the result. In either case
   * it then passes the event to finishClientInvoke. Example: a non-null event with tracing off
   * takes the IFEQ to the first NOP and still reaches finishClientInvoke.
   */
  public boolean generateMethodFinally(InstrumentationData data, InstructionList list) {
    // generate finish instrumentation call
    defaultGenerateMethodFinally(data, list);
    
    // remoteMethodCall checks that a remote method call was made;  if not, no point in generating
    // callback
    if (!remoteMethodCall(data.methodGen)) 
      return false;
  
    data.variableData.ALOAD(list, VariableData.CALLEE_EVENT_IDX);

    BranchHandle ifnull = list.append(new IFNULL(list.getEnd()));

    // check if tracing is active
    list.append(data.createGetStatic(remoteCaptureProxyClass != null ? 
        remoteCaptureProxyClass.getName() : (remoteCaptureProxyClass = classForName("com.melsaro.opal.capture.proxy.RemoteCaptureProxy")).getName(), 
                                  "wlTraceActive", Type.BOOLEAN));
    BranchHandle ifeq = list.append(new IFEQ(list.getEnd()));

    list.append(data.createInvoke(WL_TRACE_CLASS, "endTrace", "()[B", Constants.INVOKESTATIC));
          
    //clear off the stack
    list.append(new POP());
          
    ifeq.setTarget(list.append(new NOP()));
          
    //finish the client invocation of the event
    data.variableData.ALOAD(list, VariableData.CALLEE_EVENT_IDX);
    list.append(data.createInvoke(remoteCaptureProxyClass != null ? remoteCaptureProxyClass.getName() : 
                                                                   (remoteCaptureProxyClass = classForName("com.melsaro.opal.capture.proxy.RemoteCaptureProxy")).getName(), 
                                    "finishClientInvoke", "(Ljava/lang/Object;)V", Constants.INVOKESTATIC));
    // This closing NOP gives the null check a landing point after all the generated code.
    ifnull.setTarget(list.append(new NOP()));
          
    return true;
  }
  
  /**
   * Cached RemoteCaptureProxy class, filled by the first generator that finds it null. Every use
   * site repeats the same null-or-load expression.
   */
  private static Class remoteCaptureProxyClass;
  
  /**
   * Turns a missing class into NoClassDefFoundError with the same message, so callers need no
   * checked-exception handling.
   */
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    }
    catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  public WLStubInstrumenter(String pointName, ProfileReader reader, ScopeData scopeData, Detail detail) {
    super(pointName, reader, scopeData, detail);

    className = new Expression("weblogic.rmi.extensions.server.Stub");
    methodKey = new Expression("!.*");
    
    // Sets the property only when it is not already true, ignoring case.
    if (!Boolean.getBoolean("weblogic.TracingEnabled"))
      System.setProperty("weblogic.TracingEnabled", "true");

    AbstractInstrumentationPoint.getInstrumentationControl().
      addPoint(new WLRMIRuntimePoint(pointName, reader, scopeData, detail));
  }
}
