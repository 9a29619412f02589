package com.melsaro.opal.capture.inst;

import com.melsaro.apache.bcel.Constants;
import com.melsaro.apache.bcel.generic.BranchInstruction;
import com.melsaro.apache.bcel.generic.DUP;
import com.melsaro.apache.bcel.generic.IFEQ;
import com.melsaro.apache.bcel.generic.InstructionHandle;
import com.melsaro.apache.bcel.generic.InstructionList;
import com.melsaro.apache.bcel.generic.NOP;
import com.melsaro.apache.bcel.generic.ReferenceType;
import com.melsaro.apache.bcel.generic.Type;
import com.melsaro.diagnostics.common.util.ProfileReader;

import java.rmi.Remote;

/**
 * This instrumentation point is a "fallback" catcher of RMI objects created
 * through java.lang.reflect.Proxy.newProxyInstance (commonly used directly
 * as RMI stubs).  If the created proxy implements java.rmi.Remote it is
 * handed to RMICaptureProxy.proxyRemote.
 */
public class RMIProxyInstrumenter extends CallerMethod implements IKeywordInstrumentationPoint
{
  private static final ReferenceType REMOTE_TYPE = 
  (ReferenceType)Type.getType(Remote.class);
  
  private static Class captureProxyClass;

  public String getKeyword()
  {
    return "rmi";
  }

  public int getKeywords()
  {
    return LocationData.KEY_RMI;
  }

  public boolean shouldUseKeyword()
  {
    return false;
  }
  
  public int conflictsWith(IInstrumentationPoint other)
  {
    if(other instanceof RMIProxyInstrumenter) {
      return InstrumentationPointFactory.CONFLICT_USE_OTHER;
    }    
    return InstrumentationPointFactory.CONFLICT_USE_SELF;
  }

  public boolean equals(Object ob)
  {
    if(ob instanceof RMIProxyInstrumenter) {
      return true;
    }    
    return false;
  }

  public boolean generateBefore(InstrumentationData data, InstructionList list)
  {
    return false;
  }

  public boolean generateEveryCatch(InstrumentationData data,
                                    InstructionList list)
  {
    return false;
  }

  public boolean generateMethodCatch(InstrumentationData data,
                                     InstructionList list)
  {
    return false;
  }

  public boolean generateAfter(InstrumentationData data, InstructionList list)
  {
    // first test to make sure its a remote object
    list.append(new DUP());
    list.append(data.createInstanceOf(REMOTE_TYPE));
    // create branching instruction but set target to be <end> of list,
    // since we don't know the end-of-list offset yet.  After we add 
    // instructions to list, we can setTarget to the NOP below.
    BranchInstruction branch = new IFEQ(list.getEnd());
    list.append(branch);
    
    // do-work
    data.loadLocation(list);
    list.append(data.createInvoke(((captureProxyClass != null) ?
        captureProxyClass : (captureProxyClass =
        classForName("com.melsaro.opal.capture.proxy.RMICaptureProxy"))).getName(),
        "proxyRemote", "(Ljava/rmi/Remote;Lcom/melsaro/opal/capture/proxy/Location;)"
        + "Ljava/lang/Object;", Constants.INVOKESTATIC));
    
    // branch target
    InstructionHandle handle = list.append(new NOP());
    branch.setTarget(handle);
    
    return true;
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
  
  public RMIProxyInstrumenter(String pointName,
                              ProfileReader props, ScopeData scopeData,
                              Detail detail)
  {
    super(pointName, props, scopeData, detail);
    className = new Expression("java.lang.reflect.Proxy");
    methodKey = new Expression("!newProxyInstance .*");
    // weblogic calls Proxy.newProxyInstance from ProxyStub.newServerSideProxy
    scopeData.addIgnoreScope("!weblogic\\..*\\.ProxyStub\\.newServerSideProxy .*");
  }

}
