/*
 * Rewrites one method's bytecode with BCEL, adding probe code supplied by instrumentation points.
 * The first constructor resets the shared InstrumentationData, builds a MethodGen and finds where
 * the original work begins; in constructors that is after the first unpaired <init> call.
 * instrumentPoint lets a point fill the shared per-method lists and splice code around
 * data.handle. finishMethod then weaves those lists into returns, catch handlers, a catch-all
 * handler and a JSR/RET finally subroutine. It replaces the method in data.classGen only if the
 * result fits class file limits.
 */
package com.melsaro.opal.capture.inst;

import com.melsaro.apache.bcel.Constants;
import com.melsaro.apache.bcel.classfile.Attribute;
import com.melsaro.apache.bcel.classfile.Code;
import com.melsaro.apache.bcel.classfile.Constant;
import com.melsaro.apache.bcel.classfile.ConstantPool;
import com.melsaro.apache.bcel.classfile.ConstantUtf8;
import com.melsaro.apache.bcel.classfile.Method;
import com.melsaro.apache.bcel.generic.ASTORE;
import com.melsaro.apache.bcel.generic.ATHROW;
import com.melsaro.apache.bcel.generic.BranchInstruction;
import com.melsaro.apache.bcel.generic.CodeExceptionGen;
import com.melsaro.apache.bcel.generic.ConstantPoolGen;
import com.melsaro.apache.bcel.generic.INVOKESPECIAL;
import com.melsaro.apache.bcel.generic.Instruction;
import com.melsaro.apache.bcel.generic.InstructionFactory;
import com.melsaro.apache.bcel.generic.InstructionHandle;
import com.melsaro.apache.bcel.generic.InstructionList;
import com.melsaro.apache.bcel.generic.JSR;
import com.melsaro.apache.bcel.generic.MethodGen;
import com.melsaro.apache.bcel.generic.NEW;
import com.melsaro.apache.bcel.generic.NOP;
import com.melsaro.apache.bcel.generic.ObjectType;
import com.melsaro.apache.bcel.generic.RET;
import com.melsaro.apache.bcel.generic.TargetLostException;
import com.melsaro.apache.bcel.generic.Type;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.opal.capture.api.ILoggerDefines;

import java.util.Iterator;

public class MethodInstrumenter implements ILoggerDefines {

	/**
	 * Compared by identity with the generated method and removed from the class generator when the
	 * rewritten method is added.
	 */
	protected Method originalMethod; // method that is being instrumented
	/**
	 * Holds all per-method state, including the lists, handles and variables, shared with
	 * ClassInstrumenter and the instrumentation points.
	 */
	protected InstrumentationData data; // contains shared data for this
										// instrumentation

	// instruments the given instrumentation point
	public boolean instrumentPoint(IInstrumentationPoint ip) {
		// True if any generator added code; the caller gets false for a null point or a skipped
		// location.
		boolean result = false;
		// A location before the method start, such as inside a constructor before its super call,
		// gets no code; a negative position is not checked against the start.
		if (data.handle != null) {
			int pos = data.handle.getPosition();
			if (pos >= 0 && pos < data.handleData.methodStart.getPosition())
				return result;
		}

		if (ip != null) {
			ClassInstrumenter.appendLog(data,"--> instrumentPoint: "
					+ ip.brief());
			ip.initialize(data);
			if (ip.generateMethodStart(data, data.methodLists.methodStartList))
				result = true;
			if (ip.generateEveryReturn(data, data.methodLists.everyReturnList))
				result = true;
			if (ip.generateEveryCatch(data, data.methodLists.everyCatchList))
				result = true;
			if (ip.generateMethodCatch(data, data.methodLists.methodCatchList))
				result = true;
			if (ip
					.generateMethodFinally(data,
							data.methodLists.methodFinallyList))
				result = true;

			if (data.handle != null) {
				InstructionList il = data.methodGen.getInstructionList();

				boolean needsSpecialInsertion = false;
				InstructionList instr = new InstructionList();
				// Before-code needs the instruction swap below because branches and handlers point
				// at data.handle itself.
				if (ip.generateBefore(data, instr) && instr.getLength() > 0) {
					needsSpecialInsertion = true;
					result = true;
				}
				InstructionList after = new InstructionList();
				if (ip.generateAfter(data, after) && after.getLength() > 0) {
					result = true;
					// Appended right after data.handle; the swap below later inserts before-code
					// and the original copy ahead of it.
					il.append(data.handle, after);
				}
				// Moves the first before-instruction into the existing handle so jumps to this
				// location run the before-code. The original instruction is copied to the end of
				// instr. The final order is before-code, original copy, after-code. Example:
				// before [A,B] around X gives handle=A, then B, X', after.
				if (needsSpecialInsertion) {
					Instruction old = data.handle.getInstruction();
					Instruction newIns = old.copy();

					InstructionHandle handle = instr.append(newIns);
					// Handler ranges that ended at the old handle must end at the copy so the
					// original instruction stays covered.
					replaceCatchEnds(data.handle, handle);
					InstructionHandle start = instr.getStart();
					data.handle.setInstruction(start.getInstruction());

					try {
						instr.delete(start);
					} catch (TargetLostException e) {
						LoggerManager.log("com.melsaro.opal.capture.inst", Logger.SEVERE, "Error instrumenting method, target lost", e);
					}
					il.append(data.handle, instr);
					// Later points at the same location wrap the copied original, not the moved
					// before-instruction.
					data.handle = handle;
				}
			}
			ClassInstrumenter.appendLog(data,"--> location was instrumented: "
					+ result);
		}
		return result;
	}

