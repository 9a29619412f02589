package com.melsaro.opal.capture.inst;

import com.melsaro.apache.bcel.generic.ConstantPoolGen;
import com.melsaro.apache.bcel.generic.DUP;
import com.melsaro.apache.bcel.generic.InstructionHandle;
import com.melsaro.apache.bcel.generic.InstructionList;
import com.melsaro.apache.bcel.generic.POP;
import com.melsaro.apache.bcel.generic.Type;
import com.melsaro.diagnostics.common.util.ProfileReader;

/**
 * Caller point for object allocation. The main instance handles constructor
 * calls; it registers further instances for Class.newInstance,
 * Constructor.newInstance and Object.clone, which use the regular caller
 * handling.
 */
public class CallerAllocation extends CallerMethod implements IKeywordInstrumentationPoint {

    // Allocation kind, merged into the callee method data flags
    protected int methodFlag = -1;

    public CallerAllocation(String methodSignature, ProfileReader profiles,
                            ScopeData scope, Detail detail) {
        super(methodSignature, profiles, scope, detail);
        this.methodKey = new Expression("!<init> .*");
        this.ignoreMethodsList.remove("!<init> .*");
        this.methodFlag = 256;

        CallerAllocation newInstanceAllocation = new CallerAllocation(methodSignature, profiles,
                                          scope, detail, 512);
        newInstanceAllocation.className = new Expression("!java\\.lang\\.Class");
        newInstanceAllocation.methodKey = new Expression("newInstance ()Ljava/lang/Object;");
        AbstractInstrumentationPoint.getInstrumentationControl().addPoint(newInstanceAllocation);

        CallerAllocation constructorAllocation = new CallerAllocation(methodSignature, profiles,
                                          scope, detail, 512);
        constructorAllocation.className = new Expression("!java\\.lang\\.reflect\\.Constructor");
        constructorAllocation.methodKey = new Expression("!newInstance (.*)Ljava/lang/Object;");
        AbstractInstrumentationPoint.getInstrumentationControl().addPoint(constructorAllocation);

        CallerAllocation cloneAllocation = new CallerAllocation(methodSignature, profiles,
                                          scope, detail, 512);
        cloneAllocation.className = new Expression("!java\\.lang\\.Object");
        cloneAllocation.methodKey = new Expression("clone ()Ljava/lang/Object;");
        AbstractInstrumentationPoint.getInstrumentationControl().addPoint(cloneAllocation);
    }


    public CallerAllocation(String methodSignature, ProfileReader profiles,
                            ScopeData scope, Detail detail, int methodFlag) {
        super(methodSignature, profiles, scope, detail);
        this.methodFlag = methodFlag;
    }

    public boolean equals(Object ob) {
        return super.equals(ob);
    }

    public int conflictsWith(IInstrumentationPoint point) {
        if (point.getClass().equals(this.getClass())) {
            return InstrumentationPointFactory.CONFLICT_AGGREGATE_SELF;
        }
        else if (point instanceof CallerLWMD) {
            return InstrumentationPointFactory.CONFLICT_AGGREGATE_OTHER;
        }
        else if (point instanceof CallerMethod) {
            return InstrumentationPointFactory.CONFLICT_USE_SELF;
        }
        else  {
            return InstrumentationPointFactory.CONFLICT_UNKNOWN;
        }
    }

    public String getKeyword() {
        return ALLOCATION_KEYWORD;
    }

    public int getKeywords() {
        return LocationData.KEY_ALLOCATION;
    }

    /**
     * @return false as this point is not selected by keyword
     */
    public boolean shouldUseKeyword() {
        return false;
    }


    protected BeforeData grabArgsAndInstance(InstrumentationData data,
                                             Type [] args, InstructionList  list, boolean hasValidInstance,
                                             boolean destroyArgs) {
        data.location.calleeMethodData.flags |= methodFlag;

        // Reflective allocations and clone use the regular caller handling
        if (methodFlag == 512) {
            return super.grabArgsAndInstance(data, args, list, hasValidInstance, destroyArgs);
        }

        // Capture the arguments by signature
        BeforeData beforeData;
        beforeData = new BeforeData();
        if (args.length > 0) {
            this.grabArgsBySignature(data, args, list, beforeData);
        }

        // Duplicate the top of the stack for the proxy call
        list.append (new DUP());
        ConstantPoolGen cpool;
        cpool = data.getConstantPool();
        beforeData.methodIndex = cpool.addMethodref("com.melsaro.opal.capture.proxy.MethodCaptureProxy",
            "beforeInvocation", "(Lcom/melsaro/opal/capture/proxy/Location;)Ljava/lang/Object;");
        return beforeData;
    }

    /**
     * @param data instrumentation data
     * @param list generated instructions will be added here
     * @return the constant pool index of MethodCaptureProxy.afterInvocation
     */
    protected int grabReturn(InstrumentationData data, InstructionList list) {

        // Reflective allocations and clone use the regular caller handling
        if (methodFlag == 512) {
            return super.grabReturn(data, list);
        }

        list.append (new DUP());

        // Reference MethodCaptureProxy.afterInvocation
        ConstantPoolGen cpool;
        cpool = data.getConstantPool();
        return cpool.addMethodref("com.melsaro.opal.capture.proxy.MethodCaptureProxy",
            "afterInvocation", "(Ljava/lang/Object;Ljava/lang/Object;)V");
    }

    protected InstructionHandle generateIfTarget(InstrumentationData data, InstructionList list, boolean exception) {
        // Emit a POP only on the normal path of plain constructor calls
        if (exception || methodFlag == 512) {
            return super.generateIfTarget(data, list, exception);
        } else {
            return list.append(new POP());
        }
    }

}
