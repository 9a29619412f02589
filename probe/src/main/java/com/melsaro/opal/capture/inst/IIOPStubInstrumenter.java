package com.melsaro.opal.capture.inst;

import com.melsaro.apache.bcel.Constants;
import com.melsaro.apache.bcel.generic.ALOAD;
import com.melsaro.apache.bcel.generic.ASTORE;
import com.melsaro.apache.bcel.generic.ArrayType;
import com.melsaro.apache.bcel.generic.BranchInstruction;
import com.melsaro.apache.bcel.generic.ICONST;
import com.melsaro.apache.bcel.generic.IFNE;
import com.melsaro.apache.bcel.generic.InstructionFactory;
import com.melsaro.apache.bcel.generic.InstructionHandle;
import com.melsaro.apache.bcel.generic.InstructionList;
import com.melsaro.apache.bcel.generic.JSR;
import com.melsaro.apache.bcel.generic.ObjectType;
import com.melsaro.apache.bcel.generic.RET;
import com.melsaro.apache.bcel.generic.ReferenceType;
import com.melsaro.apache.bcel.generic.Type;
import com.melsaro.diagnostics.common.util.ProfileReader;
import com.melsaro.opal.capture.util.RMIUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Client side of RMI over IIOP coloring, the counterpart of CorbaTieInstrumenter.
 * Each remote method of a javax.rmi.CORBA.Stub subclass first tries the
 * instrumented server's "xinvoke" operation:
 * <code>
 *    if(!remoteNotInstrumented) {
 *      corr = RemoteCaptureProxy.beginClientInvoke("DIAG_ARG:type=rmi", location);
 *      try {
 *        OutputStream out = (OutputStream)_request("xinvoke", true);
 *        out.write_value("method", String.class);
 *        out.write_longlong(hash_method);
 *        out.write_value(corr.getCorrelationColor(), byte[].class);
 *        out.write_value(args, Object[].class);
 *        return (ReturnVal)Util.readAny(_invoke(out));
 *      } catch(SystemException e) {
 *        remoteNotInstrumented = true;
 *        return this.method(...);
 *      } finally {
 *        RemoteCaptureProxy.finishClientInvoke(corr);
 *      }
 *    }
 *    // the original method body
 * </code>
 */
public class IIOPStubInstrumenter extends AbstractRMIClientPoint
{
  private static final String OBJECT_IMPL = "org.omg.CORBA.portable.ObjectImpl";
  private static final String OUTPUT_STREAM = "org.omg.CORBA.portable.OutputStream";
  private static final ObjectType OUTPUT_STREAM_2_3 = new ObjectType("org.omg.CORBA_2_3.portable.OutputStream");
  private static final String WRITE_VALUE_SIG = "(Ljava/io/Serializable;Ljava/lang/Class;)V";
  private static final ObjectType SYSTEM_EXCEPTION = new ObjectType("org.omg.CORBA.SystemException");
  private static final String REMOTE_CAPTURE_PROXY = "com.melsaro.opal.capture.proxy.RemoteCaptureProxy";
  private static final String CORRELATION_COLOR = "com.melsaro.opal.capture.proxy.ICorrelationColor";

  protected void _updateClass(InstrumentationData data)
  {
    addRemoteNotInstrumentedField(data);
  }

  protected boolean _updateStaticInitializer(InstrumentationData data, InstructionList list)
  {
    return false;
  }