	/**
	 * Only end PCs are moved; start and handler PCs still refer to the old handle, which now holds
	 * the first before-instruction.
	 */
	private void replaceCatchEnds(InstructionHandle oldHandle,
			InstructionHandle newHandle) {
		CodeExceptionGen[] handlers = data.methodGen.getExceptionHandlers();
		for (int i = 0; i < handlers.length; i++) {
			if (handlers[i].getEndPC() == oldHandle)
				handlers[i].setEndPC(newHandle);
		}
	}
	
	 private void findMethodStart() {
        InstructionList instructions = data.methodGen.getInstructionList();
        MethodData methodData = data.methodToModify;
        // Defaults to the first instruction; in a constructor it moves past the matched <init>
        // call when one is found.
        data.handleData.methodStart = instructions.getStart();
        
        if(MethodInvocation.isMethodConstructor(methodData.methodSignature)) {
            InstructionHandle superCall = findSuperCall(methodData.classData.superclassName, instructions, data.getConstantPool());
            if(superCall != null)
            	data.handleData.methodStart = superCall.getNext();
        }
	}

	private boolean shouldAddFinally() {
		return data.methodLists.methodFinallyList.getLength() > 0;
	}

	private boolean shouldAddCatch() {
		return data.methodLists.methodCatchList.getLength() > 0;
	}

	private boolean shouldInterceptReturns() {
		return data.methodLists.everyReturnList.getLength() > 0;
	}

	private boolean shouldInterceptEveryCatch() {
		return data.methodLists.everyCatchList.getLength() > 0;
	}

	/**
	 * Order matters: returns are intercepted first so their JSRs are known. The catch-all block is
	 * appended after them so its range covers that code. Start code is inserted last, before
	 * methodStart, so it lies outside the handler range.
	 */
	public void finishMethod() {
		MethodGen mg = data.methodGen;

		if (shouldInterceptReturns() || shouldAddFinally()) {
			interceptEveryReturn();
		}

		if (shouldInterceptEveryCatch()) {
			interceptEveryCatch();
		}

		if (shouldAddCatch() || shouldAddFinally()) {
			createExceptionBlock(shouldAddFinally());
		}

		// insert variable initialization and method start instructions
		InstructionList il = mg.getInstructionList();
		if (data.methodLists.variableInitList.getLength() > 0) {
			// Both inserts go before methodStart, so variable initialisation ends up ahead of the
			// method-start code.
			il.insert(data.handleData.methodStart, data.methodLists.variableInitList);
		}
		if (data.methodLists.methodStartList.getLength() > 0) {
			il.insert(data.handleData.methodStart, data.methodLists.methodStartList);
		}
		
		// Stack and locals are recomputed after every insertion. removeNOPs drops the NOPs left
		// where void returns were intercepted.
		mg.setMaxStack();
		mg.setMaxLocals();
		mg.removeNOPs();

		Attribute[] attrs = mg.getCodeAttributes();
		for (int i = 0; i < attrs.length; i++) {
			Attribute attr = attrs[i];
			Constant cpConst = data.getConstantPool().getConstant(
					attrs[i].getNameIndex());
			String attrname = ((ConstantUtf8) cpConst).getBytes();

			// Only the first attribute with this name is removed, because of the break.
			if (attrname.equals("LocalVariableTypeTable")) {
				mg.removeCodeAttribute(attr);
				break;
			}
		}

		Method resultMethod = mg.getMethod();

		// replace the method unless it exceeds the class file limits
		if ((resultMethod != null) && (resultMethod != originalMethod)) {
			Code code = resultMethod.getCode();
			int methodLength = code.getLength();
			int maxLocals = code.getMaxLocals();
			int maxStack = code.getMaxStack();
			// Example: code length 70000 exceeds 256*256=65536, so the original method is kept and
			// a report detail with the sizes is added.
			if (methodLength > (256 * 256) || maxLocals > ((256 * 256) -1) || maxStack > ((256 * 256) - 1)) {
				data.methodReport.addReportDetail(-1, "Method is too large. Original bytecode is used. size="
								+ methodLength + " maxLocals=" + maxLocals
								+ " maxStack=" + maxStack);
			} else {
				data.classGen
						.removeMethod(originalMethod);
				data.classGen.addMethod(resultMethod);
			}
		}
	}

