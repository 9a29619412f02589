/*
 * Rewrites each call to Object.wait into a static MonitorCaptureProxy.monitorWait call that also
 * receives a Location. shouldInstrument accepts any invokevirtual named wait. generateBefore
 * chooses the proxy overload matching the wait descriptor, appends the Location load to the list
 * placed before the call, and swaps the invoke in place. The receiver and wait arguments already
 * on the stack become the proxy's leading parameters, with the Location last.
 */
package com.melsaro.opal.capture.inst;

import com.melsaro.apache.bcel.generic.FieldOrMethod;
import com.melsaro.apache.bcel.generic.INVOKESTATIC;
import com.melsaro.apache.bcel.generic.INVOKEVIRTUAL;
import com.melsaro.apache.bcel.generic.Instruction;
import com.melsaro.apache.bcel.generic.InstructionFactory;
import com.melsaro.apache.bcel.generic.InstructionHandle;
import com.melsaro.apache.bcel.generic.InstructionList;
import com.melsaro.apache.bcel.generic.InvokeInstruction;
import com.melsaro.diagnostics.common.util.ProfileReader;

public class MonitorWait extends CallerMethod implements IKeywordInstrumentationPoint, ICallerPoint {

	/*
	 * Replaces a call to Object.wait with the matching static
	 * MonitorCaptureProxy.monitorWait call, passing the location along.
	 */
	public boolean generateBefore(InstrumentationData data, InstructionList list) {
		InstructionHandle handle = data.handle;
		Instruction ins = handle.getInstruction();

		if(ins instanceof INVOKEVIRTUAL) {
			INVOKEVIRTUAL invokeVirtual = (INVOKEVIRTUAL)ins;
			String methodName = invokeVirtual.getMethodName(data.getConstantPool());
			String signature = invokeVirtual.getSignature(data.getConstantPool());

			if(methodName.equals("wait")) { //$NON-NLS-1$
				int waitRef;
				// Each proxy descriptor is the wait descriptor with an Object receiver first and a
				// Location last; any other wait descriptor leaves the code unchanged and returns
				// false.
				if(signature.equals("(JI)V")) { //$NON-NLS-1$
					waitRef = data.getConstantPool().addMethodref("com.melsaro.opal.capture.proxy.MonitorCaptureProxy", //$NON-NLS-1$
							"monitorWait", "(Ljava/lang/Object;JILcom/melsaro/opal/capture/proxy/Location;)V"); //$NON-NLS-1$ //$NON-NLS-2$
				} else if(signature.equals("(J)V")) { //$NON-NLS-1$
					waitRef = data.getConstantPool().addMethodref("com.melsaro.opal.capture.proxy.MonitorCaptureProxy", //$NON-NLS-1$
							"monitorWait", "(Ljava/lang/Object;JLcom/melsaro/opal/capture/proxy/Location;)V"); //$NON-NLS-1$ //$NON-NLS-2$
				} else if(signature.equals("()V")) { //$NON-NLS-1$
					waitRef = data.getConstantPool().addMethodref("com.melsaro.opal.capture.proxy.MonitorCaptureProxy", //$NON-NLS-1$
							"monitorWait", "(Ljava/lang/Object;Lcom/melsaro/opal/capture/proxy/Location;)V"); //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					return false;
				}

				data.loadLocation(list);
				
				// Replacing the instruction inside the existing handle keeps any branch targets
				// that point at this handle valid.
				handle.setInstruction(new INVOKESTATIC(waitRef));
				return true;
			}
		}

		return false;
	}

	/* (non-Javadoc)
	 * @see com.melsaro.opal.capture.inst.IKeywordInstrumentationPoint#getKeyword()
	 */
	public String getKeyword() {
		// The synchronized keyword is reported, but shouldUseKeyword returns false.
		return SYNCHRONIZED_KEYWORD;
	}

	/* (non-Javadoc)
	 * @see com.melsaro.opal.capture.inst.IKeywordInstrumentationPoint#getKeywords()
	 */
	public int getKeywords() {
		return LocationData.KEY_SYNCHRONIZED;
	}

	/* (non-Javadoc)
	 * @see com.melsaro.opal.capture.inst.IKeywordInstrumentationPoint#shouldUseKeyword()
	 */
	public boolean shouldUseKeyword() {
		return false;
	}

	/**
	 * Accepts a wait of any descriptor and any owner class; generateBefore declines the
	 * descriptors it has no overload for.
	 */
	public boolean shouldInstrument(InstrumentationData instData, Instruction instruction) {
		if(!(instruction instanceof INVOKEVIRTUAL)) {
			return false;
		}

		INVOKEVIRTUAL invokeVirtual = (INVOKEVIRTUAL)instruction;
		String methodName = invokeVirtual.getMethodName(instData.getConstantPool());

		return methodName.equals("wait"); //$NON-NLS-1$
	}

	public MonitorWait(String name, ProfileReader reader, ScopeData scope, Detail detail) {
		super(name, reader, scope, detail);
		
		className = new Expression("!java\\.lang\\.Object"); //$NON-NLS-1$
		methodKey = new Expression("!wait .*");

		// Drops a "!wait .*" ignore entry, which would otherwise stop the key above from matching.
		ignoreMethodsList.remove("!wait .*"); //$NON-NLS-1$
	}
}
