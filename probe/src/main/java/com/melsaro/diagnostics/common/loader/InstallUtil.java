package com.melsaro.diagnostics.common.loader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * This is a utility class with static functions to find files relative to
 * the install directory.
 */
public abstract class InstallUtil {
    static final public  String CONFIG_DIR = new StringBuffer().append("etc").append(File.separator).toString();
    static private List classPathSearchList = new ArrayList();

    static {
        String classPath = System.getProperty("java.class.path");
        if(classPath == null)
          classPath = "";
        String bootClassPath = System.getProperty("sun.boot.class.path");
        if(bootClassPath == null)
          bootClassPath = "";
        String fullPath = bootClassPath + File.pathSeparatorChar + classPath;
        StringTokenizer parser = new StringTokenizer(fullPath, File.pathSeparatorChar + "\"");
        while(parser.hasMoreTokens()) 
          classPathSearchList.add(parser.nextToken());
    }    

    /**
     * @return The directory where the system is installed, or null if we
     * cannot determine it.
     * @param fileName
     */
    public static File getInstallDir(String fileName) {
        File installDir = null;
        if (installDir == null) {
            // See if we have an mic.install.dir system property. If so, use it.
                String installDirProperty = System.getProperty("mic.install.dir");
                if (installDirProperty != null) {
                    installDir = new File(installDirProperty);
                    return installDir;
                }

            String classPath = System.getProperty("sun.boot.class.path", "");
            //add the rest of the java class path to the classPath string.
            String normalPath = System.getProperty("java.class.path");
            if (normalPath != null) {
                classPath += (File.pathSeparator + normalPath);
            }


            // Get the name of this class as a resource name (filename of a .class file
            // relative to a root class path directory).
            String thisClassPath =  new StringBuffer().append(
                    InstallUtil.class.getName().
                            replace('.', File.separatorChar)).append(".class").toString();

            // Go through the list of elements of the class path, looking for the
            // class file of this class. When found, go up two directories to get 
            // the root of the installation.
            StringTokenizer pathTokenizer = new StringTokenizer(classPath, File.pathSeparator);

            while (pathTokenizer.hasMoreTokens()) {
                try {
                    File pathElement = new File(pathTokenizer.nextToken()).getAbsoluteFile();
                    File thisClassFile = new File(pathElement, thisClassPath);
                    File dir;
                    if (thisClassFile.exists()) {
                        // Go up two:
                        dir = pathElement.getParentFile().getParentFile();
                    }
                    else {
                        // Maybe this class is running out of the etc dir
                        dir = pathElement.getParentFile();
                        File file = new File(dir, fileName);
                        if(!file.exists()) // We don't seem to be in the right place either
                           dir = dir.getParentFile();
                    }
                    //make sure we have a valid installDir.
                    File file = new File(dir, fileName);
                    if (file.exists()) {
                        installDir = dir;
                        return installDir;
                    }
                } catch (RuntimeException re) {
                    System.err.println("RuntimeException searching for installDir");
                    re.printStackTrace();
                    System.err.flush();
                }
            }
        }

        return installDir;
    }


    /**
     * @return The directory where the system is installed, or null if we
     * cannot determine it.
     */
    protected static File getInstallDir() {
        return getInstallDir(CONFIG_DIR);
    }

    /**
     * Resolves the given path against the "etc" directory of the
     * installation directory.
     *
     * @param filePathRelativeToInstallDirectory path to the file relative to the "etc" directory
     * @return A <code>File</code> reference to the file in question
     */
    public static File getConfigFile(String filePathRelativeToInstallDirectory) {
        File configDir = new File(getInstallDir(), InstallUtil.CONFIG_DIR);
        return new File(configDir, filePathRelativeToInstallDirectory);
    }
}
