/*
 * Adapts the generic HTTP connection instrumentation to an SAP web-services transport. By default
 * it targets HTTPTransport.createHTTPSocket and uses the socket that call returns as the
 * connection. In the finally code it wraps a setHeader call on that socket between the shared pre-
 * and post-coloring code.
 */
package com.melsaro.opal.capture.inst;

import com.melsaro.apache.bcel.Constants;
import com.melsaro.apache.bcel.generic.BranchInstruction;
import com.melsaro.apache.bcel.generic.InstructionFactory;
import com.melsaro.apache.bcel.generic.InstructionList;
import com.melsaro.apache.bcel.generic.Type;
import com.melsaro.diagnostics.common.util.ProfileReader;

public class SAPHttpConnectionPoint extends HttpConnectionPoint
{
    public SAPHttpConnectionPoint( 
			    		String inName, 
						ProfileReader inProfile, 
						ScopeData inScope,
						Detail inDetail )
	{
		super(inName, inProfile, inScope, inDetail);
        
        //set up the default if there's no alternative class configured
        if ( inProfile.getProfileString( inName, "class", null ) == null )
        {
            className = new Expression("com.sap.engine.services.webservices.jaxrpc.wsdl2java.soapbinding.HTTPTransport");
            // The key is the method name, a space, then its JVM descriptor: two String parameters
            // returning an HTTPSocket.
            methodKey = new Expression("createHTTPSocket (Ljava/lang/String;Ljava/lang/String;)Lcom/sap/engine/services/webservices/jaxm/soap/HTTPSocket;");
            heirarchyRecursionMode = 1;
        }
    }

	/**
	 * Pushes the local in the return-value slot rather than the receiver, so the connection is the
	 * HTTPSocket the instrumented method produced.
	 */
	protected void createGetConnection(InstrumentationData inData, InstructionList outList)
	{
        // the connection is the instrumented object itself
        inData.variableData.ALOAD( outList, VariableData.RETURN_IDX);
	}

    public boolean generateMethodFinally( InstrumentationData inData, InstructionList outList )
    {
        // The returned branch is kept so the post-coloring step can point it past the injected
        // call.
        BranchInstruction colorGoto = createPreColoringCode(inData, outList);

        // This invokevirtual pops an HTTPSocket receiver and two Strings, so the code appended
        // before it must leave exactly those on the stack.
        outList.append(inData.createInvoke( "com.sap.engine.services.webservices.jaxm.soap.HTTPSocket", "setHeader", Type.VOID, new Type[] { Type.STRING, Type.STRING }, Constants.INVOKEVIRTUAL));
        
        createPostColoringCode(inData, outList, colorGoto);
        
        return true;
    }


}
