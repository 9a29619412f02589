/* Stand-in for JRockit's management API (com.bea.jvm), which exists on no current JVM: the JVM's memory system. */
package com.bea.jvm;

public interface MemorySystem {
    GarbageCollector getGarbageCollector();
}
