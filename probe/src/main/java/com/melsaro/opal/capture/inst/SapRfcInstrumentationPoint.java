package com.melsaro.opal.capture.inst;

import com.melsaro.apache.bcel.Constants;
import com.melsaro.apache.bcel.generic.ALOAD;
import com.melsaro.apache.bcel.generic.ASTORE;
import com.melsaro.apache.bcel.generic.ArrayType;
import com.melsaro.apache.bcel.generic.BranchHandle;
import com.melsaro.apache.bcel.generic.DUP;
import com.melsaro.apache.bcel.generic.IFNONNULL;
import com.melsaro.apache.bcel.generic.IFNULL;
import com.melsaro.apache.bcel.generic.InstructionFactory;
import com.melsaro.apache.bcel.generic.InstructionHandle;
import com.melsaro.apache.bcel.generic.InstructionList;
import com.melsaro.apache.bcel.generic.LLOAD;
import com.melsaro.apache.bcel.generic.LocalVariableGen;
import com.melsaro.apache.bcel.generic.MethodGen;
import com.melsaro.apache.bcel.generic.NOP;
import com.melsaro.apache.bcel.generic.ObjectType;
import com.melsaro.apache.bcel.generic.POP;
import com.melsaro.apache.bcel.generic.Type;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.util.ProfileReader;
import com.melsaro.opal.capture.proxy.ICorrelationColor;

/**
 * Coloring/Tracing for SAP
 * <p>SapRfcInstrumentationPoint is responsible for "coloring" outgoing RFCs
 * This point should be instrumented for		
 * com.sap.mw.jco.JCO$Client.execute (Ljava/lang/String;Lcom/sap/mw/jco/JCO$ParameterList;Lcom/sap/mw/jco/JCO$ParameterList;Lcom/sap/mw/jco/JCO$ParameterList;Lcom/sap/mw/jco/JCO$ParameterList;Ljava/lang/String;Ljava/lang/String;I)V
 * as well as 
 * com.sap.mw.rfc.api.RfcApi.RfcCallReceive (JLjava/lang/String;[Lcom/sap/mw/rfc/api/IRfcParameter;[Lcom/sap/mw/rfc/api/IRfcParameter;[Lcom/sap/mw/rfc/api/IRfcParameter;[Lcom/sap/mw/rfc/api/IRfcTable;)V
 */
public class SapRfcInstrumentationPoint extends CalleeMethod implements ICalleePoint,
                                                                                   IKeywordInstrumentationPoint 

