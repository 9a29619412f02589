/* Stand-in for JRockit's management API (com.bea.jvm), which exists on no current JVM: the class pre-processor that JRockit hands each loading class to. */
package com.bea.jvm;

public interface ClassPreProcessor {
    byte[] preProcess(ClassLoader loader, String className, byte[] bytes);
}
