/*
 * Records one class-file method: its name, its argument/return signature, its access flags and the
 * methods its bytecode invokes. These are used for browsing and for deciding whether the method is
 * synchronized. The constructor builds the record from a BCEL Method. write and read move it
 * through a DataOutput/DataInput stream in a fixed field order, nesting each called-method record.
 * freeBrowseInfo drops the called-method list, after which write records the list as absent.
 */
package com.melsaro.opal.capture.inst;

import com.melsaro.apache.bcel.Constants;
import com.melsaro.apache.bcel.classfile.Method;
import com.melsaro.apache.bcel.classfile.Utility;
import com.melsaro.apache.bcel.generic.ConstantPoolGen;
import com.melsaro.apache.bcel.generic.INVOKEDYNAMIC;
import com.melsaro.apache.bcel.generic.Instruction;
import com.melsaro.apache.bcel.generic.InstructionHandle;
import com.melsaro.apache.bcel.generic.InstructionList;
import com.melsaro.apache.bcel.generic.InvokeInstruction;
import com.melsaro.apache.bcel.generic.MethodGen;
import com.melsaro.apache.bcel.generic.Type;
import com.melsaro.opal.capture.api.ILoggerDefines;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MethodDetail implements ILoggerDefines, Serializable {

    /**
     * A fixed value, so Java serialization of this type does not depend on a computed default
     * identifier.
     */
    static final long serialVersionUID = -1739224670560559666L;

    // The name of the method with no class name preceding.

    public String methodName;
    // The signature of the method without the class name.

    public String signature;
    // The result of or'ing all of the access flag bits with
    // one another.

    public int accessFlags;

    // The methods invoked from this method's code.
    private List calledMethods;

    // This indicates that this method is synchronized in a
    // subclass implementation, not in this class, method
    // implementation.
    private boolean mayBeSynchronized;

    /**
     * Used before read, which fills every field from the stream.
     */
    MethodDetail() {
    }

    /**
     * Abstract and native methods have no code, so for them calledMethods stays null, which write
     * records as -1 rather than as an empty list.
     */
    public MethodDetail(Method aMethod,
                        String aClassName,
                        ConstantPoolGen aPoolGen) {
        this.methodName = aMethod.getName();

        Type[] argumentTypes = aMethod.getArgumentTypes();
        Type returnType = aMethod.getReturnType();
        // Built from the return and argument types only; the name is kept separately and joined to
        // it in getKey.
        this.signature =
                BCELUtil.getArgumentSignature(returnType, argumentTypes);

        this.accessFlags = aMethod.getAccessFlags();
        if ((aMethod.isAbstract()) ||
            (aMethod.isNative()))
            return;

        // set the method calls list.
        MethodGen methodGen =
            new MethodGen(aMethod, aClassName, aPoolGen);

        InstructionList instructionList = methodGen.getInstructionList();

        this.calledMethods = new ArrayList();

        // Every invoke instruction except invokedynamic becomes a CalledMethodDetail, in bytecode
        // order. Each is given the method's line number table so the call site can be tied to a
        // source line.
        for (Iterator i = instructionList.iterator(); i.hasNext(); ) {

            InstructionHandle instructionHandle =
                (InstructionHandle)i.next();
            Instruction instruction = instructionHandle.getInstruction();
            if ((instruction instanceof InvokeInstruction) && !(instruction instanceof INVOKEDYNAMIC)) {
                CalledMethodDetail detail =
                    new CalledMethodDetail(instructionHandle,
                                           aMethod.getLineNumberTable(),
                                           aPoolGen);
                if (this.calledMethods == null) {
                    this.calledMethods = new ArrayList();
                }
                this.calledMethods.add(detail);

            }
        }
    }

    /**
     * Joins name and signature with a space, so overloads sharing a name get distinct keys.
     */
    public String getKey() {
        return new StringBuffer().append(this.methodName).append(" ").
                    append(this.signature).toString();
    }

    public String getName() {
        return this.methodName;
    }

    public String getSignature() {
        return this.signature;
    }

    public void setMayBeSynchronized() {
        this.mayBeSynchronized = true;
    }

    /**
     * True if the method's own synchronized flag is set or setMayBeSynchronized has been called;
     * nothing clears the latter.
     */
    public boolean isSynchronized() {
        // 0x20 is the ACC_SYNCHRONIZED access flag
        if (((this.accessFlags & Constants.ACC_SYNCHRONIZED)
            > 0) || (this.mayBeSynchronized)) {
            return true;
        }
        return false;
    }

    public List getCalledMethods() {
        return this.calledMethods;
    }

    public String toString() {
        return BCELUtil.methodSignatureToString(this.signature,
                                                this.methodName,
                                                Utility.accessToString(this.accessFlags),
                                                false);
    }

    public void print() {
        System.out.print(new StringBuffer("  ").append(this).toString());
        if (this.mayBeSynchronized) {
            System.out.print(" <- Sub-Class Method Synchronized");
        }
        System.out.println("");

        if (this.calledMethods != null) {
            for (Iterator i = this.calledMethods.iterator(); i.hasNext(); ) {
                CalledMethodDetail calledMethod =
                    (CalledMethodDetail)i.next();
                calledMethod.print();
            }
        }
    }

    /**
     * Afterwards getCalledMethods returns null and write emits a count of -1.
     */
    public void freeBrowseInfo() {
        this.calledMethods = null;
    }

    /**
     * The stream order is UTF name, UTF signature, int flags, boolean, int count, then each call
     * record; read must consume them in exactly this order.
     */
    public void write(DataOutput out) throws IOException {
        out.writeUTF(this.methodName);
        out.writeUTF(this.signature);
        out.writeInt(this.accessFlags);
        out.writeBoolean(this.mayBeSynchronized);

        if (this.calledMethods != null) {
            out.writeInt(this.calledMethods.size());
            for (Iterator i = this.calledMethods.iterator(); i.hasNext(); ) {
                CalledMethodDetail calledMethod =
                    (CalledMethodDetail)i.next();
                calledMethod.write(out);
            }
        } else {
            // -1 marks a null list, so read can tell it apart from an empty one, which has count
            // 0.
            out.writeInt(-1);
        }
    }

    public void read(DataInput in) throws IOException {
        this.methodName = in.readUTF();
        this.signature = in.readUTF();
        this.accessFlags = in.readInt();
        this.mayBeSynchronized = in.readBoolean();
        int numCalledMethods = in.readInt();

        // A count of 0 gives an empty list; any negative count restores null.
        if (numCalledMethods >= 0) {
            this.calledMethods = new ArrayList(numCalledMethods);
            for (int i = 0; i < numCalledMethods; i++) {
                CalledMethodDetail calledMethod =
                    new CalledMethodDetail();
                calledMethod.read(in);
                this.calledMethods.add(calledMethod);
            }
        } else {
            this.calledMethods = null;
        }
    }


}
