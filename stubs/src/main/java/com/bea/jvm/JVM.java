/* Stand-in for JRockit's management API (com.bea.jvm), which exists on no current JVM: the running JVM. */
package com.bea.jvm;

public interface JVM {
    MemorySystem getMemorySystem();

    Machine getMachine();

    double getJVMLoad();

    ClassLibrary getClassLibrary();
}
