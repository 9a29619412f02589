package com.melsaro.diagnostics.common.loader;

import com.melsaro.diagnostics.common.logging.LogFactory;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.util.IModuleLoaderHook;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * A classloader that looks up classes in its own URLs before delegating to
 * its parent, and grants all permissions to the classes it loads.
 */
public class ModuleClassLoader extends URLClassLoader {
    private static final PermissionCollection pc;

    static {
        pc = new Permissions();
        pc.add(new AllPermission());
    }

    private final String name;
    private final File installDir;    
    private final boolean canInstrument;
  
    private IModuleLoaderHook loaderHook;


    /**
     * Return a string of the form:
     * 
     * [name][canInstrument|cannotInstrument]
     */
    public String toString() {
        return new StringBuffer().append(name).append("[").append(canInstrument ? "canInstrument" : "cannotInstrument").append("]").toString();
    }

    /**
     * Checks if this classloader supports instrumentation
     * 
     * @return true if this classloader was created to support instrumentation
     */
    public boolean canInstrument() {
        return canInstrument;
    }
    
    /** Returns the install directory for this ClassLoader.
     * @return the install directory.
     */
    public File getInstallDir(){
        return installDir;
    }

    /**
     * Creates a module loader hook through the given classloader.
     * 
     * @param cl
     * @return the reference, or null if it could not be created.
     */
    public static IModuleLoaderHook getModuleLoaderHook(ClassLoader cl) {
        try {
            Class c = cl.loadClass("com.melsaro.diagnostics.common.util.ModuleLoaderHook");
            return (IModuleLoaderHook)c.newInstance();
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public synchronized IModuleLoaderHook getModuleLoaderHook() {
        if(loaderHook == null)
            loaderHook = getModuleLoaderHook(this);
        return loaderHook;
    }

    protected PermissionCollection getPermissions(CodeSource codesource) {
        return pc;
    }

    protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
        Class c = findLoadedClass(name);
        if(c != null)
            return c;
        
        try {
            c = findClass(name);
            if(c != null) {
                if(resolve)
                    resolveClass(c);
                return c;
            }
        } catch(NoClassDefFoundError ncdfe) {
            //fall through
        } catch(ClassNotFoundException cnfe) {
            //fall through
        }
        return super.loadClass(name, resolve);
    }

    //parse the string as a semicolon separated list of paths relative to basePath
    private static URL[] parseUrls(String s, String basePath, Logger logger) {
        if(s == null)
            return new URL[0];
        StringTokenizer sb = new StringTokenizer(s, ";");
        ArrayList urls = new ArrayList(4);
        while(sb.hasMoreTokens()) {
            try {
                String fileName = sb.nextToken();
                fileName = fileName.replace('/', File.separatorChar);
                File f = (new File(basePath, fileName)).getCanonicalFile();                
                urls.add(f.toURL());
            } catch(IOException ioe) {
                logger.severe("Error parsing path into URL: " + s, ioe);
            }
        }
        return (URL[])urls.toArray(new URL[urls.size()]);
    }
    
    /**
     * @param parent - the parent classloader to which class load requests will be delegated
     * @param name - the name of this classloader
     * @param base - the base directory from which relative paths in the paths parameter will be resolved
     * @param paths - a ';' separated list of paths relative to base
     * @param canInstrument - true if the ClassLoader supports instrumentation
     */
    protected ModuleClassLoader(String paths, ClassLoader parent, String name, String base, boolean canInstrument, LogFactory logFactory) {
        super(parseUrls(paths, base, logFactory.getLog(ModuleClassLoader.class)), parent);
        this.name = new StringBuffer().append(name).append(" ClassLoader").toString();
        this.installDir = new File(base);
        this.canInstrument = canInstrument;
    }
}
