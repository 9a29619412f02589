package com.melsaro.opal.capture.inst;

import com.melsaro.apache.bcel.Constants;
import com.melsaro.apache.bcel.classfile.Utility;
import com.melsaro.apache.bcel.generic.ACONST_NULL;
import com.melsaro.apache.bcel.generic.BranchInstruction;
import com.melsaro.apache.bcel.generic.DUP;
import com.melsaro.apache.bcel.generic.GOTO;
import com.melsaro.apache.bcel.generic.ICONST;
import com.melsaro.apache.bcel.generic.IFNULL;
import com.melsaro.apache.bcel.generic.InstructionHandle;
import com.melsaro.apache.bcel.generic.InstructionList;
import com.melsaro.apache.bcel.generic.LDC;
import com.melsaro.apache.bcel.generic.NOP;
import com.melsaro.apache.bcel.generic.POP;
import com.melsaro.apache.bcel.generic.SWAP;
import com.melsaro.diagnostics.common.util.ProfileReader;
import com.melsaro.opal.capture.proxy.ICorrelationColor;

public abstract class HttpConnectionPoint
	extends MethodInvocation
	implements ICalleePoint, IKeywordInstrumentationPoint
{
	public String getKeyword()
	{
		return "remote-http";
	}

	public int getKeywords()
	{
		return LocationData.KEY_REMOTE_HTTP;
	}

	public boolean shouldUseKeyword()
	{
		return false;
	}

	/** Called to generate the code that should be run before coloring (to set up the stack as desired).
     */
	protected BranchInstruction createPreColoringCode(InstrumentationData data, InstructionList list)
	{
		// The generated logic:
		//
		// color = RemoteCaptureProxy.beginClientInvoke(null, location, 2);
		// String localString = color.getCorrelationString();
		// if (localString != null)
		// {
		//        // leave connection, "X-Mercury-Diag-HTTP-Color" and localString on the stack
		// }
		list.append(new ACONST_NULL());
		data.loadLocation(list);
		list.append(new ICONST(2));
		String signature = "(Ljava/lang/String;Lcom/melsaro/opal/capture/proxy/Location;B)"
                           + Utility.getSignature(ICorrelationColor.class.getName());
		list.append(data.createInvoke((remoteCaptureProxyClass != null? remoteCaptureProxyClass : (remoteCaptureProxyClass = classForName("com.melsaro.opal.capture.proxy.RemoteCaptureProxy"))).getName(), "beginClientInvoke", signature, Constants.INVOKESTATIC));
		list.append(data.createInvoke("com.melsaro.opal.capture.proxy.ICorrelationColor", "getCorrelationString", "()Ljava/lang/String;", Constants.INVOKEINTERFACE));
        list.append(new DUP());
		BranchInstruction ifnull = new IFNULL(list.getEnd());
		list.append(ifnull);
		int strIndex = data.getConstantPool().addString("X-Mercury-Diag-HTTP-Color");
		createGetConnection(data, list);
		list.append(new SWAP());
		list.append(new LDC(strIndex));
		list.append(new SWAP());
        return ifnull;
	}

	protected void createPostColoringCode(InstrumentationData data, InstructionList list, BranchInstruction ifnull)
	{
		BranchInstruction gotoEndInstruction = new GOTO(list.getEnd());
        list.append(gotoEndInstruction);
        InstructionHandle ifTarget = list.append(new POP());// pops the null from the stack
        ifnull.setTarget(ifTarget);
        InstructionHandle gotoTarget = list.append(new NOP());// branch target for the non-null path
        gotoEndInstruction.setTarget(gotoTarget);
	}

	/** Called to create the code that pushes the connection object the color header is set on. */
	protected abstract void createGetConnection(InstrumentationData data, InstructionList list);

	/** Loads a class by name, rethrowing a missing class as NoClassDefFoundError.
	 */
	static Class classForName(String s)
	{
		try
		{
			return Class.forName(s);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	private static Class remoteCaptureProxyClass;

	/**
	 * Constructor for the HttpConnectionPoint object
	 *
	 * @param name	 Name of service point
	 * @param reader	 Profile reader use to generate this service point
	 * @param scope Scope data for this service point
	 * @param detail	Detail level for this service point
	 */
	public HttpConnectionPoint(String name, ProfileReader reader,
							   ScopeData scope, Detail detail)
	{
		super(name, reader, scope, detail);
	}
}
