/*
 * Stands in for a URLClassLoader's class path. Each overridden lookup forwards to the original
 * URLClassPath except getResource(String, boolean). There, names under the generated package are
 * answered from InstrumenterProxy.findGeneratedClass, and class resources found on the original
 * path come back wrapped so their bytes pass through preprocessing. The resource factory is chosen
 * once, when this class initializes, from the Java version.
 */
package com.melsaro.opal.capture.inst.hook;

import com.melsaro.opal.capture.api.IMethodSignature;
import com.melsaro.opal.capture.proxy.InstrumenterProxy;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;

import jdk.internal.loader.Resource;
import jdk.internal.loader.URLClassPath;

/**
 * MicUrlClassPath acts as a wrapper for a URLClassPath; it is installed into a
 * URLClassLoader's ucp field via reflection.
 *
 */
class MicUrlClassPath extends URLClassPath {

    private static final ResourceFactory  resourceFactory;

    static{
        String rfClass = "com.melsaro.opal.capture.inst.hook.Jdk14ResourceFactory";
        // This is a plain string comparison: "1.8.0" and "17" both sort at or after "1.5" and pick
        // the 1.5 factory, while "1.4.2" sorts before it.
        if( System.getProperty("java.version").compareTo("1.5") >= 0 ){
            rfClass = "com.melsaro.opal.capture.inst.hook.Jdk15ResourceFactory";
        }

        ResourceFactory rf = null;
        // If loading or instantiating the chosen class fails, the factory stays null.
        try{
            Class c = Class.forName( rfClass );
            rf = (ResourceFactory)c.newInstance();
        }
        catch( Exception e ){
            // leave the factory unset
        }
        resourceFactory = rf;
    }

    static private URL[] emptyArray = new URL[0];

    private URLClassPath origURLClassPath;

    /** The UrlClassLoader that this MicUrlCassPath is related to */
    private URLClassLoader urlClassLoader;

    public void addURL(URL url) {
        origURLClassPath.addURL(url);
    }

    public URL[] getURLs() {
        return origURLClassPath.getURLs();
    }

    public Enumeration getResources(String id) {
        return origURLClassPath.getResources(id);
    }

    public Enumeration getResources(final String id, final boolean fillList) {
        return origURLClassPath.getResources(id, fillList);
    }


    public Resource getResource(String id, boolean fillList) {
        // on a generated call, if this exists, grab this
        if( id.startsWith( IMethodSignature.PACKAGE_SIGNATURE)  ){
            // ok, its a generated id... ask the instrumenter for its bytes
            String className = id.substring(0, id.length()-6).replace('/', '.');
            // The class name drops the six-character ".class" suffix and turns slashes into dots,
            // so a/b/Foo.class becomes a.b.Foo; a null result means no such resource.
            byte[] bytes = InstrumenterProxy.findGeneratedClass( className, urlClassLoader);
            if( bytes == null ){
                return null;
            }
            return resourceFactory.createGeneratedBytesResource(id, bytes);
        }

        Resource res = origURLClassPath.getResource(id, fillList);

        // Only .class resources are wrapped for preprocessing; other resources return unchanged
        // and a miss returns null.
        if( res != null && id.endsWith(".class") ){
            return resourceFactory.createDelagatingResource(urlClassLoader, res, id);
        }
        else if( res != null ){
            return res;
        }

        return null;
    }

    public URL findResource(String name, boolean check) {
        return origURLClassPath.findResource(name, check);
    }

    public Enumeration findResources(String name, boolean check) {
        return origURLClassPath.findResources(name, check);
    }

    public Resource getResource(String name) {
        return origURLClassPath.getResource(name);
    }

    public MicUrlClassPath(URLClassLoader aUrlClassLoader, URLClassPath aOrigUrlClassPath) {
        // The superclass gets an empty URL list because lookups go to the wrapped path; a null
        // original is rejected at once.
        super(emptyArray, (java.security.AccessControlContext) null);

        if( aOrigUrlClassPath == null ){
            throw new NullPointerException( "null URLClassPath" );
        }

        origURLClassPath = aOrigUrlClassPath;
        urlClassLoader = aUrlClassLoader;
    }
}
