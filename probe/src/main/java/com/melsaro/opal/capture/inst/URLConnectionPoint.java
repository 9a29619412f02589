/*
 * Instruments the result of URL.openConnection, or of a configured method, so HTTP connections get
 * an extra request property. generateAfter saves the returned connection in a new local variable,
 * tests whether its URL protocol starts with "http", and only then runs a setRequestProperty call
 * wrapped in pre- and post-coloring code supplied by HttpConnectionPoint. createGetConnection
 * pushes the saved connection again from that local.
 */
package com.melsaro.opal.capture.inst;

import com.melsaro.apache.bcel.Constants;
import com.melsaro.apache.bcel.generic.ALOAD;
import com.melsaro.apache.bcel.generic.ASTORE;
import com.melsaro.apache.bcel.generic.BranchInstruction;
import com.melsaro.apache.bcel.generic.DUP;
import com.melsaro.apache.bcel.generic.IFEQ;
import com.melsaro.apache.bcel.generic.InstructionHandle;
import com.melsaro.apache.bcel.generic.InstructionList;
import com.melsaro.apache.bcel.generic.NOP;
import com.melsaro.apache.bcel.generic.Type;
import com.melsaro.diagnostics.common.util.ProfileReader;

/**
 * This class is the Instrumentation Point for a Uniform Resource Locator, which is used to open a
 * connection to a server over HTTP.
 */

public class URLConnectionPoint extends HttpConnectionPoint implements ICallerPoint {
    /**
     * Key tying the local created in generateAfter to the one createGetConnection reads back.
     */
    public static final int URL_CONNECTION_INDEX = 6;
    
    public URLConnectionPoint(String section, ProfileReader reader, ScopeData scopeData, Detail detail) {
        // The detail is wrapped with CALLER_INFO before being handed to the superclass.
        super(section, reader, scopeData, new Detail(detail, Detail.CALLER_INFO));
        // no class configured: default to URL.openConnection()
        if (reader.getProfileString(section, "class", null) == null) {
            className = new Expression("java.net.URL");
            methodKey = new Expression("openConnection ()Ljava/net/URLConnection;");
            heirarchyRecursionMode = 1;
        }
    }

    /**
     * @see com.melsaro.opal.capture.inst.IInstrumentationPoint#generateAfter(InstrumentationData, InstructionList)
     */
    public boolean generateAfter(InstrumentationData data, InstructionList list) {
        // Stack from [conn]: DUP and ASTORE save a copy and leave [conn], and the next DUP gives
        // [conn,conn] for the protocol test.
        list.append(new DUP());
        int variableIndex = data.variableData.createVariable(URL_CONNECTION_INDEX);
        // save the URLConnection
        list.append(new ASTORE(variableIndex));

        // test only if URLConnection is HTTP
        list.append(new DUP());
        list.append(data.createInvoke("java.net.URLConnection", "getURL", "()Ljava/net/URL;", Constants.INVOKEVIRTUAL));
        list.append(data.createInvoke("java.net.URL", "getProtocol", "()Ljava/lang/String;",  Constants.INVOKEVIRTUAL));
        list.append(data.createConstant("http"));
        // startsWith also accepts "https"; after the call the stack is [conn,boolean] and IFEQ
        // pops the boolean.
        list.append(data.createInvoke("java.lang.String", "startsWith", "(Ljava/lang/String;)Z",  Constants.INVOKEVIRTUAL));
        // The branch target is temporary, since the NOP it must reach is not appended yet; it is
        // retargeted once that NOP exists.
        BranchInstruction cond = new IFEQ(list.getEnd());
        list.append(cond);

        BranchInstruction jmpHandle = createPreColoringCode(data, list);
        list.append(data.createInvoke("java.net.URLConnection", "setRequestProperty", Type.VOID, new Type[] { Type.STRING, Type.STRING }, Constants.INVOKEVIRTUAL));
        createPostColoringCode(data, list, jmpHandle);

        InstructionHandle endHandle = list.append(new NOP());
        // A non-HTTP connection jumps past the property code and stays on the stack unchanged as
        // the method's result.
        cond.setTarget(endHandle);

        return true;
    }

    protected void createGetConnection(InstrumentationData data, InstructionList list) {
        // Reads the slot created in generateAfter under the same key, so it needs that code to
        // have run first.
        int variableIndex = data.variableData.getVariable(URL_CONNECTION_INDEX);
        list.append(new ALOAD(variableIndex));
    }
}
