/* Stand-in for JRockit's management API (com.bea.jvm), which exists on no current JVM: the garbage collector's figures. */
package com.bea.jvm;

public interface GarbageCollector {
    long getTotalGarbageCollectionCount();

    long getTotalGarbageCollectionTime();

    long getNurserySize();
}
