/* Stand-in for JRockit's management API (com.bea.jvm), which exists on no current JVM: one CPU of the host. */
package com.bea.jvm;

public interface CPU {
    double getLoad();
}
