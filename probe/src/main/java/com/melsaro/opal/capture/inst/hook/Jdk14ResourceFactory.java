package com.melsaro.opal.capture.inst.hook;

import java.net.URLClassLoader;

import jdk.internal.loader.Resource;

/**
 * Factory of Resources
 * Only used if we are using Jdk14ResourceFactory in MicUrlClassPath
 */
class Jdk14ResourceFactory implements ResourceFactory {
    public Resource createDelagatingResource(URLClassLoader urlClassLoader, Resource res, String className) {
        return new Jdk14DelegatingResource(urlClassLoader, res, className);
    }


    public Resource createGeneratedBytesResource( String className, byte[] bytes ){
            return new Jdk14GeneratedBytesResource(className, bytes);
    }
}
