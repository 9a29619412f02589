/*
 * Instruments every method of classes that implement java.rmi.Remote on the server side. The
 * constructor reads the module property that selects T3 mode and registers the companion stub
 * points. `_updateClass` and `_updateStaticInitializer` change the class once, adding members and
 * a static call to `RMICaptureProxy.serverStaticInit`. For each remote method,
 * `generateExtensionCall` emits code that, when `RemoteCaptureProxy.wlTraceActive` is set, ends
 * the current trace and stores the object from `serverBefore` in the `RMI_CALLEE_EVENT_IDX` slot.
 * `generateMethodFinally` later reads that same slot and passes it to `serverAfter`.
 */
package com.melsaro.opal.capture.inst;

import com.melsaro.apache.bcel.Constants;
import com.melsaro.apache.bcel.classfile.Method;
import com.melsaro.apache.bcel.classfile.Utility;
import com.melsaro.apache.bcel.generic.ALOAD;
import com.melsaro.apache.bcel.generic.ARETURN;
import com.melsaro.apache.bcel.generic.BranchHandle;
import com.melsaro.apache.bcel.generic.FieldGen;
import com.melsaro.apache.bcel.generic.IFEQ;
import com.melsaro.apache.bcel.generic.IFNULL;
import com.melsaro.apache.bcel.generic.InstructionHandle;
import com.melsaro.apache.bcel.generic.InstructionList;
import com.melsaro.apache.bcel.generic.LLOAD;
import com.melsaro.apache.bcel.generic.MethodGen;
import com.melsaro.apache.bcel.generic.NOP;
import com.melsaro.apache.bcel.generic.Type;
import com.melsaro.diagnostics.common.loader.IModule;
import com.melsaro.diagnostics.common.util.ProfileReader;
import com.melsaro.opal.capture.JavaProbe;
import com.melsaro.opal.capture.api.IPfmtRemoteObject;

/**
 * Instruments server side java.rmi.Remote implementations.
 * 
 * When WebLogic T3 RMI is in use ("weblogic.t3.rmi" module property),
 * the remote interface and the xinvoke method are not added to the
 * server classes and the other RMI points (CorbaTie, RMIStub, IIOPStub)
 * are not registered; only the WebLogic trace based capture is generated.
 */
public class RMIServerInstrumenter extends AbstractRMIPoint
{
  
  /**
   * Set only by the five-argument constructor when `add_other_points` is true; otherwise it keeps
   * its default of false, so non-T3 behaviour applies.
   */
  private boolean usingWeblogicT3;
  /**
   * Both Class caches are filled lazily on first use by `classForName`; the generated bytecode
   * uses only the class name.
   */
  private static Class remoteCaptureProxyClass;
  private static Class captureProxyClass;
  
  /**
   * Client RMI points take precedence over this point, this point wins over a synchronized callee,
   * and any other point is aggregated with it.
   */
  public int conflictsWith(IInstrumentationPoint other)
  {
    if(other instanceof AbstractRMIClientPoint) {
      return InstrumentationPointFactory.CONFLICT_USE_OTHER;
    } else if(other instanceof CalleeSynchronizedMethod) {
      return InstrumentationPointFactory.CONFLICT_USE_SELF;
    }
    return InstrumentationPointFactory.CONFLICT_AGGREGATE_OTHER;
  }

