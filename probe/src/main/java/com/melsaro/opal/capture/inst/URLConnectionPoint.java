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
    public static final int URL_CONNECTION_INDEX = 6;
    
    public URLConnectionPoint(String section, ProfileReader profilereader, ScopeData scopedata, Detail detail) {
        super(section, profilereader, scopedata, new Detail(detail, Detail.CALLER_INFO));
        // no class configured: default to URL.openConnection()
        if (profilereader.getProfileString(section, "class", null) == null) {
            className = new Expression("java.net.URL");
            methodKey = new Expression("openConnection ()Ljava/net/URLConnection;");
            heirarchyRecursionMode = 1;
        }
    }

    /**
     * @see com.melsaro.opal.capture.inst.IInstrumentationPoint#generateAfter(InstrumentationData, InstructionList)
     */
    public boolean generateAfter(InstrumentationData instrumentationdata, InstructionList instructionlist) {
        instructionlist.append(new DUP());
        int variableIndex = instrumentationdata.variableData.createVariable(URL_CONNECTION_INDEX);
        // save the URLConnection
        instructionlist.append(new ASTORE(variableIndex));

        // test only if URLConnection is HTTP
        instructionlist.append(new DUP());
        instructionlist.append(instrumentationdata.createInvoke("java.net.URLConnection", "getURL", "()Ljava/net/URL;", Constants.INVOKEVIRTUAL));
        instructionlist.append(instrumentationdata.createInvoke("java.net.URL", "getProtocol", "()Ljava/lang/String;",  Constants.INVOKEVIRTUAL));
        instructionlist.append(instrumentationdata.createConstant("http"));
        instructionlist.append(instrumentationdata.createInvoke("java.lang.String", "startsWith", "(Ljava/lang/String;)Z",  Constants.INVOKEVIRTUAL));
        BranchInstruction cond = new IFEQ(instructionlist.getEnd());
        instructionlist.append(cond);

        BranchInstruction jmpHandle = createPreColoringCode(instrumentationdata, instructionlist);
        instructionlist.append(instrumentationdata.createInvoke("java.net.URLConnection", "setRequestProperty", Type.VOID, new Type[] { Type.STRING, Type.STRING }, Constants.INVOKEVIRTUAL));
        createPostColoringCode(instrumentationdata, instructionlist, jmpHandle);

        InstructionHandle endHandle = instructionlist.append(new NOP());
        cond.setTarget(endHandle);

        return true;
    }

    protected void createGetConnection(InstrumentationData instrumentationdata, InstructionList instructionlist) {
        int variableIndex = instrumentationdata.variableData.getVariable(URL_CONNECTION_INDEX);
        instructionlist.append(new ALOAD(variableIndex));
    }
}
