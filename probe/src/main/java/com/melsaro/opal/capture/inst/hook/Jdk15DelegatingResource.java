/*
 * Extends the delegating resource so the ByteBuffer path also passes class bytes through
 * InstrumenterProxy.preProcess before the class is defined, and forwards code signers to the
 * wrapped resource.
 */
package com.melsaro.opal.capture.inst.hook;

import com.melsaro.opal.capture.proxy.InstrumenterProxy;

import java.io.IOException;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.security.CodeSigner;

import jdk.internal.loader.Resource;

class Jdk15DelegatingResource extends Jdk14DelegatingResource {
    public ByteBuffer getByteBuffer() throws IOException {
        ByteBuffer bb = origRes.getByteBuffer();
        if (bb == null) {
            return null;
        }

        int len = bb.remaining();

        // call into the Instrumentation Proxy to have the bytes preprocessed
        String clsName = name.substring(0, name.length() - CLASS_EXT_LENGTH)
                             .replace('/', '.');
        // A heap buffer is preprocessed in place through its backing array from arrayOffset, and
        // the same buffer is returned; a direct buffer has no accessible array, so its remaining
        // bytes are copied out, preprocessed and returned in a newly wrapped buffer.
        if( bb.hasArray() ) {
            InstrumenterProxy.preProcess(urlClassLoader, clsName, bb.array(), bb.arrayOffset(), len);
            return bb;
        } else {
            byte[] newBytes = new byte[len];
            bb.get(newBytes, 0, newBytes.length);
                    InstrumenterProxy.preProcess
                            (urlClassLoader, clsName, newBytes, 0, newBytes.length);
            return ByteBuffer.wrap(newBytes);
        }
    }
    
    public CodeSigner[] getCodeSigners() {
        return origRes.getCodeSigners();
    }
    
    public Jdk15DelegatingResource(URLClassLoader urlClassLoader, Resource origRes, String className) {
        super(urlClassLoader, origRes, className);
    }

}
