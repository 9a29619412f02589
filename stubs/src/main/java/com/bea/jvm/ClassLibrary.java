/* Stand-in for JRockit's management API (com.bea.jvm), which exists on no current JVM: the JVM's class library. */
package com.bea.jvm;

public interface ClassLibrary {
    void setClassPreProcessor(ClassPreProcessor preProcessor);

    int reprocessClasses(String className) throws Exception;
}
