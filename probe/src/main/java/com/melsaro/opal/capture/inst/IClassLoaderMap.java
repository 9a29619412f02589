package com.melsaro.opal.capture.inst;

/**
 * Finds the instrumentation bookkeeping of a class loader.
 */
public interface IClassLoaderMap {
    ClassLoaderInfo getClassLoaderInfo(ClassLoader loader);
}