  protected boolean generateExtensionCall(InstrumentationData data, InstructionList list)
  {
    if (!remoteMethodCall(data.methodGen)) {
      return false;
    }
    InstructionFactory factory = data;
    // if (remoteNotInstrumented) run the original body
    list.append(new ALOAD(0));
    list.append(factory.createGetField(data.classGen.getClassName(), "remoteNotInstrumented", Type.BOOLEAN));
    list.append(new IFNE(data.handleData.methodStart));
    getEventObject(data, list, VariableData.CALLEE_EVENT_IDX);

    // out = (OutputStream)this._request("xinvoke", true)
    InstructionHandle blockStart = list.append(new ALOAD(0));
    list.append(factory.createConstant("xinvoke"));
    list.append(new ICONST(1));
    list.append(data.createInvoke(OBJECT_IMPL, "_request",
      "(Ljava/lang/String;Z)Lorg/omg/CORBA/portable/OutputStream;", Constants.INVOKEVIRTUAL));
    list.append(factory.createCheckCast(OUTPUT_STREAM_2_3));
    int out = data.methodGen.addLocalVariable("__out", OUTPUT_STREAM_2_3, list.getStart(), list.getEnd()).getIndex();
    list.append(new ASTORE(out));

    // the real method name, its hash, the coloring and the arguments
    list.append(new ALOAD(out));
    list.append(factory.createConstant(data.methodToModify.methodName));
    writeValue(data, list, Type.STRING);
    list.append(new ALOAD(out));
    list.append(factory.createConstant(new Long(RMIUtil.computeMethodHash(data.methodGen))));
    list.append(data.createInvoke(OUTPUT_STREAM, "write_longlong", "(J)V", Constants.INVOKEVIRTUAL));
    list.append(new ALOAD(out));
    data.variableData.ALOAD(list, VariableData.CALLEE_EVENT_IDX);
    list.append(data.createInvoke(CORRELATION_COLOR, "getCorrelationColor", "()[B", Constants.INVOKEINTERFACE));
    writeValue(data, list, new ArrayType(Type.BYTE, 1));
    list.append(new ALOAD(out));
    getMethodArguments(data, list);
    writeValue(data, list, new ArrayType(Type.OBJECT, 1));

    // returned = Util.readAny(this._invoke(out))
    list.append(new ALOAD(0));
    list.append(new ALOAD(out));
    list.append(data.createInvoke(OBJECT_IMPL, "_invoke",
      "(Lorg/omg/CORBA/portable/OutputStream;)Lorg/omg/CORBA/portable/InputStream;", Constants.INVOKEVIRTUAL));
    list.append(data.createInvoke("javax.rmi.CORBA.Util", "readAny",
      "(Lorg/omg/CORBA/portable/InputStream;)Ljava/lang/Object;", Constants.INVOKESTATIC));
    int returned = data.methodGen.addLocalVariable("__returned", Type.OBJECT, list.getStart(), list.getEnd()).getIndex();
    InstructionHandle tryEnd = list.append(new ASTORE(returned));

    List jsrList = new ArrayList();
    BranchInstruction toFinally = new JSR(list.getEnd());
    jsrList.add(toFinally);
    list.append(toFinally);
    Type returnType = data.methodGen.getReturnType();
    if (!returnType.equals(Type.VOID)) {
      list.append(new ALOAD(returned));
      if (returnType instanceof ReferenceType) {
        list.append(factory.createCheckCast((ReferenceType)returnType));
      } else {
        BCELUtil.unwrapPrimitive(data, list, returnType);
      }
    }
    InstructionHandle blockEnd = list.append(InstructionFactory.createReturn(returnType));

    // catch: remoteNotInstrumented = true, then the original method
    int e = data.methodGen.addLocalVariable("__e", Type.THROWABLE, list.getStart(), list.getEnd()).getIndex();
    InstructionHandle handler = list.append(new ASTORE(e));
    list.append(new ALOAD(0));
    list.append(new ICONST(1));
    list.append(factory.createPutField(data.classGen.getClassName(), "remoteNotInstrumented", Type.BOOLEAN));
    toFinally = new JSR(list.getEnd());
    jsrList.add(toFinally);
    list.append(toFinally);
    list.append(new ALOAD(0));
    Type[] argTypes = data.methodGen.getArgumentTypes();
    int slot = 1;
    for (int i = 0; i < argTypes.length; slot += argTypes[i++].getSize()) {
      list.append(InstructionFactory.createLoad(argTypes[i], slot));
    }
    list.append(factory.createInvoke(data.classGen.getClassName(), data.methodToModify.methodName,
      returnType, argTypes, Constants.INVOKEVIRTUAL));
    list.append(InstructionFactory.createReturn(returnType));
    data.methodGen.addExceptionHandler(blockStart, blockEnd, handler, SYSTEM_EXCEPTION);

    // any other throwable: run the finally, then rethrow
    appendRethrowAfterFinally(data, list, jsrList, blockStart, tryEnd, e);

    // finally: RemoteCaptureProxy.finishClientInvoke(corr)
    int ret = data.methodGen.addLocalVariable("__ret", Type.INT, list.getEnd(), list.getEnd()).getIndex();
    InstructionHandle finallyStart = list.append(new ASTORE(ret));
    data.variableData.ALOAD(list, VariableData.CALLEE_EVENT_IDX);
    list.append(data.createInvoke(REMOTE_CAPTURE_PROXY, "finishClientInvoke", "(Ljava/lang/Object;)V", Constants.INVOKESTATIC));
    list.append(new RET(ret));
    Iterator i = jsrList.iterator();
    while (i.hasNext()) {
      ((BranchInstruction)i.next()).setTarget(finallyStart);
    }
    return true;
  }

  /** Calls write_value(value, type.class) on the stream and value on the stack. */
  private void writeValue(InstrumentationData data, InstructionList list, Type type)
  {
    BCELUtil.createClassConstant(data, list, type);
    list.append(data.createInvoke(OUTPUT_STREAM_2_3.getClassName(), "write_value", WRITE_VALUE_SIG, Constants.INVOKEVIRTUAL));
  }

  public IIOPStubInstrumenter(String pointName, ProfileReader props, ScopeData scopeData, Detail detail)
  {
    super(pointName, props, scopeData, detail);
    className = new Expression("javax.rmi.CORBA.Stub");
    methodKey = new Expression("!.*");
  }
}