{
    public SapRfcInstrumentationPoint( 
			    		String inName, 
						ProfileReader inProfile, 
						ScopeData inScope,
						Detail inDetail )
    {
		this(inName, inProfile, inScope, inDetail, false);
        
        //set up the default if there's no alternative class configured
        if ( inProfile.getProfileString( inName, "class", null ) == null )
        {
            className = new Expression("com.sap.mw.jco.JCO$Client");
            methodKey = new Expression(EXECUTE_SIGNATURE);
            heirarchyRecursionMode = 3;
            
            // no local variables allocated yet
            passportVariable = -1;
            oldTidVariable = -1;
            // register a second point for RfcApi.RfcCallReceive
            SapRfcInstrumentationPoint rfcCallReceivePoint = new SapRfcInstrumentationPoint(inName, inProfile, inScope, inDetail, true);
            rfcCallReceivePoint.className = new Expression("com.sap.mw.rfc.api.RfcApi");
            rfcCallReceivePoint.methodKey = new Expression(RFC_CALL_RECEIVE_SIGNATURE);
            rfcCallReceivePoint.heirarchyRecursionMode = 2;
            
            // no local variables allocated yet
            rfcCallReceivePoint.passportVariable = -1;
            rfcCallReceivePoint.oldTidVariable = -1;
            
            InstrumentationControl ic = getInstrumentationControl();
            ic.addPoint(rfcCallReceivePoint);
        }
    }

    public SapRfcInstrumentationPoint( 
    		String inName, 
    		ProfileReader inProfile, 
			ScopeData inScope,
			Detail inDetail,
			boolean isReceive)
	{
		super(inName, inProfile, inScope, inDetail);
	}

    public int conflictsWith(IInstrumentationPoint inPoint)
    {
        return InstrumentationPointFactory.CONFLICT_USE_SELF;
    }

    public boolean generateMethodStart(InstrumentationData inData, InstructionList outList)
    {   
        // if the SAP classes are not reachable, output a warning to the log and return immediately
        if ( ! validateClasses(inData) )
        {
            LoggerManager.warning(SapRfcInstrumentationPoint.class, 
                                  "SAP RFC Instrumentation will not be performed. One or more of the required SAP classes could not be found");
            return false;
        }
        
        boolean isReceive = inData.location.calleeMethodData.methodName.equals("RfcCallReceive");
	        
        // generate instructions to initialize local variables for DsrPassport and old transaction Id
        MethodGen methodGen = inData.methodGen;
        
        InstructionList varInits = inData.methodLists.variableInitList;
        
        //DsrIPassport passport = null;
        Type passportType = new ObjectType( "com.sap.jdsr.writer.DsrIPassport");
        LocalVariableGen lv = methodGen.addLocalVariable("passport", passportType, outList.getStart(), outList.getEnd());
        passportVariable = lv.getIndex();
        varInits.append(InstructionFactory.createNull(passportType));
        varInits.append(InstructionFactory.createStore(passportType, passportVariable));
        
        // String oldTid = null;
        lv = methodGen.addLocalVariable("oldTid", Type.STRING, outList.getStart(), outList.getEnd());
        oldTidVariable = lv.getIndex();
        varInits.append(InstructionFactory.createNull(Type.STRING));
        varInits.append(InstructionFactory.createStore(Type.STRING, oldTidVariable));

        if (isReceive)
        {
	        // byte[] oldPassport = null;
	        Type passportArrayType = new ArrayType( Type.BYTE, 1);
	        lv = methodGen.addLocalVariable("oldPassport", passportArrayType, outList.getStart(), outList.getEnd());
	        oldPassportVariable = lv.getIndex();
	        varInits.append(InstructionFactory.createNull(passportArrayType));
	        varInits.append(InstructionFactory.createStore(passportArrayType, oldPassportVariable));
        }

        // local variables for the passport provider, the new transaction id and the net passport
        int providerVariable = inData.methodGen.addLocalVariable(
							                "provider",
							                new ObjectType("com.sap.jdsr.shared.DsrIPassportProvider"),
							                outList.getStart(),
							                outList.getEnd()).getIndex();
        
        int newTidVariable = inData.methodGen.addLocalVariable(
			                "newTid",
			                Type.STRING,
			                null,
			                null).getIndex();

        int netPassportVariable = inData.methodGen.addLocalVariable(
                "netPassport",
                new ArrayType(Type.BYTE, 1),
                null,
                null).getIndex();
        
        // here we execute code roughly corresponding to the following Java code:
        // DsrIPassportProvider provider = DsrRegistry.getDsrPassportProvider();
        outList.append(inData.createInvoke("com.sap.jdsr.shared.DsrRegistry", "getDsrPassportProvider", "()Lcom/sap/jdsr/shared/DsrIPassportProvider;", Constants.INVOKESTATIC));
        outList.append(new ASTORE(providerVariable));
        
        // if (provider == null)
        //    continue with the original method body
        outList.append(new ALOAD(providerVariable));
        outList.append(new IFNULL(inData.handleData.methodStart));
        
        // begin passport = provider.getDSRPassport();
        outList.append(new ALOAD(providerVariable));
        outList.append(inData.createInvoke("com.sap.jdsr.shared.DsrIPassportProvider", "getDSRPassport", "()Lcom/sap/jdsr/writer/DsrIPassport;", Constants.INVOKEINTERFACE));
        outList.append(new ASTORE(passportVariable));
        
        // if (passport == null)
        //    continue with the original method body
        outList.append(new ALOAD(passportVariable));
        outList.append(new IFNULL(inData.handleData.methodStart));
        
        // begin color = RemoteCaptureProxy.beginClientInvoke("DIAG_ARG:type=sap&name=" + functionName,
        //                                                    location);
        outList.append(inData.createNew("java.lang.StringBuffer"));
        outList.append(new DUP());
        outList.append(inData.createConstant("DIAG_ARG:type=sap&name="));
        outList.append(inData.createInvoke("java.lang.StringBuffer", "<init>", Type.VOID, new Type[] { Type.STRING }, Constants.INVOKESPECIAL));
        if (isReceive)
        {
        	outList.append(InstructionFactory.createLoad(Type.STRING, 2));
        }
        else
        {
        	outList.append(InstructionFactory.createLoad(Type.STRING, 1));
        }
        outList.append(inData.createAppend(Type.STRING));
        outList.append(inData.createInvoke("java.lang.StringBuffer", "toString", "()Ljava/lang/String;", Constants.INVOKEVIRTUAL));
        
        inData.loadLocation(outList);
        
        String capClassName = remoteCaptureProxyClass != null ? remoteCaptureProxyClass.getName() :
        	                                                                (remoteCaptureProxyClass = loadClass("com.melsaro.opal.capture.proxy.RemoteCaptureProxy")).getName();

        outList.append(inData.createInvoke(capClassName, "beginClientInvoke", "(Ljava/lang/String;Lcom/melsaro/opal/capture/proxy/Location;)Lcom/melsaro/opal/capture/proxy/ICorrelationColor;", Constants.INVOKESTATIC));
        inData.variableData.ASTORE(outList, VariableData.CALLEE_EVENT_IDX);
        
        // begin get correlation string from event
        inData.variableData.ALOAD(outList, VariableData.CALLEE_EVENT_IDX);
        
        String colorClassName = ICorrelationColor.class.getName();
    
        outList.append(inData.createInvoke(colorClassName, "getCorrelationString", "()Ljava/lang/String;", Constants.INVOKEINTERFACE));
        outList.append(new ASTORE(newTidVariable));
        
        // if new tid is null:
        //    newTid = SAPCaptureProxy.generateHomogeneousTID(functionName);
        // end of if
        outList.append(new ALOAD(newTidVariable));
        IFNONNULL gotTidBranch = new IFNONNULL(null);
        outList.append(gotTidBranch);
        
        // create Diag tid
        if (isReceive)
        {
        	outList.append(InstructionFactory.createLoad(Type.STRING, 2));
        }
        else
        {
        	outList.append(InstructionFactory.createLoad(Type.STRING, 1));
        }

        String scClassName = sapCaptureProxyClass != null ? sapCaptureProxyClass.getName() : 
                                                                (sapCaptureProxyClass = loadClass("com.melsaro.opal.capture.proxy.SAPCaptureProxy")).getName();

        outList.append(inData.createInvoke(scClassName, "generateHomogeneousTID", "(Ljava/lang/String;)Ljava/lang/String;", Constants.INVOKESTATIC));
        outList.append(new ASTORE(newTidVariable));
        
        // end of if
        InstructionHandle target = outList.append(new NOP());
        gotTidBranch.setTarget(target);
        
        // if new tid is still null - continue with the original method body
        outList.append(new ALOAD(newTidVariable));
        outList.append(new IFNULL(inData.handleData.methodStart));

        // save old transaction id: oldTid = passport.getTransId();
        outList.append(new ALOAD(passportVariable));
        outList.append(inData.createInvoke("com.sap.jdsr.writer.DsrIPassport", "getTransId", "()Ljava/lang/String;", Constants.INVOKEINTERFACE));
        outList.append(new ASTORE(oldTidVariable));
        
        if (isReceive)
        {
            //         get the client id: oldPassport = RfcApi.RfcGetClientId(rfcHandle);
        	outList.append(new LLOAD(0));
        	outList.append(inData.createInvoke("com.sap.mw.rfc.api.RfcApi", "RfcGetClientId", "(J)[B", Constants.INVOKESTATIC));
        	outList.append(new ASTORE(oldPassportVariable));
        }

        // set transaction id: boolean status = passport.setTransId(newTid);
        outList.append(new ALOAD(passportVariable));
        outList.append(new ALOAD(newTidVariable));
        outList.append(inData.createInvoke("com.sap.jdsr.writer.DsrIPassport", "setTransId", "(Ljava/lang/String;)Z", Constants.INVOKEINTERFACE));
        outList.append(new POP());
        
        if (isReceive)
        {
	        // check net passport is not null
	        outList.append(new ALOAD(passportVariable));
	        outList.append(inData.createInvoke("com.sap.jdsr.writer.DsrIPassport", "getNetPassport", "()[B", Constants.INVOKEINTERFACE));
	        outList.append(new ASTORE(netPassportVariable));
	        outList.append(new ALOAD(netPassportVariable));
	        outList.append(new IFNULL(inData.handleData.methodStart));

	        //         set passport to correct handle: RfcApi.RfcSetClientId(rfcHandle, newPassport);
	        outList.append(new LLOAD(0));
	        outList.append(new ALOAD(netPassportVariable));
        	outList.append(inData.createInvoke("com.sap.mw.rfc.api.RfcApi", "RfcSetClientId", "(J[B)V", Constants.INVOKESTATIC));
        }

        return true;
    }

    public boolean generateMethodCatch(InstrumentationData inData, InstructionList outList)
    {
        return false;
    }

    public boolean generateEveryReturn(InstrumentationData inData, InstructionList outList)
    {
        return false;
    }

    public boolean generateMethodFinally(InstrumentationData inData, InstructionList outList)
    {
        // validate the classes - we can only do this if the SAP jars are in the classpath
        if ( ! validateClasses(inData) ) return false;
        
        boolean isReceive = inData.location.calleeMethodData.methodName.equals("RfcCallReceive");
	        
        inData.variableData.ALOAD(outList, VariableData.CALLEE_EVENT_IDX);
        
        // if capture event for SAP is null return
        BranchHandle captureEventNullIf = outList.append(new IFNULL(outList.getEnd()));

        // finish SAP capture event: remoteCaptureProxy.finishClientInvoke( captureEvent );
        inData.variableData.ALOAD(outList, VariableData.CALLEE_EVENT_IDX);

        String capClassName = remoteCaptureProxyClass != null ? remoteCaptureProxyClass.getName() :
            (remoteCaptureProxyClass = loadClass("com.melsaro.opal.capture.proxy.RemoteCaptureProxy")).getName();
        
        outList.append(inData.createInvoke(capClassName, "finishClientInvoke", "(Ljava/lang/Object;)V", Constants.INVOKESTATIC));

        // if there was no transId previously, return
        outList.append(new ALOAD(oldTidVariable));
        BranchHandle oldTidNullIf = outList.append(new IFNULL(outList.getEnd()));

        // restore old transaction id: passport.setTransId(oldTid);
        outList.append(new ALOAD(passportVariable));
        outList.append(new ALOAD(oldTidVariable));
        outList.append(inData.createInvoke("com.sap.jdsr.writer.DsrIPassport", "setTransId", "(Ljava/lang/String;)Z", Constants.INVOKEINTERFACE));
        outList.append(new POP());
        
        BranchHandle oldVariableNullIf = null;
        if (isReceive)
        {
	        // check that old stored non-diagnostics passport is not null
	        outList.append(new ALOAD(oldPassportVariable));
	        oldVariableNullIf = outList.append(new IFNULL(outList.getEnd()));
	        
	        // restore old passport to correct handle: RfcApi.RfcSetClientId(rfcHandle, oldPassport);
	        outList.append(new LLOAD(0));
	        outList.append(new ALOAD(oldPassportVariable));
	    	outList.append(inData.createInvoke("com.sap.mw.rfc.api.RfcApi", "RfcSetClientId", "(J[B)V", Constants.INVOKESTATIC));
        }
        
        InstructionHandle noop = outList.append(new NOP());
        if (isReceive)
        {
        	oldVariableNullIf.setTarget(noop);
        }
        oldTidNullIf.setTarget(noop);
        captureEventNullIf.setTarget(noop);

        return true;
    } 
    
    public String getKeyword()
    {
        return SAPR3_KEYWORD;
    }

    public int getKeywords()
    {
        return LocationData.KEY_SAPR3;
    }

    public boolean shouldUseKeyword()
    {
        return false;
    }

    /**
     * Validates that several required classes (and thus, the sap jars) are in the classpath for the classloader of 
     * the application being instrumented. if it can't find these classes, the method returns false.
     * 
     * @param inData the instrumentation data
     * @return true if all required SAP classes can be loaded, false if it can't
     */
    public boolean validateClasses( InstrumentationData inData )
    {
        try
        {
            // try to load a couple of sap classes to make sure it works
            ClassLoader appLoader = inData.classLoader;
            Class.forName( "com.sap.jdsr.shared.DsrRegistry", false, appLoader );
            Class.forName( "com.sap.jdsr.writer.DsrIPassport", false, appLoader );
            Class.forName( "com.sap.jdsr.shared.DsrIPassportProvider", false, appLoader );
        }
        catch ( Exception e )
        {
            return false;
        }
        
        return true;
    }

    /**
     * Field passportVariable holds index of LocalVariable used to save DsrPassport object.
     * It is -1 until the variable is allocated.
     */
    private int passportVariable;
    
    /**
     * Field oldTidVariable holds index of LocalVariable used to save the old transaction id.
     * It is -1 until the variable is allocated.
     */
    private int oldTidVariable;
    
    private int oldPassportVariable;
    
    /**
     * Loaded once, on first use.
     */
    private static Class remoteCaptureProxyClass;
    
    /**
     * Loaded once, on first use.
     */
    private static Class sapCaptureProxyClass;

    protected static final String EXECUTE_SIGNATURE = "execute (Ljava/lang/String;Lcom/sap/mw/jco/JCO$ParameterList;Lcom/sap/mw/jco/JCO$ParameterList;Lcom/sap/mw/jco/JCO$ParameterList;Lcom/sap/mw/jco/JCO$ParameterList;Ljava/lang/String;Ljava/lang/String;I)V";
    
    protected static final String RFC_OPEN_SIGNATURE = "RfcOpen (Lcom/sap/mw/rfc/api/RfcOptions;)J";

    protected static final String RFC_CALL_RECEIVE_SIGNATURE = "RfcCallReceive (JLjava/lang/String;[Lcom/sap/mw/rfc/api/IRfcParameter;[Lcom/sap/mw/rfc/api/IRfcParameter;[Lcom/sap/mw/rfc/api/IRfcParameter;[Lcom/sap/mw/rfc/api/IRfcTable;)V";

    /**
     * used to load a class by name. Throws NoClassDefFoundError if the class cannot be found. 
     */
    static Class loadClass(String name)
    {
        Class result = null;
        try
        {
            result = Class.forName(name);
        }
        catch(ClassNotFoundException eCNF)
        {
            throw new NoClassDefFoundError(eCNF.getMessage());
        }
        return result;
    }

}
