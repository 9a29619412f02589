/*
 * Callee point that sends its begin and end proxy calls to RemoteCaptureProxy's beginClientInvoke
 * and finishClientInvoke instead of the CalleeMethod defaults. The begin descriptor gains an
 * ICorrelationColor parameter, and the extra argument is the constant 1 typed as a byte. The proxy
 * class is loaded by name on first use and cached in a static field.
 */
package com.melsaro.opal.capture.inst;

import com.melsaro.apache.bcel.generic.ICONST;
import com.melsaro.apache.bcel.generic.InstructionFactory;
import com.melsaro.apache.bcel.generic.InstructionList;
import com.melsaro.diagnostics.common.util.ProfileReader;

public class OutboundCalleeMethod extends CalleeMethod {

    /**
     * Any CalleeMethod, including another outbound one, counts as an aggregate conflict.
     */
    public int conflictsWith(IInstrumentationPoint point) {
        // Any callee method point conflicts with an outbound callee
        if (point instanceof CalleeMethod) {
            return InstrumentationPointFactory.CONFLICT_AGGREGATE_OTHER;
        } else {
            return super.conflictsWith(point);
        }
    }

    protected int getBeginMethodIndex(InstrumentationData data, StringBuffer proxySignature) {
        // Mutates the caller's descriptor buffer, so the parameter is added before the method
        // reference is built.
        proxySignature.append("Lcom/melsaro/opal/capture/proxy/ICorrelationColor;");
        return data.getConstantPool().addMethodref((remoteCaptureProxyClass != null ? remoteCaptureProxyClass : (remoteCaptureProxyClass = classForName("com.melsaro.opal.capture.proxy.RemoteCaptureProxy"))).getName(), "beginClientInvoke", proxySignature.toString());
    }

    protected int getEndMethodIndex(InstrumentationData data, StringBuffer proxySignature) {
        return data.getConstantPool().addMethodref((remoteCaptureProxyClass != null ? remoteCaptureProxyClass : (remoteCaptureProxyClass = classForName("com.melsaro.opal.capture.proxy.RemoteCaptureProxy"))).getName(), "finishClientInvoke", proxySignature.toString());
    }

    protected String getAdditionalArg(InstructionList list) {
        // ICONST pushes an int; the "B" descriptor is valid because the JVM passes byte arguments
        // as ints on the stack.
        list.append(new ICONST(1));
        return "B";
    }

    private static Class remoteCaptureProxyClass;

    /**
     * A missing class becomes a NoClassDefFoundError carrying only the original message.
     */
    static Class classForName(String arg) {
        try {
            return Class.forName(arg);
        } catch(ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

    public OutboundCalleeMethod(String name, ProfileReader reader, ScopeData scope, Detail detail) {
        super(name, reader, scope, detail);
    }
}
