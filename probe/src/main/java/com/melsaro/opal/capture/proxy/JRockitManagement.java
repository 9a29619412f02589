/*
 * Registers itself with the com.bea.jvm class library as the class pre-processor, so class bytes
 * passed to preProcess can have URL class loaders hooked and then go to InstrumenterProxy. The
 * constructor reads a base-2 skip mask and a logging flag from system properties. Unless the
 * lowest mask bit is set, it then sends this class's own bytes to the instrumenter, hooks the
 * system class loaders, looks up the IInstrumenter component and hands it this object as its
 * re-instrument control. rerunInstrumentation asks the class library to reprocess the named
 * classes.
 */
package com.melsaro.opal.capture.proxy;

import com.bea.jvm.ClassPreProcessor;
import com.bea.jvm.JVMFactory;
import com.melsaro.diagnostics.common.loader.ModuleLoader;
import com.melsaro.opal.capture.JavaProbe;
import com.melsaro.opal.capture.inst.hook.URLClassLoaderHook;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLClassLoader;

/**
 * The class pre-processor (JRockit's -Xmanagement:class=, or the com.bea.jvm stand-in's agent)
 * that hands every loaded class to the instrumenter; it re-instruments loaded classes for
 * the instrumenter by running them through the pre-processor again.
 */
public class JRockitManagement implements ClassPreProcessor, IReInstrumentControl
{
    
    /**
     * Every mask shares bit 0, so property "1" turns off initialization and every pre-processing
     * stage, while "1000" (8) skips only the final instrument call, since 8 & 9 = 8 but 8 & 5 = 0.
     */
    private static final int OBJECT_INIT = 1;
    private static final int ALL_PRE_PROCESS = 3;
    private static final int CLASS_NAME_REPLACE = 5;
    private static final int PROXY_INSTRUMENT = 9;
    /**
     * Parsed from probe.classloading.skip as base 2; an unparsable value leaves it 0, which skips
     * nothing.
     */
    private final int skipBitmask;
    private final boolean logClassloading;

    /**
     * True when any given bit is set; with mask "10" (2), ALL_PRE_PROCESS gives 2 & 3 = 2, so
     * preProcess returns at its first check.
     */
    private final boolean shouldSkip(int bits)
    {
        return (skipBitmask & bits) != 0;
    }

 
    /**
     * Null when initialization was skipped or the lookup failed, which also turns off logging in
     * preProcess.
     */
    private final IInstrumenter instrumenter;
    
    public byte[] preProcess (ClassLoader loader, String className, byte[] bytes)
    {
        try
        {
            if (logClassloading && instrumenter != null)
            {
                System.err.println ("     MERC " + System.currentTimeMillis() +
                                    "  PreProcess: " + className +
                                    " [" + bytes.length + "]");
                System.err.flush();
                instrumenter._dumpClass(className, bytes);
            }

            if (shouldSkip(ALL_PRE_PROCESS))
                return null;
            
            if( loader != null )
            {
                // Any URLClassLoader, subclasses included, may be hooked here, before the
                // exact-class check below.
                if( loader instanceof URLClassLoader )
                    if( JavaProbe.canInstrumentClassLoader( loader ) )
                        URLClassLoaderHook.hookURLClassLoader( (URLClassLoader)loader );
            }

            // Only a loader whose class is exactly URLClassLoader is excluded; its subclasses fall
            // through to instrumentation.
            if( loader == null || loader.getClass() == URLClassLoader.class )
                return null;

            if (shouldSkip(CLASS_NAME_REPLACE))
                return null;
            // Slashes become dots before instrumenting, e.g. a/b/C becomes a.b.C.
            if (className != null)
                className = className.replace('/', '.');
            
            if (shouldSkip(PROXY_INSTRUMENT))
                return null;

            return InstrumenterProxy.instrument(className, loader, bytes, 0, bytes.length, false);
        }
        catch (Throwable e)
        {
            // Every throwable, Errors included, is logged and turned into a null result, so none
            // escapes preProcess.
            JavaProbe.getLog ("com.melsaro.opal.capture.proxy").severe( "Error instrumenting class " + className, e );
            return null;
        }
    }

    
    public int rerunInstrumentation (String className) throws Throwable
    {
        // Returns whatever reprocessClasses reports; its exceptions propagate to the caller.
        return JVMFactory.getJVM().getClassLibrary().reprocessClasses(className);
    }

    private void sendDummyBytecodes ()
    {
        String name = "com.melsaro.opal.capture.proxy.JRockitManagement";
        // A missing resource leaves in null, and the NullPointerException from read is caught
        // below.
        InputStream in = ClassLoader.getSystemResourceAsStream (name.replace('.', '/') + ".class");
        ByteArrayOutputStream out = new ByteArrayOutputStream ();

        try
        {
            while (true)
            {                
                byte[] buf = new byte[1024];
                int l = in.read (buf);
                // read returns -1 at end of stream; a 0 also ends the loop.
                if (l <= 0) break;
                out.write (buf, 0, l);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace ();
            return;
        }

        byte[] data = out.toByteArray ();

        // Sent with a null loader, a case preProcess itself never passes on to instrument.
        InstrumenterProxy.instrument (name, null, data, 0, data.length, false);
    }
    
    public JRockitManagement ()
    {
        int tmpBitmask = 0;
        IInstrumenter tmpInstrumenter = null;
        
        String skipString = System.getProperty("probe.classloading.skip");
        if (skipString != null)
        {
            try 
            {
                tmpBitmask =  Integer.parseInt(skipString, 2);
            }
            catch (Throwable t) { }
        }
        skipBitmask = tmpBitmask;

        // True only when the property equals "true", ignoring case.
        logClassloading = Boolean.getBoolean("probe.log.classloading");
        try
        {
            // With bit 0 set, none of this runs and the instrumenter stays null, but the
            // pre-processor is still registered.
            if (!shouldSkip(OBJECT_INIT))
            {
                    sendDummyBytecodes ();
                    URLClassLoaderHook.hookSystemClassLoaders();
                    ModuleLoader loader = JavaProbe.getModuleLoader();
                    tmpInstrumenter = (IInstrumenter) loader.getComponentInstanceOfType(IInstrumenter.class);
                    ProbeEnvironment.jrockitMode = true;
                    if (tmpInstrumenter != null)
                        tmpInstrumenter.setReinstrumentControl(this);
            }
            JVMFactory.getJVM().getClassLibrary().setClassPreProcessor(this);
        }
        catch (Throwable t)
        {
            // If a step throws, later steps, registration included, are skipped and
            // tmpInstrumenter keeps whatever it had reached.
            t.printStackTrace();
        }
        // Assigned after the try so the final field gets exactly one value on every path.
        instrumenter = tmpInstrumenter;
    }
}
