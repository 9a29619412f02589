/*
 * Finds class-file bytes along a search path of directories, JAR files and the running JDK's
 * module image. The constructor turns each path element into a Loader once. getByteCode maps a
 * class name to a resource path and asks the loaders in path order, returning the first hit.
 * JarLoader keeps its JarFile open, so dispose must be called after the last lookup.
 */
package com.melsaro.opal.capture.patch;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

class ClassPathByteCodeSource implements ByteCodeSource {	
	public void dispose() {
	    for(int i = 0; i < loaders.length; i++) {
	        loaders[i].dispose();
	    }
	}
											   
	
	/**
	 * Drops elements that do not exist or that get no loader, so the array can be shorter than
	 * classpath but keeps its order.
	 */
	private static Loader[] createLoaders(File[] classpath) {
	    ArrayList rv = new ArrayList(classpath.length);
	    for(int i = 0; i<classpath.length;i++) {
	        if(classpath[i].exists()) {
	            Loader l = Loader.createLoader(classpath[i]);
	            if(l != null) rv.add(l);
	        }
	    }	    
	    return (Loader[])rv.toArray(new Loader[0]);
	}
	
	public byte[] getByteCode(String class_name) {
	    // For example, "java.lang.String" becomes "java/lang/String.class", the form that all
	    // three loaders take.
	    String fileName = class_name.replace('.','/') + ".class";

	    // Earlier path elements win: a class present in two entries is read from the first.
	    for(int i = 0; i < loaders.length; i++) {
	        byte[] bytes;
	        if((bytes = loaders[i].getBytes(fileName)) != null) {
	            return bytes;
	        }
	    }	    
	    return null;	
	}
	
	
	/** Classpath
	 */
	Loader[] loaders;

	public ClassPathByteCodeSource(File[] classPath) {
	    this.loaders = createLoaders(classPath);
	}
	
	
	private static abstract class Loader {
	   void dispose() {}
	    
	    /**
	     * @param fileName For example, "java/lang/String.class"
	     * @return Bytes of class
	     */
	    abstract byte[] getBytes(String fileName);
	    
	    /**
	     * Create a loader for a file which is either a JAR file or a directory
	     *
	     */
	    static Loader createLoader(File f) {
	        // Only a directory, a file named exactly modules, or a name ending in .jar gets a
	        // loader; anything else, or a JAR that cannot be opened, yields null.
	        try {
	            if(f.isDirectory()) {
	                return new FileLoader(f);
	            } else if(f.getName().equals("modules")) {
	                // The modules file itself is never read; JrtLoader serves classes through the
	                // platform class loader of the JDK running this code.
	                return new JrtLoader();
	            } else {
	                String name = f.getName();
		            if(name.endsWith(".jar"))
		                return new JarLoader(f);
	            }
	        } catch(IOException willHappen) {
	        }
	        
	        return null;
	    }
	}
	
	private static class FileLoader extends Loader {
	    private File dir;

	    /**
	     * @see com.melsaro.opal.capture.patch.ClassPathByteCodeSource.Loader#getBytes(java.lang.String)
	     */
	    byte[] getBytes(String fileName) {
	        try {
	            File f = new File(dir, fileName);
	            
	            if(!f.exists()) return null;
	            
	            FileInputStream is = new FileInputStream(f);
	            try {
	            
	            long length;
	            // A file too large for a Java array is treated as absent.
	            if((length = f.length()) > Integer.MAX_VALUE)
	                return null;
	            byte[] bytes = new byte[(int)length];
	            is.read(bytes);
	            return bytes;
	            } finally {
	                // Runs on every path, including the early return above.
	                is.close();
	            }
	        } catch(IOException e) {
	            e.printStackTrace();
	        }
	        return null;
	    }
	    /**
	     * Create a file loader for the given file.
	     * 
	     * @param f A directory
	     */
	    public FileLoader(File f) {	        
	        this.dir = f;
	    }

	}
	
	
	/** Reads the classes of the running JDK's modules (jrt:/), for a search path element that is its lib/modules image. */
	private static class JrtLoader extends Loader {
	    byte[] getBytes(String fileName) {
	        try {
	            InputStream is = ClassLoader.getPlatformClassLoader().getResourceAsStream(fileName);
	            if(is == null) return null;
	            try {
	                return is.readAllBytes();
	            } finally {
	                is.close();
	            }
	        } catch(IOException e) {
	            e.printStackTrace();
	        }
	        return null;
	    }
	}

	private static class JarLoader extends Loader {
	    JarFile jarFile;

	    /**
	     * Closes the JarFile opened in the constructor, so this loader cannot serve lookups
	     * afterwards.
	     */
	    void dispose() {
	        try {
                jarFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
	    }
	    /**
	     * @see com.melsaro.opal.capture.patch.ClassPathByteCodeSource.Loader#getBytes(java.lang.String)
	     */
	    byte[] getBytes(String fileName) {
	        try {
	            JarEntry entry = jarFile.getJarEntry(fileName);
	            
	            if(entry == null)
	                return null;
	            long lsize = entry.getSize();
	            
	            if(lsize > Integer.MAX_VALUE)
	                return null;
	            int size = (int)lsize;
	            
		        byte[] bytes = new byte[size];
		        InputStream is = jarFile.getInputStream(entry);
	            // A single read may return fewer bytes than asked, so reading loops; for a
	            // 5000-byte entry, a read of 4096 bytes can be followed by one of 904. A negative
	            // result means the stream ended early, and the entry is treated as missing.
	            int nRead = 0;
	            // read until all bytes are read.
	            while(nRead < size) {
	            	int read = is.read(bytes, nRead, size-nRead);
	            	if(read < 0) return null;
	                nRead += read;
	            }
	            return bytes;
	        } catch(IOException e) {
	            e.printStackTrace();
	        }
	        return null;
	    }
	    
	    public JarLoader(File f) throws IOException {
	        // The false argument turns off signature verification for entries read from this JAR.
	        jarFile = new JarFile(f,false);
	    }
	}
}
