/*
 * Injects bytecode that reports the SQL text of JDBC calls to static methods on
 * ObjectContextProxy, both inside the called methods and at their call sites. One instance targets
 * Statement execute methods whose first parameter is a String, and its constructor builds and
 * registers a second instance for Connection prepare methods. For execute methods, the receiver
 * and SQL go to updateSQLContext before the call's work runs. For prepare methods, the SQL is held
 * until the call returns, then passed with the returned object to updatePrepareContext. Static
 * methods and static call sites are skipped because there is no receiver to pass as the Object
 * argument.
 */
package com.melsaro.opal.capture.inst;

import com.melsaro.apache.bcel.generic.ALOAD;
import com.melsaro.apache.bcel.generic.DUP;
import com.melsaro.apache.bcel.generic.DUP2;
import com.melsaro.apache.bcel.generic.DUP2_X1;
import com.melsaro.apache.bcel.generic.DUP_X2;
import com.melsaro.apache.bcel.generic.INVOKESTATIC;
import com.melsaro.apache.bcel.generic.InstructionList;
import com.melsaro.apache.bcel.generic.InvokeInstruction;
import com.melsaro.apache.bcel.generic.POP;
import com.melsaro.apache.bcel.generic.SWAP;
import com.melsaro.apache.bcel.generic.Type;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.util.ProfileReader;

