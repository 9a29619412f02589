/*
 * Holds the working state for instrumenting one class with BCEL and also serves as the instruction
 * factory that builds the injected code. The public constructor wraps the original JavaClass in a
 * ClassGen, and every instruction created here refers to that ClassGen's constant pool, so
 * references added by createInvoke go into the class being rewritten. Instruction lists for each
 * injection site are gathered in MethodLists, branch targets in HandleData and locals in
 * VariableData. reset empties all three and drops the location, so one object can be reused for
 * the next point in the same class. loadLocation passes this object and a target list to the
 * location reference factory of the class loader.
 */
package com.melsaro.opal.capture.inst;

import com.melsaro.apache.bcel.Constants;
import com.melsaro.apache.bcel.classfile.JavaClass;
import com.melsaro.apache.bcel.classfile.LineNumberTable;
import com.melsaro.apache.bcel.generic.ClassGen;
import com.melsaro.apache.bcel.generic.INVOKEINTERFACE;
import com.melsaro.apache.bcel.generic.INVOKESPECIAL;
import com.melsaro.apache.bcel.generic.INVOKESTATIC;
import com.melsaro.apache.bcel.generic.INVOKEVIRTUAL;
import com.melsaro.apache.bcel.generic.Instruction;
import com.melsaro.apache.bcel.generic.InstructionFactory;
import com.melsaro.apache.bcel.generic.InstructionHandle;
import com.melsaro.apache.bcel.generic.InstructionList;
import com.melsaro.apache.bcel.generic.MethodGen;
import com.melsaro.apache.bcel.generic.Type;
import com.melsaro.opal.capture.util.ThLocalContext;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class InstrumentationData extends InstructionFactory {

    /************************************************************************
    * Internal types 
    *************************************************************************/

    protected class MethodLists {
        protected InstructionList variableInitList;
        protected InstructionList methodStartList;
        protected InstructionList methodCatchList;
        protected InstructionList methodFinallyList;
        protected InstructionList everyReturnList;
        protected InstructionList everyCatchList;

        protected boolean callerMethodEveryCatchDone;
        protected boolean callerMethodMethodCatchDone;

        MethodLists() {
            variableInitList = new InstructionList();
            methodStartList = new InstructionList();
            methodCatchList = new InstructionList();
            methodFinallyList = new InstructionList();
            everyReturnList = new InstructionList();
            everyCatchList = new InstructionList();
            
            callerMethodEveryCatchDone = false;
            callerMethodMethodCatchDone = false;
        }

        /**
         * dispose empties each list but keeps the list objects, so a single MethodLists is reused
         * for every point of the class rather than reallocated.
         */
        public void reset() {
            variableInitList.dispose();
            methodStartList.dispose();
            methodCatchList.dispose();
            methodFinallyList.dispose();
            everyReturnList.dispose();
            everyCatchList.dispose();
            
            callerMethodEveryCatchDone = false;
            callerMethodMethodCatchDone = false;
        }
    }

    /**
     * Holds the handles marking where the method body starts and where the catch code starts, and
     * an untyped list used for finally entries.
     */
    protected class HandleData {
        protected InstructionHandle methodStart;
        protected InstructionHandle catchStart;
        protected List finallyJsrList;
        
        HandleData() {
            finallyJsrList = new ArrayList();
        }
        
        /**
         * Clears the list in place and nulls both handles, so no handle from the previous method's
         * instruction list carries over to the next one.
         */
        public void reset() {
            finallyJsrList.clear();
            methodStart = null;
            catchStart = null;
        }
    }

    /************************************************************************
    * Class Data 
    *************************************************************************/

    /** Per thread Context */
    protected ThLocalContext threadContext;

    /** Detail Report for the current point scope */
    protected DetailReport.ReportDetail methodReport;

    protected ClassLoader classLoader;

    /** Information about the class loader */
    protected ClassLoaderInfo classLoaderInfo;

    /** Global data store for aggregated points at certain scopes */
    protected AggregateData aggregateData;

    /** Name of the outer most point */ 
    protected String mainPointName;

    /** Used to log all classes instrumented during one class process */
    protected StringWriter logData;
    protected PrintWriter logPrinter;

    /** The method to modify */ 
    protected MethodData methodToModify;

    /** Instrumentation Point that started this class instrumentation */
    protected IInstrumentationPoint controllingPoint;

    protected LocationData location;

    protected JavaClass originalJavaClass;

    /** BCEL support classes for InstrumentationLists */
    protected ClassGen classGen;
    protected MethodGen methodGen;
    protected InstructionHandle handle;
    protected MethodLists methodLists;
    
    protected VariableData variableData;

    protected HandleData handleData;
    protected LineNumberTable lineTable;
    
    /************************************************************************
    * Finish the process of instrumenting a given point - resets the data 
    *************************************************************************/

    public void reset() {
        methodLists.reset();
        variableData.reset();
        handleData.reset();
        this.location = null;
    }
    
    /************************************************************************
    * Common Routines - used by IP implementations to modify byte codes
    *************************************************************************/
    
    public Instruction createInvoke(String className, String methodName, String signature, short invokeType) {
        // Each case adds the reference to the constant pool of the class being rewritten and wraps
        // the returned index in the matching opcode. BCEL's add methods return the existing index
        // when the entry is already present. Any other invokeType throws IllegalArgumentException.
        Instruction instruction = null;
        switch(invokeType) {
            case Constants.INVOKEVIRTUAL: // invokevirtual
                // index is declared here and reused by the later cases, because all cases of the
                // switch share one scope.
                int index = getConstantPool().addMethodref( className, methodName, signature);
                instruction = new INVOKEVIRTUAL( index );
                break;
            case Constants.INVOKESPECIAL: // invokespecial
                index = getConstantPool().addMethodref( className, methodName, signature);
                instruction = new INVOKESPECIAL( index );
                break;
            case Constants.INVOKESTATIC: // invokestatic
                index = getConstantPool().addMethodref( className, methodName, signature);
                instruction = new INVOKESTATIC( index );
                break;
            case Constants.INVOKEINTERFACE: // invokeinterface
                index = getConstantPool().addInterfaceMethodref( className, methodName, signature);
                // invokeinterface needs the argument size in stack slots, and long and double take
                // two slots each. For example, signature (JLjava/lang/String;)V gives 2 + 1 = 3,
                // and the +1 below for the receiver makes 4.
                Type[] args = Type.getArgumentTypes(signature);
                int nargs = 0;
                for (int i = 0; i < args.length; i++) {
                    nargs += args[i].getSize();
                }
                instruction = new INVOKEINTERFACE( index, nargs + 1);
                break;
            default:
                throw new IllegalArgumentException("Unknown type: " + invokeType);
        }
        return instruction;
    }

    /**
     * The factory comes from the class loader info, so how a location is loaded depends on the
     * loader that defined the class.
     */
    public void loadLocation (InstructionList list) {
        LocationReferenceFactory factory = classLoaderInfo.getLocationReferenceFactory();
        factory.loadLocation(list, this);
    }

    /************************************************************************
    * Constructors - InstrumentationData is an InstructionFactory
    *************************************************************************/
    public InstrumentationData(ThLocalContext threadContext, 
                              JavaClass javaClass, ClassLoader classLoader,
                              ClassLoaderInfo classLoaderInfo) {
        // originalJavaClass can only be set after the this(...) call, which must come first. It
        // keeps the unmodified class next to the ClassGen that is being edited.
        this(threadContext, new ClassGen(javaClass), classLoader, classLoaderInfo );
        originalJavaClass = javaClass;
    }

    private InstrumentationData( ThLocalContext threadContext, 
                                 ClassGen classGen, ClassLoader classLoader,
                                ClassLoaderInfo classLoaderInfo) {
        // The ClassGen and its own constant pool are handed to InstructionFactory, so every
        // instruction this factory builds uses the pool of the class being rewritten.
        super(classGen, classGen.getConstantPool());

        this.threadContext = threadContext;
        this.classLoader = classLoader;
        this.classLoaderInfo = classLoaderInfo;
        this.classGen = classGen;

        logData = new StringWriter();

        methodLists = new MethodLists();
        // VariableData receives this object, so it shares the same ClassGen and constant pool.
        variableData = new VariableData(this);
        handleData = new HandleData();
    }
}
