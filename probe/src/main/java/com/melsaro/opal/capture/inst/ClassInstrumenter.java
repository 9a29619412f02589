/*
 * Rewrites class bytecode as classes are defined or preloaded. Raw bytes are parsed with BCEL and
 * skipped when an exclusion rule matches or when a probe thread loads a com.melsaro class.
 * Superclasses and interfaces can be loaded first so their hierarchy is known. The control is then
 * asked for instrumentation points per method, and conflicts are reduced to at most one point per
 * instruction site and one per method entry, which MethodInstrumenter applies. ClassLoader
 * subclasses get loader hooks instead, per-loader state lives in a weak map guarded by its own
 * monitor, and static settings from initialize drive the class and error dumps.
 */
package com.melsaro.opal.capture.inst;

import com.melsaro.apache.bcel.classfile.ClassFormatException;
import com.melsaro.apache.bcel.classfile.ClassParser;
import com.melsaro.apache.bcel.classfile.JavaClass;
import com.melsaro.apache.bcel.classfile.Method;
import com.melsaro.apache.bcel.generic.INVOKEDYNAMIC;
import com.melsaro.apache.bcel.generic.Instruction;
import com.melsaro.apache.bcel.generic.InstructionHandle;
import com.melsaro.apache.bcel.generic.InstructionList;
import com.melsaro.apache.bcel.generic.InvokeInstruction;
import com.melsaro.apache.bcel.generic.MONITORENTER;
import com.melsaro.apache.bcel.generic.MONITOREXIT;
import com.melsaro.diagnostics.common.loader.AbstractModuleObject;
import com.melsaro.diagnostics.common.loader.IModule;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.modules.monitoring.LongCounterMetric;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.collections.MRUHashSet;
import com.melsaro.opal.capture.Debug;
import com.melsaro.opal.capture.MainModule;
import com.melsaro.opal.capture.api.ILocationMap;
import com.melsaro.opal.capture.api.ILoggerDefines;
import com.melsaro.opal.capture.monitoring.Metrics;
import com.melsaro.opal.capture.proxy.IInstrumenter;
import com.melsaro.opal.capture.proxy.IReInstrumentControl;
import com.melsaro.opal.capture.util.PfmtByteArrayInputStream;
import com.melsaro.opal.capture.util.ProbeThread;
import com.melsaro.opal.capture.util.ProbeThreadContext;
import com.melsaro.opal.capture.util.Regex;
import com.melsaro.opal.capture.util.ThLocalContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Serves as the instrumenter, as the registry of created LocationData for ILocationMap listeners,
 * and as the lookup from a ClassLoader to its ClassLoaderInfo. The per-loader infos are where
 * every location ends up.
 */