//Collector point for retrieving SQL statements.
//The point is created from instructions in
//multiple classes (Statement and Connection).
public class JdbcSQLPoint
        extends MethodInvocation implements ICalleePoint, ICallerPoint, IMethodInstrumentationPoint {

    /**
     * Owner of the static report methods; callProxy names the same class when it builds its
     * Methodref.
     */
    private static final String PROXY_CLASS_NAME = "com.melsaro.opal.capture.proxy.ObjectContextProxy";

    // Beginning point.
    private static final String SQL_METHOD_NAME = "updateSQLContext";

    /**
     * JVM descriptor taking a Location, the receiver object and the SQL String, and returning
     * void.
     */
    private static final String SQL_METHOD_SIGNATURE =
            "(Lcom/melsaro/opal/capture/proxy/Location;Ljava/lang/Object;Ljava/lang/String;)V";

    //Ending point
    private static final String PREPARE_METHOD_NAME = "updatePrepareContext";

    /**
     * Same descriptor shape, but the Object argument is the object returned by a prepare method.
     */
    private static final String PREPARE_METHOD_SIGNATURE =
            "(Lcom/melsaro/opal/capture/proxy/Location;Ljava/lang/Object;Ljava/lang/String;)V";

    /**
     * Checks run in this order: CallerMethod or CalleeMethod aggregate with this point,
     * CalleeSynchronizedMethod aggregates as other, any other class is unknown, and another
     * JdbcSQLPoint aggregates with this one.
     */
    public int conflictsWith(final IInstrumentationPoint point) {
        if (point instanceof CallerMethod ||
                point instanceof CalleeMethod) {
            return InstrumentationPointFactory.CONFLICT_AGGREGATE_SELF;
        }
        if (point instanceof CalleeSynchronizedMethod) {
            return InstrumentationPointFactory.CONFLICT_AGGREGATE_OTHER;
        }
        if (!point.getClass().equals(getClass())) {
            return InstrumentationPointFactory.CONFLICT_UNKNOWN;
        }
        return InstrumentationPointFactory.CONFLICT_AGGREGATE_SELF;
    }

    /**
     * At callee entry of an instance execute method, local 0 is the Statement and local 1 its
     * String SQL argument, so the pushed stack Location, this, sql matches the updateSQLContext
     * descriptor.
     */
    public boolean generateMethodStart(final InstrumentationData data, final InstructionList list) {
        if (isCaller() || data.methodGen.isStatic()) {
            return false;
        } else {
            // Aggregate code is emitted before the prepare check, so prepare methods still receive
            // it even though false is returned for them.
            generateAggregateBeforeMethodStart(data, list);

            // Relies on the signature text beginning with the method name, as the methodKey
            // patterns execute.* and prepare.* in the constructor do.
            final boolean connectionPrepare =
                    data.location.calleeMethodData.methodSignature.startsWith("prepare");

            // Prepare methods report only on exit, once the returned object exists;
            // generateMethodFinally does that.
            if (connectionPrepare) {
                return false;
            } else {
                data.loadLocation(list);
                list.append(new ALOAD(0));
                list.append(new ALOAD(1));
                callProxy(data, list, "updateSQLContext",
                        "(Lcom/melsaro/opal/capture/proxy/Location;Ljava/lang/Object;Ljava/lang/String;)V");
                return true;
            }
        }
    }

    public boolean generateMethodFinally(final InstrumentationData data,
                                         final InstructionList list) {
        if (isCaller() || data.methodGen.isStatic()) {
            return false;
        } else {
            // The size is taken first so the result covers both the prepare call and the aggregate
            // code.
            final int originalSize = list.size();
            final boolean connectionPrepare =
                    data.location.calleeMethodData.methodSignature.startsWith("prepare");

            if (connectionPrepare) {
                // The stack becomes Location, the value saved in the return slot, then the SQL
                // from local 1, in descriptor order.
                data.loadLocation(list);
                data.variableData.ALOAD(list, VariableData.RETURN_IDX);
                list.append(new ALOAD(1));
                callProxy(data, list, "updatePrepareContext",
                        "(Lcom/melsaro/opal/capture/proxy/Location;Ljava/lang/Object;Ljava/lang/String;)V");
            }

            generateAggregateBeforeMethodFinally(data, list);
            return originalSize != list.size();
        }
    }

    /**
     * Runs at the call site just before the invoke, where the receiver and arguments are already
     * on the operand stack; the injected code must leave that stack exactly as it found it.
     */
    public boolean generateBefore(final InstrumentationData data, final InstructionList list) {
        final InvokeInstruction invoke =
                (InvokeInstruction) data.handle.getInstruction();
        if (invoke instanceof INVOKESTATIC) {
            return false;
        }
        this.generateAggregateBefore(data, list);

        final boolean connectionPrepare =
                data.location.calleeMethodData.methodSignature.startsWith("prepare");

        // The SQL is on top of the stack, so DUP then store saves a copy in a local without
        // disturbing the arguments; generateAfter reads that local, so both must be emitted for
        // the same call.
        if (connectionPrepare) {
            // Keep the SQL string in local 6 for the call after the invoke.
            list.append(new DUP());
            data.variableData.ASTORE(list, VariableData.SQL_STATEMENT_IDX);
        } else {
            // Duplicate the statement object and the SQL string from the pre-invoke stack.
            final Type[] args = invoke.getArgumentTypes(data.getConstantPool());
            // Copies the receiver and SQL above the original arguments. One argument: stmt, sql
            // becomes stmt, sql, stmt, sql through DUP2. Two arguments stmt, sql, x: DUP_X2 gives
            // x, stmt, sql, x; POP gives x, stmt, sql; DUP2_X1 gives stmt, sql, x, stmt, sql. That
            // trace holds when x takes one stack slot.
            switch (args.length) {
                case 2:
                    //sql with one extra argument
                    list.append(new DUP_X2());
                    list.append(new POP());
                    list.append(new DUP2_X1());
                    break;
                case 1:
                    //sql only
                    list.append(new DUP2());
                    break;
                // Other argument counts log the callee signature as a warning.
                default:
                    LoggerManager.log("com.melsaro.opal.capture.inst", Logger.WARNING, new StringBuffer().append("Warning:  Unexpected method signature for : ").append(data.location.calleeMethodData.methodSignature).toString());
                    break;
            }

            // With stmt, sql copies on top, pushing the Location and then DUP_X2 and POP yields
            // loc, stmt, sql, which the static call consumes, restoring the stack the invoke
            // expects.
            data.loadLocation(list);
            list.append(new DUP_X2());
            list.append(new POP());

            callProxy(data, list, "updateSQLContext",
                    "(Lcom/melsaro/opal/capture/proxy/Location;Ljava/lang/Object;Ljava/lang/String;)V");
        }

        return true;
    }

    /**
     * Runs right after the invoke, when the object returned by prepare is on top of the stack.
     */
    public boolean generateAfter(final InstrumentationData data, final InstructionList list) {
        final InvokeInstruction invoke =
                (InvokeInstruction) data.handle.getInstruction();
        if (invoke instanceof INVOKESTATIC) {
            return false;
        }
        final int originalSize = list.size();

        final boolean connectionPrepare =
                data.location.calleeMethodData.methodSignature.startsWith("prepare");

        if (connectionPrepare) {
            // The stack ret becomes ret, ret; Location and SWAP give ret, loc, ret; loading the
            // saved SQL gives ret, loc, ret, sql. The call consumes three values, leaving the
            // original ret for the caller's code.
            list.append(new DUP());
            data.loadLocation(list);
            list.append(new SWAP());

            data.variableData.ALOAD(list, VariableData.SQL_STATEMENT_IDX);

            callProxy(data, list, "updatePrepareContext",
                    "(Lcom/melsaro/opal/capture/proxy/Location;Ljava/lang/Object;Ljava/lang/String;)V");
        }

        this.generateAggregateAfter(data, list);
        return originalSize != list.size();
    }

    /**
     * The arguments must already be on the stack in descriptor order; this only adds a Methodref
     * to the class's constant pool and appends an INVOKESTATIC that uses its index.
     */
    private void callProxy(final InstrumentationData data,
                           final InstructionList list,
                           final String methodName,
                           final String methodSignature) {
        final int proxyIndex =
                data.getConstantPool().addMethodref("com.melsaro.opal.capture.proxy.ObjectContextProxy",
                        methodName,
                        methodSignature);
        list.append(new INVOKESTATIC(proxyIndex));
    }

    /**
     * No SQL is reported on the exception path, only the aggregate handler code; the result tells
     * whether any was appended.
     */
    public boolean generateMethodCatch(final InstrumentationData data,
                                       final InstructionList list) {
        final int origSize = list.size();
        this.generateAggregateBeforeMethodCatch(data, list);
        return list.size() != origSize;
    }

    /**
     * Only aggregate code runs at each return; the result tells whether anything was appended.
     */
    public boolean generateEveryReturn(final InstrumentationData data,
                                       final InstructionList list) {
        final int origSize = list.size();
        this.generateAggregateEveryReturn(data, list);
        return origSize != list.size();
    }

    // Public constructor; also registers the Connection point.
    public JdbcSQLPoint(final String instanceName,
                        final ProfileReader reader,
                        final ScopeData scopeData,
                        final Detail detail) {

        super(instanceName, reader, scopeData, detail);

        super.className = new Expression("java.sql.Statement");
        // The pattern matches execute methods whose first parameter is a String, which is why
        // local 1, or the slot after the receiver at a call site, holds the SQL.
        super.methodKey = new Expression("!execute.* \\(Ljava/lang/String;.*");
        super.heirarchyRecursionMode = 2;

        // Also check out the Connection "prepare" methods
        final JdbcSQLPoint point = new JdbcSQLPoint(instanceName, reader, scopeData, detail, true);

        // The companion is built with the five-argument constructor, which creates no further
        // point; calling this constructor instead would recurse without end. It targets Connection
        // prepare methods with a String first parameter and is registered with the shared
        // InstrumentationControl.
        point.className = new Expression("java.sql.Connection");
        point.methodKey = new Expression("!prepare.* \\(Ljava/lang/String;.*");
        point.heirarchyRecursionMode = 2;

        AbstractInstrumentationPoint.getInstrumentationControl().addPoint(point);
    }

    // Constructor that doesn't add any other point.
    public JdbcSQLPoint(final String instanceName,
                        final ProfileReader reader,
                        final ScopeData scopeData,
                        final Detail detail,
                        final boolean ignored) {
        // Only passes through to the superclass; the caller must set the class and method
        // patterns, as the public constructor does for the Connection point.
        super(instanceName, reader, scopeData, detail);
    }

}
