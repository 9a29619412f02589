/*
 * Records one method call site found in bytecode: the called method's owner, name and argument
 * signature, the call's bytecode offset and, when a line table exists, its source line. Instances
 * can be written to and read back from a data stream field by field.
 */
package com.melsaro.opal.capture.inst;

import com.melsaro.apache.bcel.classfile.LineNumberTable;
import com.melsaro.apache.bcel.generic.ConstantPoolGen;
import com.melsaro.apache.bcel.generic.InstructionHandle;
import com.melsaro.apache.bcel.generic.InvokeInstruction;
import com.melsaro.apache.bcel.generic.Type;
import com.melsaro.opal.capture.api.ILoggerDefines;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

public class CalledMethodDetail implements ILoggerDefines, Serializable {
    static final long serialVersionUID = 2081550804267253438L;

    private String methodName;
    private String signature;
    private String owner;
    private int position;
    private int lineNumber = -1;

    public String getKey() {
        // Prefixing the bytecode offset gives two calls to the same method within one caller
        // distinct keys; offsets 4 and 17 give "4:name sig" and "17:name sig", while getMethodKey
        // omits it so both share one key.
        return position + ":" + methodName + " " + signature;
    }

    public String getMethodKey() {
        return methodName + " " + signature;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getSignature() {
        return signature;
    }

    public String getOwner() {
        return owner;
    }

    public int getPosition() {
        return position;
    }
    
    public int getLineNumber() {
    	return lineNumber;
    }

    public String toString() {
        return BCELUtil.methodSignatureToString(signature,
                owner + "." + methodName, "", false);
    }

    public void print() {
        System.out.println("    " + owner + "." + methodName);
    }

    /**
     * Field order (owner, name, signature, position, line) must match read exactly; writeUTF
     * rejects null, so all three strings must be set.
     */
    public void write(DataOutput stream) throws IOException {
        stream.writeUTF(owner);
        stream.writeUTF(methodName);
        stream.writeUTF(signature);
        stream.writeInt(position);
        stream.writeInt(lineNumber);
    }

    public void read(DataInput stream) throws IOException {
        owner = stream.readUTF();
        methodName = stream.readUTF();
        signature = stream.readUTF();
        position = stream.readInt();
        lineNumber = stream.readInt();
    }

    /**
     * Used together with read to rebuild an instance from a stream.
     */
    CalledMethodDetail() {}

    public CalledMethodDetail(InstructionHandle instructionHandle, LineNumberTable aLineTable, ConstantPoolGen aPoolGen) {
        // The handle must hold an invoke instruction or this cast fails; lineNumber stays -1 when
        // no line table is given.
        InvokeInstruction instruction = (InvokeInstruction) instructionHandle.getInstruction();
        owner = instruction.getClassName(aPoolGen);
        methodName = instruction.getMethodName(aPoolGen);
        Type[] argumentTypes = instruction.getArgumentTypes(aPoolGen);
        Type returnType = instruction.getReturnType(aPoolGen);
        signature = BCELUtil.getArgumentSignature(returnType, argumentTypes);

        position = instructionHandle.getPosition();
        if(aLineTable != null)
            lineNumber = aLineTable.getSourceLine(position);
    }
}