public class ClassInstrumenter
    extends AbstractModuleObject
    implements IInstrumenter, ILoggerDefines, ILocationMap, IClassLoaderMap{
    // --------------------------------------------
    // Constants, Static Members, and Static Methods
    // --------------------------------------------
    private static final String CLASS_DUMPING_PROPERTY = "dump.classes";
    /**
     * Keys read from the module properties in _readClassDumpProperties. INSTRUMENT_FIND_CLASS and
     * DEFINE_PRE_PROCESS default to true there; the others default to false or empty.
     */
    private static final String DUMP_FLAT_PROPERTY = "class.dump.flat";
    private static final String DUMP_DIRECTORY_PROPERTY = "class.dump.directory";
    private static final String CLASSES_TO_DUMP_PROPERTY = "classes.to.dump";
    private static final String DUMP_CLASS_SUFFIX_PROPERTY = "class.dump.suffix";
    private static final String LOG_DETAIL = "should.log.inst.detail";
    private static final String LOG_DETAIL_CLASSES = "classes.to.log.detail";
    private static final String LOG_DETAIL_STDOUT = "should.log.detail.to.stdout";
    private static final String INSTRUMENT_FIND_CLASS = "instrument.find.class";
    private static final String DEFINE_PRE_PROCESS = "define.pre.process";

    /**
     * Static settings, so every instance shares them and the last call to initialize decides their
     * values. They are read without locking while classes are being instrumented.
     */
    private static boolean dumpAnyClasses = false;
    private static boolean dumpFlat = false;
    private static boolean instrumentFindClass = false;
    private static boolean definePreProcess = true;
    /**
     * These stay null unless class dumping is enabled. The four-argument _dumpClass returns early
     * in that case, so the null directories are never written to.
     */
    protected static File originalDumpDirectory = null;
    protected static File instrumentedDumpDirectory = null;
    /**
     * A null list means no name filter, so every class passes. The suffix is inserted between the
     * class path and the ".class" or log suffix.
     */
    private static ExpressionList classesToDump = null;
    private static String dumpClassSuffix = "";

    /**
     * Detail logging collects per-class text in the InstrumentationData log writer and writes it
     * to the error directory as a "_DUMP.log" file. With no class list, every class qualifies.
     */
    private static boolean logInstrumentationDetail = false;
    private static boolean logDetailStdout = false;
    private static ExpressionList logDetailClasses = null;

    private static final String ERR_DIRECTORY_PROPERTY = "error.directory";

    /**
     * Examined counts each class parsed in _instrumentFromStream. The counter is only updated when
     * Metrics.MONITORING is on.
     */
    protected static final LongCounterMetric metricClassesExamined = new LongCounterMetric("# of", "classes examined",
                                                                                         "total # of classes examined");
    /**
     * Counts the names preProcess still had not seen after Class.forName. Each one falls through
     * to the resource-URL path.
     */
    protected static final LongCounterMetric metricClassesByteExamined = new LongCounterMetric("# of",
                                                                                               "classes examined the hard way",
                                                                                               "total # of classes examined the hard way");
    /**
     * Set to the current size of classesWeveSeen after each addition, so it tracks the bounded set
     * rather than a running total.
     */
    protected static final LongCounterMetric metricClassesWeveSeen = new LongCounterMetric("# of", "classes we've seen",
                                                                                           "total # of classes we've seen");

    /**
     * Always set and emptied at initialize, whether or not dumping is on. Error dumps ("_ERR.log"
     * plus class bytes) and detail logs go here.
     */
    private static File errorDumpDirectory = null;

    /**
     * Bit values used both as masks on a method's access flags and on methodAccessFilter.
     * shouldInstrumentMethodFlags pairs each flag value with a different filter bit, so read that
     * method before changing either side.
     */
    private final static int PUBLIC = 1;
    private final static int PROTECTED = 2;
    private final static int PACKAGE = 4;
    private final static int PRIVATE = 8;
    private final static int STATIC = 16;

    static boolean CAN_INSTRUMENT_NULL_CLASS_LOADER = false;

    /**
     * Predicate passed to resolveConflictsIn, so one conflict routine serves caller points (tested
     * against the instruction) and callee points (tested against the method).
     */
    private static interface IShouldInstrument {
        boolean shouldInstrument(IInstrumentationPoint point);
    }

    // ------
    // Fields
    // ------
    private final ArrayList locationListeners = new ArrayList();
    /**
     * If this is null, _instrumentFromStream still records and preloads the class but returns null
     * afterwards, so no bytes are changed.
     */
    private final InstrumentationControl control;
    /**
     * Replaced with null in postInitialize when the main module has the class map off. Hierarchy
     * is then read from the parsed class alone, and the transitive supers list stays null.
     */
    private ClassMap classMap;
    private final MainModule mainModule;
    /**
     * May be null. Per-class and per-method report sections are only opened when it is present.
     */
    private final DetailReport detailReport;
    /**
     * Keyed weakly by ClassLoader, so an entry goes away once its loader is collected. WeakHashMap
     * accepts the null key, so the bootstrap loader gets an entry too. Every access synchronizes
     * on the map.
     */
    private WeakHashMap classLoaders = new WeakHashMap();
    private final ClassExclusion classExclusion;
    /**
     * Bitmask from "method.access.filter". Zero disables access filtering because every branch of
     * shouldInstrumentMethodFlags then returns true, and findCallerPoint skips the check entirely.
     */
    private int methodAccessFilter = 0;
    /**
     * Names of classes already parsed by _instrumentFromStream, bounded by MRUHashSet and guarded
     * by its own monitor. preProcess uses it to avoid loading or re-reading a class twice. An
     * evicted name can be processed again.
     */
    private MRUHashSet classesWeveSeen;
    private IReInstrumentControl reinstrumenter;

    {
        // The default capacity matches the "classes.weve.seen.max.size" default. initialize
        // resizes it afterwards.
        classesWeveSeen = new MRUHashSet(5120);
    }

    // Modulestub implementation
    public void initialize(IModule module) {
        // The cast requires the module to be an InstrumentationModule. The filter, the dump
        // settings and the seen-set size are all applied before super.initialize runs.
        InstrumentationModule instModule = (InstrumentationModule)module;
        PropertiesUtil props = module.getModuleProperties();
        methodAccessFilter = props.getProperty("method.access.filter", 0);
        _readClassDumpProperties(instModule, props);
        int maxSize = props.getProperty("classes.weve.seen.max.size", 5120);
        classesWeveSeen.setMaxSize(maxSize);
        super.initialize(module);
    }

    public void postInitialize(IModule module) {
        // classMap is only dropped after the parent's post-initialisation, once the main module
        // can report whether the class map is on.
        super.postInitialize(module);
        if (!mainModule.isClassMapOn()) {
            classMap = null;
        }
    }

    public ClassMap getClassMap() {
        return classMap;
    }

    /**
     * Plain delegation to GeneratedClassHelper with the same arguments.
     */
    public byte[] findGeneratedClass(String className, ClassLoader classLoader) {
        return GeneratedClassHelper.findGeneratedClass(className, classLoader);
    }

    public void preProcess(final ClassLoader classLoader, byte[] bytes, int offset, int length) {
        // Only the superclass and interface names are read from the raw bytes, starting at offset,
        // without a full BCEL parse. The length argument is not consulted.
        final PfmtByteArrayInputStream dataStream = new PfmtByteArrayInputStream(bytes);
        dataStream.reset(offset);
        final List superClasses = ClassFileUtils.getSuperClassNames(dataStream);
        // The loading done by preProcess runs inside doPrivileged, so class loading and resource
        // reads are checked against this code's protection domain rather than the application
        // frames that triggered the definition.
        AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    ThLocalContext context = ProbeThreadContext.getContext();
                    preProcess(classLoader, superClasses, context);
                    return null;
                }
            });
    }

    public byte[] instrument(final String className, final ClassLoader classLoader, 
                             final byte[] classData, final int offset, final int length, final boolean shouldPreprocess) {

        // Full instrumentation with onlyUpdateHierarchy false. A null return means the class is
        // skipped or unchanged.
        return (byte[])AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    return _instrumentFromBytes(className, classLoader, classData, offset, length, false, shouldPreprocess);
                }
            });
    }

    //---------------------
    // Private
    //---------------------

    private byte[] _instrumentFromBytes(String className, ClassLoader classLoader, byte[] classData,
                                        int offset, int length, boolean onlyUpdateHierarchy, boolean shouldPreprocess) {
        // The loader's info is created or fetched before the exclusion check, so even excluded
        // classes register their loader.
        ClassLoaderInfo classLoaderInfo = getClassLoaderInfo(classLoader);
        PfmtByteArrayInputStream dataStream = new PfmtByteArrayInputStream(classData);
        // The stream is positioned at the class start. getClassName consumes part of it, which is
        // why it is reset to offset again before the full parse.
        dataStream.reset(offset);
        // We capture the thread local context early in the instrumentation process.
        ThLocalContext context = ProbeThreadContext.getContext();
        // Exclusion, dumping and the probe-thread test use the name read from the bytes. The
        // className parameter is only used in error reports.
        String actualClassName = ClassFileUtils.getClassName(dataStream);
        if ((classExclusion != null) &&
            classExclusion.excludeClass(actualClassName, context.regex)) {
            return null;
        }
        // Classes whose names start with com.melsaro and are loaded by a ProbeThread are returned
        // untouched, so probe threads loading probe classes get the original bytes.
        if (context.getThread() instanceof ProbeThread) {
            if (actualClassName.startsWith("com.melsaro")) {
                if (Debug.enabled(Debug.LOG_CLASS_LOADING)) {
                    Debug.println(new StringBuffer(" _instrument: ignoring class loaded from a probe Thread: ").append(actualClassName).toString());
                }
                return null;
            }
        }
        dataStream.reset(offset);
        try {
            // The original bytes are dumped before instrumentation and the new bytes after, each
            // only when dumping is on and the class passes the classesToDump filter.
            _dumpClass(actualClassName, classData, originalDumpDirectory, context.regex);
            // classData is reassigned to the result. Null means nothing changed, and no
            // instrumented dump is written.
            classData = _instrumentFromStream(classLoader, dataStream, classLoaderInfo, onlyUpdateHierarchy, shouldPreprocess, context);
            if (classData != null) {
                _dumpClass(actualClassName, classData, instrumentedDumpDirectory, context.regex);
            }
        } catch (ClassFormatException cfe) {
            // A malformed class is reported at WARNING with its bytes written to the error
            // directory, and the loader gets null.
            handleError(cfe, className, classData, Logger.WARNING, context.regex);
            return null;
        } catch (ClassLoaderNotInstrumentedException e) {
            // For these two exceptions the method falls through to the final return. Because the
            // reassignment above never completed, that returns the caller's original array rather
            // than null.
            InfrequentLogger
                .getInfrequentLogger(LoggerManager.getLogger("com.melsaro.opal.capture.inst"), 
                                     e.getMessage(), null, Long.MAX_VALUE).warning(e.getMessage());
        } catch (CantLoadGeneratedClassException e) {
            // The cause, when present, is logged in place of the wrapper so the stack trace points
            // at the real failure.
            Throwable t = e;
            if (e.getCause() != null) {
                t = e.getCause();
            }
            LoggerManager.severe("com.melsaro.opal.capture.inst", e.getMessage(), t);
        } catch (Throwable t) {
            // Any other Throwable, including Errors, is logged at SEVERE with the bytes dumped,
            // and null is returned.
            handleError(t, className, classData, Logger.SEVERE, context.regex);
            return null;
        }
        return classData;

    }

    private byte[] _instrumentFromStream(ClassLoader classLoader, InputStream classInput, 
                                         ClassLoaderInfo classLoaderInfo, 
                                         boolean onlyUpdateHierarchy, 
                                         boolean shouldPreprocess, ThLocalContext context) 
        throws ClassFormatException,IOException,CantLoadGeneratedClassException {

        JavaClass javaClass = null;
        ClassDetail classDetail = null;
        String className = null;

        // ClassParser reads the whole class from the stream. The empty file name is only used by
        // BCEL for messages.
        ClassParser parser = new ClassParser(classInput, "");
        javaClass = parser.parse();
        className = javaClass.getClassName();

        // Supers are loaded when preprocessing was requested or define-time preprocessing is off,
        // unless exclusion forbids preloading this class. Example: with shouldPreprocess false and
        // definePreProcess true the value is false, and no super is loaded from here.
        boolean shouldLoadSupers = ((shouldPreprocess || (! definePreProcess)) && 
                                    (! classExclusion.shouldPreventClassPreloading(className, context.regex)));

        if (classMap != null) {
            // With shouldLoadSupers true, the class map may load missing supers itself to build
            // the detail.
            classDetail = classMap.getClassDetail(javaClass, classLoader, shouldLoadSupers);
        }

        // The name is recorded before any super is preloaded below. Recursive preProcess calls
        // therefore see it as already handled and do not revisit it.
        synchronized (classesWeveSeen) {
            classesWeveSeen.add(className);
            if (Metrics.MONITORING) {
                metricClassesExamined.increment(1);
                metricClassesWeveSeen.set(classesWeveSeen.size());
            }
        }

        if (Debug.enabled(Debug.LOG_CLASS_LOADING)) {
            Debug.println(new StringBuffer(" _instrument: ").append(className)
                          .append(" [super: ").append(javaClass.getSuperclassName()).append("]").toString());
        }

        List superAndInterfaceList = null;
        List allSuperAndInterfaceList = null;

        // With a class map, both the direct supers and the full transitive set come from the
        // ClassDetail. Without one, only the direct names from the bytecode are known, and
        // allSuperAndInterfaceList stays null.
        if (classDetail != null) {
            superAndInterfaceList = classDetail.getSupersAndInterfaces(classLoader, shouldLoadSupers);
            allSuperAndInterfaceList = classDetail.getAllSupersAndInterfaces(classLoader, shouldLoadSupers);

        } else {
            superAndInterfaceList = getSuperAndInterfaces(javaClass);
            // Without a class map, the direct supers are pushed through preProcess so their own
            // hierarchy is processed before this class's points are computed.
            if (shouldLoadSupers) {
                preProcess(classLoader, superAndInterfaceList, context);
            }
        }

        // the null check must come after class loading above
        if (control == null) {
            return null;
        }

        Map points = null;
        JavaClass instrumentedClass = javaClass;
        // Subclasses of java.lang.ClassLoader, judged through the hierarchy visible to
        // classLoader, get loader hooks instead of method points. Their method signatures are
        // never collected.
        if (BCELUtil.instanceOf(javaClass, "java.lang.ClassLoader", classLoader)) {
            instrumentedClass = instrumentClassLoader(instrumentedClass, classLoader, classLoaderInfo, context);
        } else {
            List methodSignatures = new ArrayList();
            // Only methods that pass the name, finalize and access-flag filters enter
            // methodSignatures. Their synchronized keyword is recorded on the way.
            getMethodData(instrumentedClass, methodSignatures);
            points = control.getInstrumentationPoints(className,
                                                      methodSignatures,
                                                      superAndInterfaceList,
                                                      classMap,
                                                      shouldLoadSupers,
                                                      context.regex);
            // The hard-way path in preProcess stops here. The point query above has already run
            // for the class, but nothing is rewritten.
            if (onlyUpdateHierarchy) {
                return null;
            }
            // Interfaces are never rewritten, even when points match them.
            if (! instrumentedClass.isClass()) {
                return null;
            }
            // The points map is keyed by MethodSignature.key. An empty map leaves
            // instrumentedClass identical to javaClass, so null is returned below.
            if (points.size() > 0) {
                InstrumentationData data = new InstrumentationData(context, instrumentedClass, classLoader, classLoaderInfo);
                instrumentedClass = 
                    instrumentMethods(className, data, methodSignatures, allSuperAndInterfaceList, points, shouldLoadSupers);
            }
        }

        byte[] classData = null;

        classDetail = null;
        superAndInterfaceList = null;

        // Bytes are produced only when a different, non-null JavaClass came back.
        // instrumentClassLoader returns null and instrumentMethods returns the original class when
        // nothing changed.
        if (instrumentedClass != javaClass && instrumentedClass != null) {
            javaClass = instrumentedClass;
            classData = javaClass.getBytes();
        }

        return classData;

    }

    /**
     * @param methodSignatures List<MethodSignature>
     */
    protected JavaClass instrumentMethods(String className, InstrumentationData data, List methodSignatures,
                                          List callerSupers, Map points, boolean shouldLoadSupers) {
        // Every selected method shares one InstrumentationData, so changes accumulate in the same
        // classGen. The class is regenerated from it once at the end, and only if some method
        // reported a change.
        boolean instrumented = false;
        JavaClass javaClass = data.originalJavaClass;
        DetailReport.ReportDetail classReport = null;
        if (detailReport != null) {
            classReport = detailReport.openClassReport(className);
        }
        if (_shouldLogInstrumentationDetail(className, data.threadContext.regex)) {
            appendLog(data.logData, "###################  Begin DETAIL ###################\n");
            appendLog(data.logData, new StringBuffer("Instrument ").append(className).toString());
        }

        ClassData classData = null;
            
        Iterator i = methodSignatures.iterator();
        while (i.hasNext()) {
            InstrumentationControl.MethodSignature signature = 
                (InstrumentationControl.MethodSignature)i.next();
            // The method is looked up in the class generator by name and descriptor. Abstract and
            // native methods have no code to modify.
            Method method = data.classGen.containsMethod(signature.name, signature.signature);
            if (method.isAbstract() || method.isNative()) {
                continue;
            }
            PointsToInstrument methodPoints = (PointsToInstrument)points.get(signature.key);
            if (methodPoints != null) {
                // Fetched lazily, so classes where no method has points never create ClassData in
                // the loader info.
                if (classData == null) {
                    classData = data.classLoaderInfo.getClassData(javaClass);
                }
                if (classReport != null) {
                    // The method report is only replaced when a class report exists. Without one,
                    // methodReport keeps whatever data held before.
                    data.methodReport = classReport.getSubReport(signature.key, "method");
                }
                MethodData methodData = classData.getMethod(signature.name, signature.key);
                MethodInstrumenter methodInstrumenter = 
                    new MethodInstrumenter(data, methodData, method);
                // A fresh MethodInstrumenter is used per method. One true result is enough to mark
                // the whole class as changed.
                if (instrumentMethod(method, methodPoints, methodInstrumenter, callerSupers, shouldLoadSupers)) {
                    instrumented = true;
                }
            }
        }
        if (instrumented) {
            javaClass = data.classGen.getJavaClass();
        }
        if (classData != null) {
            // Called once, after every method of the class has been processed, and only if some
            // method needed ClassData.
            data.classLoaderInfo.checkClassData(classData);
        }
        if (classReport != null) {
            detailReport.closeClassReport(classReport);
        }
        if (_shouldLogInstrumentationDetail(className, data.threadContext.regex)) {
            appendLog(data.logData, new StringBuffer("\n--> Class was ")
                      .append((instrumented? "instrumented !" : "not instrumented.")).toString());
            appendLog(data.logData, "\n####################  End DETAIL ####################\n");
            // With null class bytes only the log file is written, named from the class name, the
            // dump suffix and "_DUMP.log", in the error directory.
            _dumpClass(className, null, errorDumpDirectory, data.logData.getBuffer(), "_DUMP.log", data.threadContext.regex);
        }

        return javaClass;
    }

    
    
    /**
     * Handles the instrumentation of all the instrumentation points for an method.
     * 
     * @param method The method that has been selected for instrumentation.
     * @param points The caller and callee points to instrument in the method.
     */
    protected boolean instrumentMethod(Method method, PointsToInstrument points, MethodInstrumenter methodInstrumenter,
                                       List callerSupers, boolean shouldLoadSupers) {
        boolean instrumented = false;
        // Caller points are tried at every instruction, callee points once per method, and
        // finishMethod runs once at the end if anything was inserted. After each successful caller
        // point, and again at the end, the loader's application-discovery point is applied when
        // one exists.
        InstrumentationData data = methodInstrumenter.data;

        if (points.containsCallerPoints()) {
            InstructionList list = data.methodGen.getInstructionList();
            // The handle array is captured once before any insertion, so only the method's
            // original instructions are scanned. Code added by instrumentPoint is not revisited.
            InstructionHandle[] handles = list.getInstructionHandles();
            for (int h = 0; h < handles.length; h++) {
                ICallerPoint point = findCallerPoint(points.callerPoints, data, handles[h], callerSupers, shouldLoadSupers);
                if ((point != null) && methodInstrumenter.instrumentPoint(point)) {
                    // addLocation is only reached after instrumentPoint succeeded, so every
                    // registered location corresponds to inserted code.
                    addLocation(data);
                    instrumented = true;
                    CLApplicationDiscoveryPoint discoveryPoint =
                        data.classLoaderInfo.getAppDiscoveryPoint(data.classLoader);
                    if (discoveryPoint != null) {
                        methodInstrumenter.instrumentPoint(discoveryPoint);
                    }
                }
            }
        }
        // findCallerPoint leaves data.handle set on success. Clearing it marks the following
        // callee pass as not tied to any instruction.
        data.handle = null;
        if (points.containsCalleePoints()) {
            ICalleePoint point = findCalleePoint(points.calleePoints, data);
            if ((point != null) && methodInstrumenter.instrumentPoint(point)) {
                addLocation(data);
                instrumented = true;
            }
        }

        if (instrumented) {
            CLApplicationDiscoveryPoint discoveryPoint = data.classLoaderInfo.getAppDiscoveryPoint(data.classLoader);
            if (discoveryPoint != null) {
                methodInstrumenter.instrumentPoint(discoveryPoint);
            }
            methodInstrumenter.finishMethod();
        }
        return instrumented;

    }

    /**
     * @param handle The InstructionHandle for the caller of data.methodToModify
     */
    protected ICallerPoint
    findCallerPoint(CallerPoints points, final InstrumentationData data, InstructionHandle handle, List callerSupers, boolean shouldLoadSupers) {
        // Only non-dynamic invoke instructions and MONITORENTER/MONITOREXIT can yield a point. At
        // an invoke, points for the callee come first, then SYNCHRONIZED keyword points of the
        // caller when the callee is synchronized. At a monitor instruction only keyword points
        // apply. A LocationData is created only when candidate points exist.
        Set callerPoints = new HashSet();
        final MethodData methodData = data.methodToModify;
        final Instruction instruction = handle.getInstruction();
        LocationData locationData = null;
      
        // INVOKEDYNAMIC is excluded even though it is an InvokeInstruction in BCEL.
        if ((instruction instanceof InvokeInstruction) && !(instruction instanceof INVOKEDYNAMIC)) {
            InvokeInstruction invoke = (InvokeInstruction)instruction;
            // TODO: Should method regex filters be applied here ?
            String calleeClassName = invoke.getClassName(data.getConstantPool());
            String calleeSignature = BCELUtil.getMethodSignature(data.getConstantPool(), invoke);
            String calleeMethodName = invoke.getMethodName(data.getConstantPool());
            ClassDetail calleeDetail = null;
            boolean shouldInstrument = false;
            // Calls to names rejected by shouldInstrumentMethodName, such as class$ or anything
            // containing access$, get no caller point.
            if (shouldInstrumentMethodName(calleeMethodName)) {
                shouldInstrument = true;
                if (classMap != null) {
                    calleeDetail = classMap.getClassDetail(calleeClassName);
                    // The access filter can only reject callees whose detail and method detail are
                    // in the class map. Unknown callees pass.
                    if (methodAccessFilter > 0) {
                        if (calleeDetail != null) {
                            MethodDetail methodDetail = calleeDetail.getMethodDetail(calleeSignature);
                            if ((methodDetail != null)) {
                                if (! shouldInstrumentMethodFlags(methodDetail.accessFlags)) {
                                    shouldInstrument = false;
                                }
                            }
                        }
                    }
                }
            }
            if (shouldInstrument) {
                // Gather caller points (regular or caller points on the callee method)
                control.getCallerPoints(points, callerPoints, calleeClassName, calleeSignature,
                                        calleeDetail, methodData.classData.className, methodData.methodSignature, 
                                        callerSupers, classMap, shouldLoadSupers, data.threadContext.regex);
                // The keyword points are keyed on the caller's class and method, not on the
                // callee.
                if ( callIsSynchronized(calleeClassName, calleeSignature, calleeDetail, data.classLoader)) {
                    Set keywordSet = new HashSet();
                    keywordSet.add(IKeywordInstrumentationPoint.SYNCHRONIZED_KEYWORD);
                    control.getCallerPoints(points, callerPoints, methodData.classData.className, 
                                            methodData.methodSignature, keywordSet, data.threadContext.regex);
                }
                if (callerPoints.size() > 0) {
                    String superClassName = null;
                    if (calleeDetail != null) {
                        superClassName = calleeDetail.superClassName;
                    }
                    locationData = data.methodToModify.newLocation();
                    // The line number is resolved from the bytecode offset of this instruction.
                    locationData.updateLineNumber(data, handle.getPosition());
                    // superClassName is null when the class map has no detail for the callee. The
                    // callee's MethodData is attached to the location so later code can reach it.
                    ClassData classData = data.classLoaderInfo.getClassData(calleeClassName, superClassName);
                    MethodData calleeMethod = classData.getMethod(calleeMethodName, calleeSignature);
                    locationData.calleeMethodData = calleeMethod;
                }
            }
        } else if ((instruction instanceof MONITORENTER) || 
                   (instruction instanceof MONITOREXIT)) {
            // A synchronized block yields only the caller method's SYNCHRONIZED keyword points. No
            // callee data is attached to the location.
            Set keywordSet = new HashSet();
            keywordSet.add(IKeywordInstrumentationPoint.SYNCHRONIZED_KEYWORD);
            control.getCallerPoints(points, callerPoints, methodData.classData.className, 
                                    methodData.methodSignature, keywordSet, data.threadContext.regex);
            if (callerPoints.size() > 0) {
                locationData = data.methodToModify.newLocation();
                locationData.updateLineNumber(data, handle.getPosition());
            }
        }
        ICallerPoint callerPoint = null;
        if (callerPoints.size() > 0) {
            AggregateData aggregate = new AggregateData();
            // Each candidate is rechecked against this exact instruction through the point's own
            // shouldInstrument before conflicts are resolved.
            callerPoint = (ICallerPoint)resolveConflictsIn(callerPoints, aggregate, 
                                                           new IShouldInstrument() {
                public boolean shouldInstrument(IInstrumentationPoint point) {
                    if (point instanceof ICallerPoint) {
                        ICallerPoint cp = (ICallerPoint)point;
                        return cp.shouldInstrument(data, instruction);
                    } else {
                        return false;
                    }
                }});
            if (callerPoint != null) {
                // Only a winning point fills data's aggregate, location and point name and records
                // the handle where code is inserted.
                initializeDatas(data, locationData, aggregate, callerPoint);
                data.handle = handle;
            }
        }
        return callerPoint;
    }

    // Returns the callee point to instrument for the method, or null
    private ICalleePoint findCalleePoint(final Set points, final InstrumentationData data) {
        // The test passes the method's class name and signature. The callee location reuses the
        // method's own MethodData and takes its line number from offset 0, the method entry.
        AggregateData aggregate = new AggregateData();
        final MethodData methodData = data.methodToModify;
        ICalleePoint calleePoint = (ICalleePoint)resolveConflictsIn(points, aggregate, new IShouldInstrument() {
                public boolean shouldInstrument(IInstrumentationPoint point) {
                    if (point instanceof ICalleePoint) {
                        ICalleePoint cp = (ICalleePoint)point;
                        return cp.shouldInstrument(methodData.classData.className, methodData.methodSignature, data.threadContext.regex);
                    } else {
                        return false;
                    }
                }});
        if (calleePoint != null) {
            LocationData locationData = methodData.newLocation();
            initializeDatas(data, locationData, aggregate, calleePoint);
            data.location.calleeMethodData = methodData;
            data.location.updateLineNumber(data, 0);
        }
        return calleePoint;
    }

    private void initializeDatas(InstrumentationData data, LocationData location, AggregateData aggregate,
                                 IInstrumentationPoint point) {
        // These fields are overwritten for every chosen point, so initializeDatas must run
        // immediately before instrumentPoint for that same point.
        data.aggregateData = aggregate;
        data.location = location;
        data.mainPointName = point.getName();
    }

    /** 
     * Resolve the conflicts between multiple points in order to return only one point to instrument, or null
     */
    private IInstrumentationPoint resolveConflictsIn(Set points, AggregateData aggregate, IShouldInstrument test) {
        // The first accepted point seeds the kept set and copies its sink metadata into the
        // aggregate. Each later point is compared with the kept points in turn: C_NONE stops the
        // scan and the point is not added, C_REPLACE removes that kept point and adds the new one,
        // any other result continues the scan. HashSet order is unspecified, so which point seeds
        // the set is not fixed.
        if (points.size() == 0) {
            return null;
        }
        Set conflictedList = new HashSet();
        Iterator pointIterator = points.iterator();
        while (pointIterator.hasNext()) {
            IInstrumentationPoint point = (IInstrumentationPoint)pointIterator.next();
            if (test.shouldInstrument(point)) {
                if (conflictedList.size() == 0) {
                    conflictedList.add(point);
                    aggregate.metaData = point.getSinkMetaData().copy(); 
                    continue;
                }
                // Example: A is accepted first, giving the set {A}. If checkForConflict(A, B)
                // returns C_REPLACE, the set becomes {B} and B joins the aggregate. If it returns
                // C_NONE, the set stays {A}. The point passed to aggregate.add is always the newly
                // added one.
                boolean conflictExists = true;
                Iterator c = conflictedList.iterator();
                while (c.hasNext()) {
                    IInstrumentationPoint otherPoint = (IInstrumentationPoint)c.next();
                    int conflictAction = InstrumentationPointFactory.checkForConflict(otherPoint, point, aggregate);
                    if (conflictAction == InstrumentationPointFactory.C_NONE) {
                        // Both points can be instrumented
                        conflictExists = false;
                        break;
                    } else if (conflictAction == InstrumentationPointFactory.C_REPLACE) {
                        // Remove other point and add this one
                        c.remove();
                        break;
                    }
                    // We are conflicted if anything else is returned
                }
                if (conflictExists) {
                    conflictedList.add(point);
                    aggregate.add(point);
                }
            }
        }
        IInstrumentationPoint ret = null;
        // One survivor is returned directly. Several are handed to the factory to choose one.
        if (conflictedList.size() == 1) {
            ret = (IInstrumentationPoint)conflictedList.iterator().next();
        } else if (conflictedList.size() > 1) {
            ret = InstrumentationPointFactory.resolveConflict(conflictedList);
        }
        // A point flagged onlyWhenAggregated is never returned as the result, even when it won.
        if ((ret != null) && (ret.onlyWhenAggregated())) {
            ret = null;
        }
        return ret;
    }

    protected JavaClass instrumentClassLoader(JavaClass javaClass, ClassLoader classLoader,
                                              ClassLoaderInfo classLoaderInfo, ThLocalContext context) {
        // The loader hooks use the instrumentFindClass and definePreProcess settings read at
        // initialize. A null return means no change.
        InstrumentationData data = new InstrumentationData(context, javaClass, classLoader, classLoaderInfo);
        ClassLoaderInstrumenter point = new ClassLoaderInstrumenter(instrumentFindClass, definePreProcess);
        if (point.instrument(data)) {
            return data.classGen.getJavaClass();
        } else {
            return null;
        }
    }

    protected List getSuperAndInterfaces(JavaClass javaClass) {
        // Interfaces are added in declared order, skipping repeats, and then the superclass unless
        // it is java.lang.Object. Example: class Foo extends Bar implements Runnable gives
        // [java.lang.Runnable, Bar].
        String[] interfaces = javaClass.getInterfaceNames();
        List supers = new ArrayList();
        for (int i = 0; i < interfaces.length; i++) {
            if (! supers.contains(interfaces[i])) {
                supers.add(interfaces [i]);
            }
        }
        String superClass = javaClass.getSuperclassName();
        if (!superClass.equals("java.lang.Object")) {
            supers.add(superClass);
        }
        return supers;
    }


    private boolean shouldInstrumentMethodName(String methodName) {
        // Example: "class$" and "access$000" are rejected; "classic" is kept. The access$ test
        // matches anywhere in the name, while class$ must match exactly.
        boolean should = true;
        if (methodName.equals("class$") ||
            (methodName.indexOf("access$") != -1)) {
            should = false;
        }
        return should;
    }

    private boolean shouldInstrumentMethodFlags(int methodFlags) {
        // The first test needs both flag bit 8 and filter bit 16. Example: flags 9 with filter 16
        // returns false before the switch is reached.
        if ((methodFlags & PRIVATE) != 0) {
            // If it is private method and we don't log those methods
            // we won't log any inner class access methods
            // This filter will filter out most cyclic on class loading
            if ((methodAccessFilter & STATIC) != 0) {
                // STATIC & PRIVATE means access$
                return false;
            }
        }
        // Only the low three flag bits are switched on. A value of 1 consults filter bit 1, 2
        // consults bit 8, 4 consults bit 2, and anything else, including 0 or combinations,
        // consults bit 4. Example: flags 2 with filter 8 gives (8 & 8) != 0, so false.
        switch (methodFlags & 7)
            {
            case PUBLIC:
                return ((methodAccessFilter & PUBLIC) == 0);
            case PROTECTED:
                return ((methodAccessFilter & PRIVATE) == 0);
            case PACKAGE:
                return ((methodAccessFilter & PROTECTED) == 0);
            default: // We have to assume it is package protected
                return ((methodAccessFilter & PACKAGE) == 0);
            }
    }

    private boolean shouldInstrumentMethod(Method method, String methodSignature) {
        // A method is dropped if its name is rejected, its key is exactly "finalize ()V", or its
        // access flags fail the filter. The flag check runs even after the name check has failed.
        boolean should = true;
        String methodName = method.getName();
        if (! shouldInstrumentMethodName(methodName)) {
            should = false;
        }
        else if (methodSignature.equals("finalize ()V")) {
            should = false;
        }
        if (! shouldInstrumentMethodFlags(method.getAccessFlags())) {
            should = false;
        }
        return should;
    }


    protected void getMethodData(JavaClass javaClass, List methodSignatures) {
        // The signatures keep the class file's method order. Each kept signature also gets its
        // keyword set filled, which later keyword point lookups use.
        Method[] methods = javaClass.getMethods();
        for (int i = 0; i < methods.length; i++) {
            InstrumentationControl.MethodSignature methodSignature = 
                new InstrumentationControl.MethodSignature(methods[i].getName(), methods[i].getSignature());
            if (shouldInstrumentMethod(methods[i], methodSignature.key)) {
                methodSignatures.add(methodSignature);
                updateKeywords(methods[i], methodSignature.keywords);
            }
        }
    }


    protected boolean callIsSynchronized(String calleeClassName, String calleeSignature, ClassDetail calleeDetail,
                                         ClassLoader classLoader) {
        // With a class detail, the method detail's synchronized flag decides. Without one, any
        // signature string containing "sync" counts as synchronized; the classLoader argument is
        // not used.
        boolean isSynchronized = false;
        // TODO: We need a cache of the callee method (in calleePoint ?)
        if (calleeDetail != null) {
            MethodDetail methodDetail = calleeDetail.getMethodDetail(calleeSignature);
            if ((methodDetail != null) && methodDetail.isSynchronized()) {
                isSynchronized = true;
            }
        } else  if (calleeSignature.indexOf("sync") != -1) {
            isSynchronized = true;
        }

        return isSynchronized;
    }

    protected void updateKeywords(Method method, Set keywordSet) {
        // Only the synchronized keyword is derived from the method itself here.
        if (method.isSynchronized()) {
            keywordSet.add(IKeywordInstrumentationPoint.SYNCHRONIZED_KEYWORD);
        }
    }

    


    protected void preProcess(ClassLoader loader, List superAndInterfaceList, ThLocalContext context) {
        // Each non-excluded, unseen name is first loaded through Class.forName. If the resulting
        // definition went through _instrumentFromStream, the name is now in classesWeveSeen.
        // Otherwise the bytes are read from the loader's resource and parsed with
        // onlyUpdateHierarchy true, so the hierarchy is recorded without changing the class. A
        // failure on one name is logged and the loop moves on to the next.
        ClassLoaderInfo classLoaderInfo = getClassLoaderInfo(loader);
        Iterator i = superAndInterfaceList.iterator();
        while (i.hasNext()) {
            String className = (String)i.next();
            if ((classExclusion != null) &&
                classExclusion.excludeClass(className, context.regex)) {
                continue;
            }
            
            try {
                
                // The lock is held only for the membership test, never across class loading, which
                // can re-enter this code on the same thread.
                synchronized(classesWeveSeen) {
                    if (classesWeveSeen.contains(className)) {
                        continue;
                    }
                }

                if (Debug.enabled(Debug.LOG_CLASS_LOADING)) {
                    Debug.println(new StringBuffer("  preProcess: ").append(className)
                                  .append(" [").append((loader == null? 
                                                        "-null-" 
                                                        : new StringBuffer(loader.getClass().getName()).append("-")
                                                        .append(System.identityHashCode(loader)).toString()))
                                  .append("]").toString());
                }
                // initialize=false loads and links the class without running its static
                // initializer.
                Class.forName(className, false, loader); 
                synchronized(classesWeveSeen) {
                    if (classesWeveSeen.contains(className)) {
                        continue;
                    }
                }
                if (Metrics.MONITORING) {
                    metricClassesByteExamined.increment(1);
                }

                if (Debug.enabled(Debug.LOG_CLASS_LOADING)) {
                    Debug.println(new StringBuffer("  --> preProcess failed to load, trying harder: ")
                                  .append(className).toString());
                }

                // We did not see it, let's try the hard way !
                URL url = null;
                String resourceName =new StringBuffer().append(className.replace('.', '/')).append(".class").toString();
                // A null loader means the bootstrap loader, so only the system resource lookup is
                // tried.
                if (loader != null) {
                    url = loader.getResource(resourceName);
                }
                if (url == null) {
                    url = ClassLoader.getSystemResource(resourceName);
                }

                if (url == null) {
                    LoggerManager.warning("com.melsaro.opal.capture.inst",
                                          new StringBuffer().append("preProcess(): Failed to get data for: ")
                                          .append(className)
                                          .append(" [loader: ")
                                          .append((loader == null? "null" : loader.getClass().getName()))
                                          .append("]").toString());
                    continue;
                }
                URLConnection connection = url.openConnection();
                InputStream input = connection.getInputStream();
                try {
                    // Both flags are true, so the class is parsed for hierarchy only, and its own
                    // supers may be preloaded recursively when shouldLoadSupers holds. Names
                    // recorded at the start of parsing stop the recursion from revisiting them.
                    _instrumentFromStream(loader, input, classLoaderInfo, true, true, context);
                } catch (ClassFormatException cfe) {
                    handleError(cfe, className, url, Logger.WARNING, context.regex);
                } catch (Throwable t) {
                    handleError(t, className, url, Logger.SEVERE, context.regex);
                } finally {
                    // The stream is closed even when parsing fails. Parse failures are handled
                    // inside and do not reach the outer catches.
                    input.close();
                }
            } catch (NoClassDefFoundError e) {
                // Missing classes are logged at DEBUG because unresolved supers are expected. Any
                // other Exception, such as an IOException from opening the URL, is logged at
                // SEVERE.
                LoggerManager.log("com.melsaro.opal.capture.inst", Logger.DEBUG,
                                  new StringBuffer().append("Failed to load superclass or interface ")
                                  .append(className).append(" [loader: ")
                                  .append((loader == null? "null" : loader.getClass().getName())).append("]").toString(), e);
            } catch (ClassNotFoundException e) {
                // Might as well log the class loader:
                LoggerManager.log("com.melsaro.opal.capture.inst", Logger.DEBUG,
                                  new StringBuffer().append("Failed to load superclass or interface ")
                                  .append(className).append(" [loader: ")
                                  .append((loader == null? "null" : loader.getClass().getName())).append("]").toString(), e);
            } catch (Exception e) {
                // Might as well log the class loader:
                LoggerManager.log("com.melsaro.opal.capture.inst", Logger.SEVERE,
                                  new StringBuffer().append("Failed to load superclass or interface ")
                                  .append(className).append(" [loader: ")
                                  .append((loader == null? "null" : loader.getClass().getName())).append("]").toString(), e);
            }
        }
    }

    private void _debugClassStream(URL url) {
        // Reads the class bytes at url and prints their size, the class name and the superclass
        // and interface names. The stream is reset to 0 because reading the name advanced it.
        // Failures are printed to stderr.
        try {
            PfmtByteArrayInputStream data = PfmtByteArrayInputStream.createFromURL(url);
            byte[] bytes = data.getByteArray();
            Debug.println(new StringBuffer().append("Read ").append(bytes.length)
                          .append(" length byte array from ").append(url).toString());
            Debug.println(new StringBuffer(" Name: ").append(ClassFileUtils.getClassName(data)).toString());
            data.reset(0);
            List supers = ClassFileUtils.getSuperClassNames(data);
            Iterator i = supers.iterator();
            while (i.hasNext()) {
                Debug.println(new StringBuffer("    super: ").append(i.next()).toString());
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }



    public ClassLoader[] getClassLoaderSet() {
        // Returns a snapshot of the loaders still alive. The bootstrap loader's entry, if one
        // exists, appears as a null element.
        synchronized (classLoaders) {
            ClassLoader[] ret = new ClassLoader[classLoaders.size()];
            return (ClassLoader[])classLoaders.keySet().toArray(ret);
        }
    }
    
    private static boolean _shouldLogInstrumentationDetail(String className, Regex regex) {
        // Only consulted when detail logging is on. A null class list accepts every class.
        if (logInstrumentationDetail) {
            if ((logDetailClasses == null) ||
                logDetailClasses.containsMatch(className, regex)) {
                // We will not consider combination with the dump class, it is unlikely necessary
                return true;
            }
        }
        return false;
    }

    public static void appendLog(InstrumentationData data, String str) {
        // Filters by the class that owns the method being modified, so calls are silent for
        // classes outside the detail list.
        ClassData classData = data.methodToModify.classData;
        if (_shouldLogInstrumentationDetail(classData.className, data.threadContext.regex)) {
            appendLog(data.logData, str);
        }
    }

    public static void appendLog(StringWriter writer, String str) {
        // A newline is added to the buffered copy only. The stdout copy uses println.
        writer.write(new StringBuffer().append(str).append("\n").toString());
        if (logDetailStdout) {
            System.out.println(str);
        }
    }

    protected void handleError(Throwable t, String className, byte[] data, int errorLevel, Regex regex) {
        // Each overload ends in the six-argument version. Those reports are written through the
        // six-argument _dumpClass, which is not gated by dumpAnyClasses, so error dumps are
        // written even with dumping off, subject to the classesToDump filter.
        handleError(t, className, data, new StringWriter(), errorLevel, regex);
    }

    protected void handleError(Throwable t, String className, JavaClass javaClass, StringWriter sw, 
                               int errorLevel, Regex regex) {
        handleError(t, className, javaClass.getBytes(), sw, errorLevel, regex);

    }

    protected void handleError(Throwable t, String className, URL url, int errorLevel, Regex regex) {
        byte[] classData = null;
        // If the bytes can't be re-read, classData stays null and only the "_ERR.log" file is
        // written.
        try {
            PfmtByteArrayInputStream data = PfmtByteArrayInputStream.createFromURL(url);
            classData = data.getByteArray();
        } catch (IOException ioe) {
            LoggerManager.info("com.melsaro.opal.capture.inst", 
                               new StringBuffer("Unable to read bytes from url: ").append(url).toString());
        }
        handleError(t, className, classData, new StringWriter(), errorLevel, regex);
    }

    protected void handleError(Throwable t, String className, byte[] classData,
                               StringWriter sw, int errorLevel, Regex regex) {
        // The error is both logged and written with its stack trace into sw. sw's buffer becomes
        // the "_ERR.log" file next to the class bytes.
        StringBuffer errorMessage = new StringBuffer("Failed to instrument: ");
        errorMessage.append(className);
        LoggerManager.log("com.melsaro.opal.capture.inst", errorLevel, errorMessage.toString(), t);
        PrintWriter writer = new PrintWriter(sw);
        writer.println(new StringBuffer(" ******* ").append(errorMessage.toString()).toString());
        t.printStackTrace(writer);
        _dumpClass(className, classData, errorDumpDirectory, sw.getBuffer(), "_ERR.log", regex);
    }

    public synchronized void _dumpClass(String className, byte[] classData) {
        // Writes the bytes into the error directory with no log file, using the calling thread's
        // regex context.
        ThLocalContext context = ProbeThreadContext.getContext();
        _dumpClass(className, classData, errorDumpDirectory, null, null, context.regex);
    }

    public static void _dumpClass(String className, byte[] classData, File directory, Regex regex) {
        // Used for the original and instrumented dumps. Nothing is written unless dumping was
        // enabled at initialize.
        if (dumpAnyClasses) {
            _dumpClass(className, classData, directory, null, null, regex);
        }
    }

    public static void _dumpClass(String className, byte[] classData, File directory, StringBuffer logData, 
                                  String logDataSuffix, Regex regex) {
        // A null name is dumped as "null". Names failing the classesToDump filter produce no
        // files.
        if (className == null) {
            className = "null";
        }
        if ((classesToDump != null) && (! classesToDump.containsMatch(className, regex))) {
            return;
        }
        // Example: "a.b.C" with suffix "_x" becomes directory/a/b/C_x.class. With flat dumping it
        // becomes directory/a.b.C_x.class. Log files use the same stem followed by logDataSuffix.
        if (! dumpFlat) {
            className = className.replace('.', '/');
        }


        File outputFile = null;
        File logDataFile = null;

        // The class file and the log file are each optional. With both classData and logData null,
        // nothing is written.
        if (classData != null) {
            outputFile = new File(directory, new StringBuffer()
                                  .append(className).append(dumpClassSuffix).append(".class").toString());
            ensureExistance(outputFile.getParentFile());
        }
        if (logData != null) {
            logDataFile = new File(directory, new StringBuffer()
                                   .append(className).append(dumpClassSuffix).append(logDataSuffix).toString());
            ensureExistance(logDataFile.getParentFile());
        }

        try {
            // Each stream is closed in its own finally, so a failed write still releases the file.
            if (outputFile != null) {
                FileOutputStream fos = new FileOutputStream(outputFile);
                try {
                    fos.write(classData);
                } finally {
                    fos.close();
                }
            }

            if (logDataFile != null) {
                FileWriter fw = new FileWriter(logDataFile);
                try {
                    fw.write(logData.toString());
                } finally {
                    fw.close();
                }
            }

        } catch (IOException ioe) {
            LoggerManager.log("com.melsaro.opal.capture.inst", Logger.WARNING,
                              new StringBuffer("Error dumping class file ").append(outputFile).toString(), ioe);
        }

    }

    private void _readClassDumpProperties(InstrumentationModule instModule,
                                          PropertiesUtil properties) {
        // instrumentFindClass defaults to true here, overriding the field's false initializer.
        dumpFlat = properties.getProperty(DUMP_FLAT_PROPERTY, false);
        instrumentFindClass = properties.getProperty(INSTRUMENT_FIND_CLASS, true);
        definePreProcess = properties.getProperty(DEFINE_PRE_PROCESS, true);

        // The error directory is emptied on every initialize, so error and detail files from a
        // previous run are removed.
        errorDumpDirectory = new File(instModule.getOutputDir(ERR_DIRECTORY_PROPERTY, "errors"));
        if (errorDumpDirectory.exists()) {
            cleanDirectory(errorDumpDirectory);
        } else {
            ensureExistance(errorDumpDirectory);
        }
        LoggerManager.log("com.melsaro.opal.capture.inst", Logger.INFO,
                          new StringBuffer("Errors will be dumped to ").append(errorDumpDirectory).toString());

        logInstrumentationDetail = properties.getProperty(LOG_DETAIL, false);
        if (logInstrumentationDetail) {
            logDetailStdout = properties.getProperty(LOG_DETAIL_STDOUT, false); 
            String ldcString = properties.getProperty(LOG_DETAIL_CLASSES, "");
            // A missing or blank class list leaves the static list as it was; the initial null
            // value means all classes.
            if ((ldcString != null) && (ldcString.trim().length() > 0)) {
                logDetailClasses = new ExpressionList(ldcString);
            }
            LoggerManager.log("com.melsaro.opal.capture.inst", Logger.INFO,
                              new StringBuffer("Instrumentation detail will be logged to ")
                              .append(errorDumpDirectory).toString());
            if (logDetailStdout) {
                LoggerManager.log("com.melsaro.opal.capture.inst", Logger.INFO,
                                  "Instrumentation detail will also be appended to stdout.");

            }
        }

        // "original" and "instrumented" are separate subdirectories of the base dump directory.
        // Each is emptied if it exists or created if not.
        dumpAnyClasses = properties.getProperty(CLASS_DUMPING_PROPERTY, false);
        if (dumpAnyClasses) {
            File baseDumpDirectory = new File(instModule.getOutputDir(DUMP_DIRECTORY_PROPERTY, "dump"));
            LoggerManager.log("com.melsaro.opal.capture.inst", Logger.INFO,
                              new StringBuffer("Classes will be dumped to ").append(baseDumpDirectory).toString());
            originalDumpDirectory = new File(baseDumpDirectory, "original");
            if (originalDumpDirectory.exists()) {
                cleanDirectory(originalDumpDirectory);
            } else {
                ensureExistance(originalDumpDirectory);
            }
            instrumentedDumpDirectory = new File(baseDumpDirectory, "instrumented");
            if (instrumentedDumpDirectory.exists()) {
                cleanDirectory(instrumentedDumpDirectory);
            } else {
                ensureExistance(instrumentedDumpDirectory);
            }
            String ctdString = properties.getProperty(CLASSES_TO_DUMP_PROPERTY, "");
            if ((ctdString != null) && (ctdString.trim().length() > 0)) {
                classesToDump = new ExpressionList(ctdString);
            }
            // The suffix is only read when dumping is on. Otherwise it keeps its previous value,
            // initially empty.
            dumpClassSuffix = properties.getProperty(DUMP_CLASS_SUFFIX_PROPERTY, "");

        }
    }

    private static void ensureExistance(File directory) {
        // Success is judged by exists() after mkdirs rather than by mkdirs' return value. A
        // directory that could not be made only causes a warning.
        if (! directory.exists()) {
            directory.mkdirs();
            if (! directory.exists()) {
                LoggerManager.log("com.melsaro.opal.capture.inst", Logger.WARNING,
                                  new StringBuffer("Can not make directory ").append(directory).toString());
            }
        }
    }


    private boolean cleanDirectory(File directory) {
        // Files and subdirectories are deleted depth-first while the directory itself is kept. The
        // first failed deletion stops the walk and returns false.
        if (directory.exists()) {
            File[] contents = directory.listFiles();
            for (int i = 0; i < contents.length; i++) {
                if (contents[i].isFile()) {
                    if (! contents[i].delete()) {
                        LoggerManager.log("com.melsaro.opal.capture.inst", Logger.WARNING,
                                          new StringBuffer("Unable to delete file: ").append(contents[i]).toString());
                        return false;
                    }
                } else {
                    if (! cleanDirectory(contents[i])) {
                        return false;
                    }
                    if (! contents[i].delete()) {
                        LoggerManager.log("com.melsaro.opal.capture.inst", Logger.WARNING,
                                          new StringBuffer("Unable to delete directory: ").append(contents[i]).toString());
                        return false;
                    }
                }
            }
            return true;
        }
        return true;
    }

    

    public void setReinstrumentControl(IReInstrumentControl reinstrumenter) {
        // Only the first control is kept. A second attempt is logged as SEVERE with a new
        // exception for its stack trace and otherwise ignored.
        if (this.reinstrumenter == null) {
            this.reinstrumenter = reinstrumenter;
        } else {
            LoggerManager.severe("com.melsaro.opal.capture.inst", 
                                 "Attempting to set more than one reinstrumenter!", new IllegalArgumentException());
        }
    }

    public IReInstrumentControl getReInstrumentControl() {
        return reinstrumenter;
    }


    public static boolean isDumpingClasses() {
        return dumpAnyClasses;
    }

    /** IClassLoaderMap implementation **/ 
    public ClassLoaderInfo getClassLoaderInfo(ClassLoader loader) {
        // Infos are created lazily, one per loader, under the map's lock. Each new info receives
        // the module properties and the application-discovery keyword points that the control
        // reports at that moment.
        ClassLoaderInfo ret = null;
        synchronized (classLoaders) {
            ret = (ClassLoaderInfo)classLoaders.get(loader);
            if (ret == null) {
                Set discoverySet = control.getKeywordPoints(IKeywordInstrumentationPoint.APPLICATION_DISCOVERY_KEYWORD);
                ret = new ClassLoaderInfo(this.getModule().getModuleProperties(), discoverySet);
                classLoaders.put(loader, ret);
            }
        }
        return ret;
    }

    /** 
     * ILocationMap Implementation.
     * 
     * {@inheritDoc}
     */
    public java.util.List getLocationsList() {
        // Locations from every loader still alive are copied into a new list while the map is
        // locked, so callers never see the live collections.
        List ret = new ArrayList();
        synchronized (classLoaders) {
            Iterator i = classLoaders.values().iterator();
            while (i.hasNext()) {
                ClassLoaderInfo info = (ClassLoaderInfo)i.next();
                if (info != null) {
                    ret.addAll(info.getLocations());
                }
            }
            return ret;
        }
    }
    /** 
     * ILocationMap Implementation.
     * 
     * {@inheritDoc}
     */
    public com.melsaro.opal.capture.inst.LocationData[] getLocationsArray() {
        // The array is built from the same fresh snapshot as getLocationsList.
        List list = getLocationsList();
        return (LocationData[])list.toArray(new LocationData[list.size()]);
    }
    /** 
     * ILocationMap Implementation.
     * 
     * {@inheritDoc}
     */
    public void addListener(ILocationMap.IListener listener) {
        // A listener already present by equals is not added twice. Listeners are notified in the
        // order they were added.
        if (! locationListeners.contains(listener)) {
            locationListeners.add(listener);
        }
    }

    private void addLocation(InstrumentationData data) {
        // The location is registered first, then listeners are notified and the method report is
        // updated if one is open. Afterwards, when mainModule.anyProductActive(1) is false and the
        // location carries the KEY_LWMD bit, the LWMD class map may disable it. A disabled
        // location stays registered with setEnabled(false, CONFIGURED).
        data.location.addLocation();
        if (locationListeners.size() > 0) {
            Iterator i = locationListeners.iterator();
            while (i.hasNext()) {
                ILocationMap.IListener listener = (ILocationMap.IListener)i.next();
                listener.locationAdded(data.location);
            }
        }
        if (data.methodReport != null) {
            data.location.updateReport(data);
        }
        if (! mainModule.anyProductActive(1) &&
            ((data.location.keywords & LocationData.KEY_LWMD) != 0)) {
            LWMDClassMap lwmdClassMap = control.getLWMDClassMap();
            if (lwmdClassMap != null) {
                if (lwmdClassMap.shouldDisable(data.location)) {
                    data.location.setEnabled(false, LocationData.CONFIGURED);
                }                
            }
        }
    }
    

    public ClassInstrumenter(MainModule mainModule, InstrumentationControl control, ClassMap classMap, 
                             DetailReport detailReport, ClassExclusion classExclusion) {
        // control may be null; _instrumentFromStream then returns null. classMap may later be
        // replaced with null by postInitialize.
        this.control = control;
        this.mainModule = mainModule;
        this.classMap = classMap;
        this.detailReport = detailReport;
        this.classExclusion = classExclusion;
    }
}