     /**
	 * finds the constructor call that is not matched by a preceding 'new'
	 */
	protected InstructionHandle findSuperCall(String superclassName, InstructionList il,
			ConstantPoolGen cpGen) {
		// Scans in order. Each NEW accepted by the class test raises a counter, and each accepted
		// <init> invokespecial lowers it. The first <init> met while the counter is zero is
		// returned. Example: NEW X, <init> X, <init> S returns the second call. Null means none
		// was found.
		InstructionHandle[] handles = il.getInstructionHandles();
		ConstantPool cp = cpGen.getConstantPool();
		int i, index, newExceptionNum = 0;

		for (i = 0; i < handles.length; i++) {
			Instruction instr = handles[i].getInstruction();
			if (instr.getOpcode() == Constants.INVOKESPECIAL) { // invokespecial
				index = ((INVOKESPECIAL) instr).getIndex();
				Constant cs = cpGen.getConstant(index);
				String method = cp.constantToString(cs);
				int initIndex = method.indexOf("<init>");
				// constantToString yields "Class.<init>..."; initIndex - 1 drops the separator
				// before <init>.
				if (initIndex > 0) {
					String mClass = method.substring(0, initIndex - 1);
					if (mClass.equals(superclassName)
							|| mClass.equals(mClass)) {
						if (newExceptionNum > 0)
							newExceptionNum--;
						else
							return handles[i];
					}
				}
			} else if (instr.getOpcode() == Constants.NEW) { // new
				ObjectType loadClassType = ((NEW) instr)
						.getLoadClassType(cpGen);
				String mClass = loadClassType.getClassName();
				if (mClass.equals(superclassName)
						|| mClass.equals(mClass)) {
					newExceptionNum++;
				}
			}
		}

		return null;
	}

	/**
	 * instrument return opcodes to execute the everyReturn list
	 */
	protected void interceptEveryReturn() {
		InstructionList il = data.methodGen.getInstructionList();
		InstructionHandle[] handles = il.getInstructionHandles();
		// Iterates a snapshot of handles, so returns appended during the loop are not revisited.
		for (int i = 0; i < handles.length; i++) {
			InstructionHandle ih = handles[i];
			Instruction instr = ih.getInstruction();
			boolean isVoid = false;
			Type type = null;
			boolean isReturn = true;
			switch (instr.getOpcode()) {
			case Constants.IRETURN: // ireturn
				type = Type.INT;
				break;
			case Constants.LRETURN: // lreturn
				type = Type.LONG;
				break;
			case Constants.FRETURN: // freturn
				type = Type.FLOAT;
				break;
			case Constants.DRETURN: // dreturn
				type = Type.DOUBLE;
				break;
			case Constants.ARETURN: // areturn
				type = Type.OBJECT;
				break;
			case Constants.RETURN: // return
				isVoid = true;
				type = null;
				break;
			default:
				isReturn = false;
				break;
			}
			if (isReturn) {
				if (type != null || isVoid) {
					Instruction retIns = instr.copy();
					// The target ih is provisional; createFinallyBlock retargets every collected
					// JSR to the finally subroutine.
					BranchInstruction jsrWrapup = new JSR(ih);
					data.handleData.finallyJsrList.add(jsrWrapup);

					InstructionList intercepted = interceptedReturn(type, ih,
							jsrWrapup);
					intercepted.append(retIns);

					// Branches to the old return still reach ih, which now starts the
					// interception. Example: IRETURN becomes ISTORE n, everyReturn code, JSR,
					// ILOAD n, IRETURN.
					il.append(ih, intercepted);
				}
			}
		}
	}

	protected InstructionList interceptedReturn(Type ret,
			InstructionHandle retH, BranchInstruction jsrWrapup) {
		InstructionList il = new InstructionList();
		if (ret == null) {
			if (data.methodLists.everyReturnList.getLength() > 0)
				il.append(data.methodLists.everyReturnList.copy());
			// A void return has no value to save, so its handle becomes a NOP that removeNOPs
			// removes later.
			retH.setInstruction(new NOP());
			il.append(jsrWrapup);
		} else {
			if (data.methodLists.everyReturnList.getLength() > 0) {
				il.append(data.methodLists.everyReturnList.copy());
			}
			// The return value is kept in a variable across the everyReturn code and the JSR,
			// which may use the operand stack, then reloaded before the copied return.
			int storeIndex = data.variableData.createVariable(VariableData.RETURN_IDX);
			Instruction store = InstructionFactory.createStore(ret, storeIndex);
			Instruction load = InstructionFactory.createLoad(ret, storeIndex);
			retH.setInstruction(store);
			il.append(jsrWrapup);
			il.append(load);
		}
		return il;
	}

