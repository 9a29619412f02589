/*
 * Stand-in for JRockit's management API (com.bea.jvm), which exists on no current JVM.
 * JVMFactory.getJVM() answers from java.lang.management; its class library hands every class
 * that the JVM loads to the registered ClassPreProcessor through java.lang.instrument, whose
 * result replaces the bytes. As a -javaagent (agent argument = a class name) it plays JRockit's
 * -Xmanagement:class=NAME option: it creates that class once the agent is installed.
 * reprocessClasses runs loaded classes through the pre-processor again (retransformation).
 */
package com.bea.jvm;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class JVMFactory implements JVM, ClassLibrary, MemorySystem, GarbageCollector, Machine, CPU {

    private static final JVMFactory INSTANCE = new JVMFactory();
    private static Instrumentation instrumentation;

    private JVMFactory() {
    }

    public static JVM getJVM() {
        return INSTANCE;
    }

    public static void premain(String className, Instrumentation inst) throws Exception {
        instrumentation = inst;
        if (className != null && className.length() > 0)
            Class.forName(className, true, ClassLoader.getSystemClassLoader()).newInstance();
    }

    public MemorySystem getMemorySystem() {
        return this;
    }

    public Machine getMachine() {
        return this;
    }

    public ClassLibrary getClassLibrary() {
        return this;
    }

    public double getJVMLoad() {
        return osBean().getProcessCpuLoad();
    }

    public void setClassPreProcessor(final ClassPreProcessor preProcessor) {
        if (instrumentation == null)
            throw new IllegalStateException("no class library: start the JVM with -javaagent:<stubs jar>");
        instrumentation.addTransformer(new ClassFileTransformer() {
            public byte[] transform(ClassLoader loader, String className, Class redefined,
                                    ProtectionDomain domain, byte[] bytes) {
                return preProcessor.preProcess(loader, className, bytes);
            }
        }, instrumentation.isRetransformClassesSupported());
    }

    /** Hands the loaded classes of that name (e.g. "a.b.C") to the pre-processor again; returns how many. */
    public int reprocessClasses(String className) throws Exception {
        ArrayList classes = new ArrayList();
        Class[] loaded = instrumentation.getAllLoadedClasses();
        for (int i = 0; i < loaded.length; i++)
            if (loaded[i].getName().equals(className) && instrumentation.isModifiableClass(loaded[i]))
                classes.add(loaded[i]);
        if (classes.size() > 0)
            instrumentation.retransformClasses((Class[]) classes.toArray(new Class[classes.size()]));
        return classes.size();
    }

    public GarbageCollector getGarbageCollector() {
        return this;
    }

    public long getTotalGarbageCollectionCount() {
        long count = 0;
        for (Iterator i = ManagementFactory.getGarbageCollectorMXBeans().iterator(); i.hasNext();)
            count += Math.max(0, ((GarbageCollectorMXBean) i.next()).getCollectionCount());
        return count;
    }

    public long getTotalGarbageCollectionTime() {
        long time = 0;
        for (Iterator i = ManagementFactory.getGarbageCollectorMXBeans().iterator(); i.hasNext();)
            time += Math.max(0, ((GarbageCollectorMXBean) i.next()).getCollectionTime());
        return time;
    }

    /** The committed size of the young generation's eden space. */
    public long getNurserySize() {
        for (Iterator i = ManagementFactory.getMemoryPoolMXBeans().iterator(); i.hasNext();) {
            MemoryPoolMXBean pool = (MemoryPoolMXBean) i.next();
            if (pool.getName().indexOf("Eden") >= 0)
                return pool.getUsage().getCommitted();
        }
        return 0;
    }

    /** One CPU per available processor; each reports the host's CPU load. */
    public Collection getCPUs() {
        Collection cpus = new ArrayList();
        for (int i = Runtime.getRuntime().availableProcessors(); i > 0; i--)
            cpus.add(this);
        return cpus;
    }

    public double getLoad() {
        return osBean().getCpuLoad();
    }

    private static com.sun.management.OperatingSystemMXBean osBean() {
        return (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
    }
}
