package com.melsaro.opal.capture.proxy;

import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.opal.capture.JavaProbe;

import java.io.File;
import java.io.FileInputStream;

/**
 * DESCRIPTION: Performs the byte code instrumentation.
 */

public class InstrumenterProxy extends AnyProxy
{

    /** debugging levels */
    private static final int DEBUG_NONE = 0;
    private static final int DEBUG_INSTRUMENTABLE = 1;
    private static final int DEBUG_ALL = 2;
    private static final int CLASS_LOAD_DEBUG_LEVEL = DEBUG_NONE;

    /** the instrumenter implementation the calls are delegated to */
    private static IInstrumenter instrumenter = null;

    /** a flag to indicate that instrumenter could have changed */
    public static boolean instrumenterChanged = false;

    /** a flag which is used to indicate whether InstrumenterProxy has been initialized */
    private static volatile boolean initialized = false;

    /** The name of the logRuntime method */
    public static final String LOG_RUNTIME_METHOD = "logRuntime";

    /** Method signature for the logRuntime method */
    public static final String LOG_RUNTIME_SIG = "(Ljava/lang/Throwable;)V";


    /**
     * This method gets called from InstrumenterProxy whenever the value of
     * instrumenter changes, i.e., implementation changes. Note that not all changes
     * in the value of instrumenter will be updated. Only those that are needed will be updated at
     * the time of class loading.
     */
    private static synchronized void acquireImplementation()
    {
        // get the dynamically discovered InstrumentationImplementation
        try {
            instrumenter = (IInstrumenter)getModuleObject(IInstrumenter.class);
            instrumenterChanged = false;
        }
        catch(Throwable t) {
            JavaProbe.getLog("com.melsaro.opal.capture.proxy").severe("Error acquiring proxy implementation", t);
        }
    }

    public static synchronized void implementationChanged()
    {
        instrumenterChanged = true;
    }

    /**
     * Simple method to log any exception generated from the runtime.
     * Will be used by inserted code to log exceptions. *
     * @param t The Throwable to log
     */
    public static void logRuntime(final Throwable t) {
        final Logger log = JavaProbe.getLog("com.melsaro.opal.capture.proxy");
        log.severe("Instrumentation runtime error", t);
    }

    /**
     * Instruments a class passed as byteCode.
     *
     * @param fileName Name of the class being passed in.
     * @param loader the ClassLoader that is loading the class being passed in.
     * @param byteCode Raw byte array of the class.
     * @param offset the offset at which data starts in byteCode.
     * @param length the length of the data in byteCode.
     */
    public static byte[] instrument(String fileName, ClassLoader loader, byte[]byteCode, int offset, int length)
    {
        return instrument(fileName, loader, byteCode, offset, length, true);
    }

    public static byte[] instrument(String fileName, ClassLoader loader, byte[] byteCode, int offset, int length,
                        boolean doProcessing)
    {
        try
        {
            // safeguard to prevent us from instrumenting certain special class loaders that can cause deadlocks
            if (!JavaProbe.canInstrumentClassLoader(loader)) {
                return null;
            }

            if (!initialized) {
                if (fileName != null) {
                    if (fileName.equalsIgnoreCase("com.iplanet.server.http.util.LogUtil")) return null;
                }

                initialized = true;
                acquireImplementation();
            }

            // instrumenter could be changed if classloading took place after the Jar file was expanded
            if (instrumenter == null) return null;
            if (instrumenterChanged) {
                acquireImplementation();
            }

            // don't instrument our own generated classes
            if (fileName != null) {
                if (fileName.startsWith("com.melsaro.opal.capture.gen")) return null;
            }

            return instrumenter.instrument(fileName, loader, byteCode, offset, length, doProcessing);
        }
        catch(Throwable t) {
            JavaProbe.getLog("com.melsaro.opal.capture.proxy").severe(new StringBuffer().append("Error instrumenting class ").append(fileName).toString(), t);
        }
        return null;
    }

    /**
     * Allow an instrumentation application an early shot at a class before being loaded that would normally
     * go un-intercepted.
     *
     * @param loader the classloader loading the class
     * @param fileName the name of the class
     * @param byteCode the bytecode of the class in question
     * @param offset the offset in the byteCode array
     * @param length the length of data in the byteCode array
     */
    public static void preProcess(ClassLoader loader, String fileName,byte[] byteCode, int offset, int length)
    {
        if (!initialized) {
            initialized = true;
            acquireImplementation();  // very important to call acquireImplementation to initialize the instrumenter!!!
        }
        try
        {
            if (instrumenter == null) return;
            // null is a valid value for loader
            // safeguard to prevent us from instrumenting certain special class loaders that can cause deadlocks
            if (!JavaProbe.canInstrumentClassLoader(loader)) { return; }
            // instrumenter could be changed if classloading took place after the Jar file was expanded
            if (instrumenterChanged) {
                acquireImplementation();
            }
            instrumenter.preProcess(loader, byteCode, offset, length);
        }
        catch (Throwable t)
        {
            JavaProbe.getLog("com.melsaro.opal.capture.proxy").severe("Error preProcessing class ", t);
        }
    }

    /**
     * Generated classes are not loaded by class loader, they are generated on the fly
     */
    public static byte[] findGeneratedClass(String fileName, ClassLoader loader)
    {
        byte[] ret = null;
        if (fileName != null && fileName.startsWith("com.melsaro.opal.capture.gen") && instrumenter != null)
        {
            ret = instrumenter.findGeneratedClass(fileName, loader);
        }
        return ret;
    }

    private static String toString(ClassLoader loader)
    {
        return loader == null ? "null" : new StringBuffer().append(loader.getClass().getName()).append("-").append(loader.hashCode()).toString();
    }

    public static void main(String[]args)
        throws Exception
    {
        if (args.length != 1)
        {
            System.err.println("Usage: InstrumenterProxy [className]");
            System.err.flush();
            System.exit(1);
        }

        File f = new File(args[0]);
        if (f.exists())
        {
            System.out.println(new StringBuffer().append("Causing class in file : ").append(args[0]).append(" to be instrumented.").toString());
            byte[] data = new byte[(int)f.length()];
            FileInputStream fis = new FileInputStream(f);
            fis.read(data);
            instrument(null, InstrumenterProxy.class.getClassLoader(), data, 0, data.length);
        }
        else
        {
            System.out.println(new StringBuffer().append("Causing class named : ").append(args[0]).append(" to be loaded.").toString());
            Class.forName(args[0]);
        }
    }
}
