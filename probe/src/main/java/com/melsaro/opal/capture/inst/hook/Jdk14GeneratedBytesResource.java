/*
 * Serves class bytes that were generated rather than read from the class path, as a Resource
 * handed back to the class loader. Name, content length, stream and bytes all come from the name
 * and array given to the constructor, while both URL methods build a fixed URL and return null
 * only if that construction throws.
 */
package com.melsaro.opal.capture.inst.hook;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import jdk.internal.loader.Resource;

/**
 * This resource represents generated classes;
 * Created by Jdk14ResourceFactory in MicUrlClassPath
 *
 */
class Jdk14GeneratedBytesResource extends Resource {

    /** Store a name for our generated resource */
    String className;

    /** Store our bytes for our generated resource */
    byte[] bytes;

    public String getName() {
        return className;
    }
    public URL getURL() {
        try
        {
            return new URL("http://localhost");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    public URL getCodeSourceURL() {
        try
        {
            return new URL("http://localhost");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Each call wraps the stored array in a new stream, so every reader starts at offset zero and
     * sees the same bytes that getBytes returns.
     */
    public InputStream getInputStream() throws IOException {
        return new ByteArrayInputStream(bytes);
    }

    public int getContentLength() throws IOException {
        return bytes.length;
    }

    public byte[] getBytes() throws IOException {
        return bytes;
    }

    Jdk14GeneratedBytesResource(String aClassName, byte[] aBytes ){
        this.bytes = aBytes;
        this.className = aClassName;
    }
}