  protected boolean generateExtensionCall(InstrumentationData data,
                                          InstructionList list)
  {
    MethodGen methodGen = data.methodGen;
    // Methods that `remoteMethodCall` rejects get no extension code, and false tells the caller
    // nothing was emitted.
    if(!remoteMethodCall(methodGen)) {
      return false;
    }
    // In T3 mode the method is not registered with the capture agent, but the trace check below is
    // still generated.
    if(!usingWeblogicT3) {
      getRMICaptureAgent().serverRemoteMethod(data.location,
                                              methodGen.getName(),
                                              methodGen.getSignature(),
                                              data.methodToModify.classData);
    }
    // check if we're in a trace scope
    list.append(data.createGetStatic(((remoteCaptureProxyClass != null) ?
        remoteCaptureProxyClass : (remoteCaptureProxyClass =
        classForName("com.melsaro.opal.capture.proxy.RemoteCaptureProxy"))).getName(),
        "wlTraceActive", Type.BOOLEAN));
    // IFEQ jumps when the static boolean is 0, skipping `endTrace` and `serverBefore` and resuming
    // at the method's original first instruction.
    BranchHandle branchHandle = list.append(new IFEQ(data.handleData.methodStart));
    
    // add call to trace.end()
    list.append(data.createInvoke("weblogic.trace.Trace", "endTrace",
                                  "()[B", Constants.INVOKESTATIC));
    
    // do-work
    data.loadLocation(list);
    // The stack now holds the byte[] from `endTrace`, then the Location, which matches the
    // `serverBefore` descriptor.
    list.append(data.createInvoke(((remoteCaptureProxyClass != null) ?
        remoteCaptureProxyClass : (remoteCaptureProxyClass =
        classForName("com.melsaro.opal.capture.proxy.RemoteCaptureProxy"))).
                  getName(), "serverBefore",
                  "([BLcom/melsaro/opal/capture/proxy/Location;)Ljava/lang/Object;",
                  Constants.INVOKESTATIC));

    // keep the object returned by serverBefore
    data.variableData.ASTORE(list, VariableData.RMI_CALLEE_EVENT_IDX);

    // NOP - branch handle 
    InstructionHandle handle = list.append(new NOP());
    // The NOP did not exist when the IFEQ was built, so the jump is pointed at it only after it is
    // appended.
    branchHandle.setTarget(handle);    
    return true;
  }

  public boolean generateMethodFinally(InstrumentationData data, InstructionList list)
  {
    // The parent's finally code is emitted first, and its result is what non-remote methods
    // return.
    boolean result = super.generateMethodFinally(data, list);
    
    if(!remoteMethodCall(data.methodGen)) {
      return result;
    }
    
    data.variableData.ALOAD(list, VariableData.RMI_CALLEE_EVENT_IDX);
    // The IFNULL is created against the current end and then retargeted to the NOP below, so
    // `serverAfter` is reached only with a non-null object in the slot.
    BranchHandle branchHandle = list.append(new IFNULL(list.getEnd()));
    data.variableData.ALOAD(list, VariableData.RMI_CALLEE_EVENT_IDX);

    // hand the object from serverBefore to serverAfter
    list.append(data.createInvoke(((remoteCaptureProxyClass != null) ?
        remoteCaptureProxyClass : (remoteCaptureProxyClass =
        classForName("com.melsaro.opal.capture.proxy.RemoteCaptureProxy"))).
                  getName(), "serverAfter",
                  "(Ljava/lang/Object;)V",
                  Constants.INVOKESTATIC));
    
    InstructionHandle handle = list.append(new NOP());
    branchHandle.setTarget(handle);    
    return true;
  }

  
  /**
   * Adds a public `xinvoke(String, long, byte[], Object[])` only when the class does not already
   * declare it. The body forwards to `RMICaptureProxy.serverInvoke` and returns its result.
   */
  private void addServerImplMethod(InstrumentationData data)
  {
    Method method = data.classGen.containsMethod("xinvoke",
      "(Ljava/lang/String;J[B[Ljava/lang/Object;)Ljava/lang/Object;");
    if(method == null) {   
      InstructionList list = new InstructionList();
      // public
      MethodGen methodGen = new MethodGen(Constants.ACC_PUBLIC,
        Type.OBJECT,
        XINVOKE_ARGS,
        IPfmtRemoteObject.XINVOKE_ARG_NAMES,
        "xinvoke", data.classGen.getClassName(), list,
        data.getConstantPool());
      // Slot 0 is this, slot 1 holds the String, the long takes slots 2 and 3, and the arrays sit
      // in slots 4 and 5. The String argument is not pushed.
      list.append(new ALOAD(0));
      list.append(new LLOAD(2));
      list.append(new ALOAD(4));
      list.append(new ALOAD(5));
      data.loadLocation(list);
      list.append(data.createInvoke(((captureProxyClass != null) ?
        captureProxyClass : (captureProxyClass =
        classForName("com.melsaro.opal.capture.proxy.RMICaptureProxy")))
        .getName(), "serverInvoke",
        "(Ljava/lang/Object;J[B[Ljava/lang/Object;Lcom/melsaro/opal/capture/proxy/Location;)Ljava/lang/Object;",
        Constants.INVOKESTATIC));
      list.append(new ARETURN());
      // Stack and local sizes must be computed before `getMethod()` builds the final Method;
      // without this the added method would carry wrong frame sizes.
      methodGen.removeNOPs();
      methodGen.setMaxStack();
      methodGen.setMaxLocals();
      method = methodGen.getMethod();
      data.classGen.addMethod(method);
    }    
  }
  
