package com.melsaro.opal.capture.inst.hook;

import com.melsaro.opal.capture.proxy.InstrumenterProxy;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.cert.Certificate;
import java.util.jar.Manifest;

import jdk.internal.loader.Resource;

/**
 * This resource represents the original target class and channels its bytes
 * through the InstrumenterProxy for preprocessing.
 * Created by Jdk14ResourceFactory in MicUrlClassPath.
 */
class Jdk14DelegatingResource extends Resource {

    /** The name of the class we are going to load */
    String name;

    /** The original resource */
    Resource origRes;

    /** The URLClassLoader we are going to delegate load to */
    URLClassLoader urlClassLoader;


    public byte[] getBytes() throws IOException {
        byte[] origBytes = origRes.getBytes();

        // call into the InstrumenterProxy to have the bytes preprocessed
        String clsName = name.substring(0, name.length() - CLASS_EXT_LENGTH)
                             .replace('/', '.');
        InstrumenterProxy
            .preProcess(urlClassLoader, clsName, origBytes, 0, origBytes.length);

        return origBytes;
    }

    public Manifest getManifest() throws IOException
    {
        return origRes.getManifest();
    }

    public Certificate[] getCertificates() {
        return origRes.getCertificates();
    }

    public String getName() {
        return origRes.getName();
    }

    public URL getURL() {
        return origRes.getURL();
    }

    public URL getCodeSourceURL() {
        return origRes.getCodeSourceURL();
    }

    public InputStream getInputStream() throws IOException {
        return origRes.getInputStream();
    }

    public int getContentLength() throws IOException {
        return origRes.getContentLength();
    }

    static final int CLASS_EXT_LENGTH = ".class".length();

    Jdk14DelegatingResource(URLClassLoader urlClassLoader, Resource origRes, String className) {
        this.origRes = origRes;
        this.name = className;
        this.urlClassLoader = urlClassLoader;
    }
}
