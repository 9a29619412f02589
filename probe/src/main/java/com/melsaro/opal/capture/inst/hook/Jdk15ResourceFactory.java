/*
 * Builds the resource variants that also offer ByteBuffers: delegating ones that preprocess class
 * bytes from a wrapped resource, and ones holding generated class bytes.
 */
package com.melsaro.opal.capture.inst.hook;

import java.net.URLClassLoader;

import jdk.internal.loader.Resource;

class Jdk15ResourceFactory implements ResourceFactory {
    public Resource createDelagatingResource(URLClassLoader urlClassLoader, Resource res, String className) {
        return new Jdk15DelegatingResource(urlClassLoader, res, className);
    }
    
    public Resource createGeneratedBytesResource( String className, byte[] bytes ){
        return new Jdk15GeneratedBytesResource(className, bytes);
    }
}
