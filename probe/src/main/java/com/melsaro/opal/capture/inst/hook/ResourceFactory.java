package com.melsaro.opal.capture.inst.hook;

import java.net.URLClassLoader;

import jdk.internal.loader.Resource;

/**
 * Creates the Resource wrappers of MicUrlClassPath for the running JDK: one that channels the
 * original class bytes through the instrumenter, and one that serves generated classes.
 */
interface ResourceFactory {
    Resource createDelagatingResource(URLClassLoader urlClassLoader, Resource res, String className);

    Resource createGeneratedBytesResource(String className, byte[] bytes);
}
