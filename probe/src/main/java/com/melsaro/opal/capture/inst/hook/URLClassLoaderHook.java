package com.melsaro.opal.capture.inst.hook;

import java.lang.reflect.Field;
import java.net.URLClassLoader;

import jdk.internal.loader.URLClassPath;

public class URLClassLoaderHook {

    /* debugging and verbose modes */
    private static final boolean DEBUG = false;

    public static final String CLASS_NAME = "com.melsaro.opal.capture.inst.hook.URLClassLoaderHook";
    public static final String HOOK_URL_CLASS_LOADER = "hookURLClassLoader";
    public static final String HOOK_URL_CLASS_LOADER_SIG = "(Ljava/net/URLClassLoader;)V";

    /**
     * Hook the URLClassLoader
     * <p>
     *
     * @param  urlClassLoader  The URLClassLoader we are inserting our hook for
     * </p>
     */
    public static void hookURLClassLoader(final URLClassLoader urlClassLoader) {
        try {
            // Get the UCP instance field from the ClassLoader
            Class clsToLookUp = URLClassLoader.class;
            Field ucpField = clsToLookUp.getDeclaredField("ucp");

            // Give ourselves access to the field
            ucpField.setAccessible(true);

            // Fetch our mic class path, and wrap it around our original one
            URLClassPath ucp = (URLClassPath)ucpField.get(urlClassLoader);

            if ( ucp instanceof MicUrlClassPath ) {
                // already hooked
                return;
            }

            MicUrlClassPath micClassPath = new MicUrlClassPath(urlClassLoader, ucp);

            // Now set the MicUrlClassPath instance for our URLClassLoader instance
            ucpField.set(urlClassLoader, micClassPath);
        }
        catch (NoSuchFieldException ex) {
            ex.printStackTrace();
        }
        catch (IllegalAccessException ex) {
            ex.printStackTrace();
        }
        catch (RuntimeException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Walk up the parent chain from the system ClassLoader; for each ClassLoader that is a
     * URLClassLoader, hook in our MicUrlClassPath
     */
    public static void hookSystemClassLoaders()
    {
        ClassLoader cl = ClassLoader.getSystemClassLoader();
        while (cl != null)
        {
            if ( cl instanceof URLClassLoader )
            {
                hookURLClassLoader( (URLClassLoader) cl);
            }
            cl = cl.getParent();
        }
    }
}