  protected void _updateClass(InstrumentationData data)
  {
    if(!usingWeblogicT3) {
      // first add iface.
      addRemoteInterface(data.classGen);
      // next add serverImpl.xinvoke method
      addServerImplMethod(data);
    }
    
    // Both fields are added together, so testing for one keeps a second pass over the class from
    // declaring either field twice.
    if(null == data.classGen.containsField("wlTraceClassFound")) {
      // private static
      FieldGen field_gen = new FieldGen(Constants.ACC_PRIVATE | Constants.ACC_STATIC,
                                        Type.BOOLEAN,
                                        "wlTraceClassFound",
                                        data.getConstantPool());
      data.classGen.addField(field_gen.getField());
      // also add a field recording whether the Trace class lookup
      // has already been done
      field_gen = new FieldGen(Constants.ACC_PRIVATE | Constants.ACC_STATIC,
                               Type.BOOLEAN,
                               "wlTraceClassChecked",
                               data.getConstantPool());
      data.classGen.addField(field_gen.getField());
    }
  }

  protected boolean _updateStaticInitializer(InstrumentationData data,
                                             InstructionList list)
  {
    // Turns the class name into a type signature, for example `a.b.Foo` into `La/b/Foo;`, so the
    // class itself can be pushed as a constant for `serverStaticInit`.
    String sig = Utility.getSignature(data.classGen.
      getClassName());
    BCELUtil.createClassConstant(data, list, Type.getType(sig));
    list.append(data.createInvoke(((captureProxyClass != null) ?
      captureProxyClass : (captureProxyClass =
      classForName("com.melsaro.opal.capture.proxy.RMICaptureProxy")))
      .getName(), "serverStaticInit", "(Ljava/lang/Class;)V",
      Constants.INVOKESTATIC));
    return true;
  }

  /**
   * The checked ClassNotFoundException becomes an Error, which lets the lookup sit inside the
   * field-caching expressions used above.
   */
  static Class classForName(String name)
  {
    try {
      return Class.forName(name);
    }
    catch(ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  public RMIServerInstrumenter(String pointName,
                               ProfileReader props, ScopeData scopeData,
                               Detail detail)
  {
    // Default path: reads the T3 property and registers the companion points.
    this(pointName, props, scopeData, detail, true); 
  }
  
  public RMIServerInstrumenter(String pointName,
                               ProfileReader props, ScopeData scopeData,
                               Detail detail, boolean add_other_points)
  {
    super(pointName, props, scopeData, detail);
    className = new Expression("java.rmi.Remote");
    methodKey = new Expression("!.*");
    // When false, no module lookup happens and no other points are registered.
    if(add_other_points) {
      IModule module = JavaProbe.getModuleLoader().
        getModule(InstrumentationModule.class);
      usingWeblogicT3 = module.getModuleProperties().getProperty("weblogic.t3.rmi",
        false);
      if(!usingWeblogicT3) {
        // add the other RMI points: CorbaTie, RMIStub, IIOPStub
        AbstractInstrumentationPoint.getInstrumentationControl().addPoint(
          new CorbaTieInstrumenter(pointName, props, scopeData, detail));
        AbstractInstrumentationPoint.getInstrumentationControl().addPoint(
          new RMIStubInstrumenter(pointName, props, scopeData, detail));
        AbstractInstrumentationPoint.getInstrumentationControl().addPoint(
          new IIOPStubInstrumenter(pointName, props, scopeData, detail));
      }
      // The stub point is registered in both modes, unlike the three points above.
      AbstractInstrumentationPoint.getInstrumentationControl().addPoint(
          new WLStubInstrumenter(pointName, props, scopeData, detail));
    }
  }

}