	/**
	 * instrument exception handlers to execute the everyCatch list
	 */
	protected void interceptEveryCatch() {
		InstructionList il = data.methodGen.getInstructionList();
		CodeExceptionGen[] handlers = data.methodGen.getExceptionHandlers();
		for (int i = 0; i < handlers.length; i++) {
			InstructionHandle handlePC = handlers[i].getHandlerPC();
			// Handlers whose start, end and handler PC are the same handle are skipped.
			if (handlePC == handlers[i].getStartPC()
					&& handlePC == handlers[i].getEndPC()) {
				continue;
			}

			InstructionList temp = new InstructionList();
			InstructionHandle handle = data.variableData.ASTORE(temp, VariableData.EXCEPT_IDX);
			temp.append(data.methodLists.everyCatchList.copy());
			data.variableData.ALOAD(temp, VariableData.EXCEPT_IDX);
			// insert places the store, everyCatch code and reload before the old handler
			// instruction. The handler is then pointed at the new store so the thrown exception is
			// saved first.
			il.insert(handlePC, temp);

			// Keeps ranges that began or ended at the old handler instruction covering the
			// inserted code.
			if (handlers[i].getEndPC() == handlePC) {
				handlers[i].setEndPC(handle);
			}
			if (handlers[i].getStartPC() == handlePC) {
				handlers[i].setStartPC(handle);
			}
			handlers[i].setHandlerPC(handle);
		}
	}

	protected void createExceptionBlock(boolean createFinally) {
		InstructionList il = data.methodGen.getInstructionList();
		// The catch-all code goes at the end of the method: store exception, methodCatch code,
		// optional JSR, reload, rethrow.
		data.handleData.catchStart = data.variableData
				.ASTORE(il, VariableData.EXCEPT_IDX);
		if (data.methodLists.methodCatchList.getLength() > 0) {
			il.append(data.methodLists.methodCatchList);
		}
		if (createFinally) {
			BranchInstruction jsrWrapup = new JSR(il.getEnd());
			il.append(jsrWrapup);
			data.handleData.finallyJsrList.add(jsrWrapup);
		}
		data.variableData.ALOAD(il, VariableData.EXCEPT_IDX);
		il.append(new ATHROW());
		// Protects methodStart through the last instruction before the handler; the null type
		// catches any throwable.
		data.methodGen.addExceptionHandler(data.handleData.methodStart,
				data.handleData.catchStart.getPrev(), data.handleData.catchStart, null);

		if (createFinally)
			createFinallyBlock();
	}

	// add 'finally' block handling
	protected void createFinallyBlock() {
		InstructionList il = data.methodGen.getInstructionList();
		// The return-address variable spans the whole list, captured before the subroutine is
		// appended.
		InstructionHandle start = il.getStart();
		InstructionHandle end = il.getEnd();
		int addressIndex = data.methodGen.addLocalVariable("ad", Type.INT,
				start, end).getIndex();

		// The subroutine saves the JSR return address, runs the methodFinally code, then RETs to
		// it.
		InstructionHandle finallyStart = il.append(new ASTORE(addressIndex));
		if (data.methodLists.methodFinallyList.getLength() > 0) {
			il.append(data.methodLists.methodFinallyList);
		}
		il.append(new RET(addressIndex));
		// Every JSR from returns and from the catch-all block now jumps to the subroutine.
		Iterator iter = data.handleData.finallyJsrList.iterator();
		while (iter.hasNext()) {
			BranchInstruction br = (BranchInstruction) iter.next();
			br.setTarget(finallyStart);
		}
	}

	/*
	 * Update internal data for instrumenting a method
	 */
	public MethodInstrumenter(InstrumentationData idata, MethodData methodData, Method m) {
		data = idata;
		originalMethod = m;

		// Clears state left by the previous method before this one's fields are set.
		data.reset();

		data.methodToModify = methodData;
		data.methodGen = new MethodGen(m, methodData.classData.className, data.getConstantPool());

		data.lineTable = m.getLineNumberTable();
		// Must run after methodGen is set, since it reads the generator's instruction list.
		findMethodStart();

		ClassInstrumenter.appendLog(data,"\n----- instrumenting method : " + methodData.methodSignature);
	}

	/**
	 * Reuses an existing MethodGen without reset or findMethodStart, so the method start and other
	 * state stay as they are in data.
	 */
	public MethodInstrumenter(InstrumentationData idata, MethodData methodData, MethodGen m) {
		data = idata;
		data.methodToModify = methodData;
		data.methodGen = m;
		ClassInstrumenter.appendLog(data,"\n----- instrumenting method : " + methodData.methodSignature);
	}

}
