/* Stand-in for JRockit's management API (com.bea.jvm), which exists on no current JVM: the host machine (a collection of CPU). */
package com.bea.jvm;

public interface Machine {
    java.util.Collection getCPUs();
}
