package com.melsaro.opal.capture.patch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Outputs class bytes to a directory tree 
 * 
 */
class FileByteCodeOutput implements ByteCodeOutput {
    File baseDir;

    /**
     * @see com.melsaro.opal.capture.patch.ByteCodeOutput#outputByteCode(java.lang.String, byte[])
     */
    public void outputByteCode(String className, byte[] bytes)
									throws IOException {
        // Dots become path separators, so "com.foo.bar" is written to com/foo/bar.class under
        // baseDir.
        String fileName = className.replace('.',File.separatorChar) + ".class";
        
        File targetFile = new File(baseDir,fileName);
        File dir = targetFile.getParentFile();        
        dir.mkdirs();
        // Opening the stream truncates any existing file, so an earlier output of the same class
        // is replaced.
        FileOutputStream faos = new FileOutputStream(targetFile);        
        faos.write(bytes);
        faos.close();
    }

    /**
     * Create a class bytecode file under <code>f</code>.
     * For example, passing in the directory '/foo' will cause the
     * class "com.foo.bar" to be saved as '/foo/com/foo/bar.class'.
     * @param f The destination directory.  Does not have to exist, but should
     * be writable.
     */
    public FileByteCodeOutput(File f) {
        this.baseDir = f;        
    }

}
