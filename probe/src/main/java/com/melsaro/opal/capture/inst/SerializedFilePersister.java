/*
 * Stores one ClassDetail per class as a binary file in a directory tree, where each dotted class
 * name becomes a nested path ending in ".map", so packages turn into subdirectories. Each file
 * holds a format version int followed by the ClassDetail's own serialized form. A wrong version,
 * an I/O error or any other throwable while reading deletes the file and yields null. The root
 * directory comes from the constructor or from initialize, which places it under the log
 * directory. Listing, package browsing and paged update queries walk that tree and turn file paths
 * back into class names, and main prints matching files from the command line.
 */
package com.melsaro.opal.capture.inst;

import com.melsaro.diagnostics.common.loader.AbstractModuleObject;
import com.melsaro.diagnostics.common.loader.IModule;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.opal.capture.LogDirectoryProvider;
import com.melsaro.opal.capture.api.ILoggerDefines;
import com.oroinc.text.regex.MalformedPatternException;
import com.oroinc.text.regex.Pattern;
import com.oroinc.text.regex.PatternCompiler;
import com.oroinc.text.regex.PatternMatcher;
import com.oroinc.text.regex.Perl5Compiler;
import com.oroinc.text.regex.Perl5Matcher;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

/**
 * IClassMapPersister implementation persisting the data to a set
 * of serialized files. The serialized files form a tree hierarchy
 * of classes.
 *
 */
public class SerializedFilePersister extends AbstractModuleObject
                                     implements IClassMapPersister, ILoggerDefines {

    // Configuration property name
    private static final String PERSISTENCE_DIR = "class.map.persistance.dir";

    /**
     * Appended to every class file name; fileToClassName cuts the path at the first occurrence of
     * this text.
     */
    private static final String FILE_EXT = ".map";

    /**
     * Written as the first int of every file; loadClassDetail deletes any file whose leading int
     * differs.
     */
    private static final int FILE_FORMAT_VERSION = 1;

    /**
     * Root of the class tree; with the no-arg constructor it stays null until initialize runs.
     */
    private File classMapDirectory;

    /**
     * Leaves the directory unset; initialize supplies it from the module's log directory.
     */
    public SerializedFilePersister() {
    }

    /**
     * Used by main to read an existing tree without module initialization.
     */
    public SerializedFilePersister(File classMapDirectory) {
        this.classMapDirectory = classMapDirectory;
    }

    /**
     * Persist the classDetail to the persistent store.
     * If there is already a ClassDetail for this class, it will be replaced.
     */
    public synchronized void update(ClassDetail classDetail) {
        try {
            // For example "com.a.B" maps to <root>/com/a/B.map.
            File file = classNameToFile(classDetail.className);

            // The first write for a class in a new package creates the package directories.
            File parent = file.getParentFile();
            if (!parent.exists())
                parent.mkdirs();

            // Opening the file truncates any existing content, which is how an earlier detail for
            // the class is replaced.
            FileOutputStream fos = new FileOutputStream(file);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            DataOutputStream dos = new DataOutputStream(bos);
            // Leaves dos as the only handle, so closing it flushes and closes the buffered and
            // file streams beneath it.
            fos = null;
            bos = null;
            try {
                // The version goes first because loadClassDetail checks it before handing the
                // stream to ClassDetail.read.
                dos.writeInt(FILE_FORMAT_VERSION);
                classDetail.write(dos);
            }
            finally {
                dos.close();
                dos = null;
            }
        }
        catch (IOException ioe) {
            // Failures are only logged and the caller is not told, so the class simply stays
            // unmapped or keeps a partial file that the next read discards.
            LoggerManager.log("com.melsaro.opal.capture.inst",
                              Logger.SEVERE,
                              "I/O error updating class map with " + classDetail.className,
                              ioe);
        }
    }

    /**
     * Delete the class detail for a given class
     * @param className
     */
    public synchronized void delete(String className) {
        File file = classNameToFile(className);
        // The result of delete is ignored, so deleting a class that was never stored is not an
        // error.
        file.delete();
    }

    /**
     * Find the ClassDetail structure for a given class name.
     */
    public synchronized ClassDetail find(String className) {
        // Returns null for a class with no file, and also for an unreadable file, which
        // loadClassDetail deletes as it goes.
        File file = classNameToFile(className);
        return loadClassDetail(file);

    }

    public synchronized ClassDetail loadClassDetail(File file) {
        ClassDetail classDetail = null;

        // Consumed by the outer finally so that every failure path removes the file and forces a
        // null result.
        boolean deleteFileOnError = false;
        try {
            FileInputStream fis = new FileInputStream(file);
            BufferedInputStream bis = new BufferedInputStream(fis);
            DataInputStream dis = new DataInputStream(bis);
            fis = null;
            bis = null;
            try {
                int version = dis.readInt();

                // Any other version is treated like corrupt content: the file is deleted and null
                // returned.
                if (version != FILE_FORMAT_VERSION) {
                    // Unknown format version: discard the file
                    deleteFileOnError = true;
                    classDetail = null;
                    return null;
                }
                classDetail = new ClassDetail();
                classDetail.read(dis);

                return classDetail;
            }

            finally {
                // If close throws after a successful read, that IOException replaces the pending
                // return, the outer catch marks the file, and the result becomes null.
                dis.close();
                dis = null;
            }
        }
        catch (FileNotFoundException fnfe) {
             // nothing to do
        }
        catch (IOException ioe) {
            // Truncated or corrupt content; deleting it lets the next update write a fresh file.
            deleteFileOnError = true;
            LoggerManager.log("com.melsaro.opal.capture.inst",
                              Logger.WARNING,
                              "I/O error reading " + file + ", file will be recreated",
                              ioe);
        }
        catch (Throwable th) {
            // Also catches runtime exceptions and errors thrown from ClassDetail.read, so a bad
            // file cannot escape as an exception.
            deleteFileOnError = true;
            LoggerManager.log("com.melsaro.opal.capture.inst",
                              Logger.SEVERE,
                              "error reading " + file + ", file will be recreated",
                              th);
        }
        finally {
            // Runs after every path, overriding even a detail that was fully read when a later
            // step failed.
            if (deleteFileOnError) {
                file.delete();
                classDetail = null;
            }
        }
        return classDetail;
    }

    /**
     * Return all the class names currently mapped.
     * @return A List of java.lang.String objects.
     */

    public List getClassNames() {
        // The TreeSet sorts the names and drops duplicates, so the list comes back in alphabetical
        // order.
        TreeSet classNames = new TreeSet();
        findClasses(classMapDirectory, classNames);
        return new LinkedList(classNames);
    }

    public IPersistedPackage getRootPackage() {
        // The root package has an empty name and reports an empty full name.
        return new PersistedPackageImpl(classMapDirectory, "");
    }

    /**
     * Paging state passed down the recursive walk: the output list, the cutoff time, the page
     * size, a resume marker that is cleared once passed, and hasNext, which is set when the walk
     * stops with entries left.
     */
    private class FindUpdatesCriteria {
        private List classDetails;
        private long lastRefreshProbeTime;
        private String startAfterClassName;
        private int count;
        private boolean hasNext;

        private FindUpdatesCriteria(List classDetails, long lastRefreshProbeTime, int count, String startAfterClassName) {
            this.classDetails = classDetails;
            this.lastRefreshProbeTime = lastRefreshProbeTime;
            this.count = count;
            this.startAfterClassName = startAfterClassName;
        }
    }

    public synchronized ClassMapUpdates getClassMapUpdates(long lastRefreshProbeTime, int count, String startAfterClassName) {
        if (count == 0) {
            // A count of 0 asks for the default page size of 200.
            count = 200; // default
        }
        List classDetails = new ArrayList();
        FindUpdatesCriteria criteria = new FindUpdatesCriteria(classDetails, lastRefreshProbeTime, count, startAfterClassName);
        // Traversal follows listFiles order at each level, and the resume marker is matched by
        // class name within that order.
        findModifiedClasses(classMapDirectory, criteria);
        return new ClassMapUpdates(classDetails, criteria.hasNext);
    }


    /**
     * One directory of the tree; ordering, equality and hash use only its short directory name.
     */
    private class PersistedPackageImpl implements IPersistedPackage, Comparable {
        final File rootDir;
        final String name;

        public PersistedPackageImpl(File rootDir, String name) {
            this.rootDir = rootDir;
            this.name = name;
        }

        public String getFullName() {
            // Identity comparison: only the object built by getRootPackage holds the very same
            // File as the root.
            if (rootDir == classMapDirectory) {
                return "";
            }
            // A directory has no ".map" suffix, so only the root is stripped, e.g. <root>/com/a
            // becomes "com.a".
            return fileToClassName(rootDir);
        }

        public String getName() {
            return name;
        }

        public Collection getChildClassNames() {
            File[] files = rootDir.listFiles();
            Collection childClassNames = new TreeSet();
            // Every non-directory entry is reported as a class, whatever its extension.
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                if (!file.isDirectory()) {
                    childClassNames.add(fileToClassName(file));
                }
            }
            return childClassNames;
        }

        public IPersistedPackage[] getChildPackages() {
            File[] files = rootDir.listFiles();
            // Sorted by compareTo on the short name, which is unique within one directory.
            TreeSet childPackages = new TreeSet();
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                if (file.isDirectory()) {
                    childPackages.add(new PersistedPackageImpl(file, file.getName()));
                }
            }
            return (IPersistedPackage[]) childPackages.toArray(new IPersistedPackage[childPackages.size()]);
        }

        public int compareTo(Object o) {
            return name.compareTo(((PersistedPackageImpl) o).name);
        }

        public boolean equals(Object o) {
            return name.equals(((PersistedPackageImpl) o).name);
        }

        public int hashCode() {
            return name.hashCode();
        }
    }

    private File classNameToFile(String className) {
        String fileName = className.replace('.', '/');
        // Example: root /logs/classmap and "com.a.B" give /logs/classmap/com/a/B.map.
        return new File(classMapDirectory + File.separator + fileName + FILE_EXT);
    }

    /**
     * Example: /logs/classmap/com/a/B.map is cut at ".map" to /logs/classmap/com/a/B, loses the
     * root and one separator to become com/a/B, and ends as "com.a.B".
     */
    private String fileToClassName(File file) {
        String className = file.toString();
        int ext = className.indexOf(FILE_EXT);
        if (ext != -1) {
            className = className.substring(0, ext);
        }

        // get rid of root folder
        className = className.substring(classMapDirectory.toString().length()+1);

        className = className.replace('/', '.');
        // Both separators are replaced so paths built on Windows convert as well.
        className = className.replace('\\', '.');
        return className;
    }

    private void findClasses(File dirToSearch, TreeSet classNames) {
        File[] files = dirToSearch.listFiles();
        // listFiles returns null when the path is not a readable directory; that is treated as
        // empty.
        if (files == null) return;
        for (int fileIndex = 0; fileIndex < files.length; fileIndex++) {
            if (files[fileIndex].isDirectory()) {
                findClasses(files[fileIndex], classNames);
            } else {
                classNames.add(fileToClassName(files[fileIndex]));
            }
        }
    }

    private void findModifiedClasses(File dirToSearch, FindUpdatesCriteria criteria) {
        File[] files = dirToSearch.listFiles();
        if (files == null) return;

        for (int fileIndex = 0; fileIndex < files.length; fileIndex++) {
            // Checked before each entry, including after returning from a subdirectory, so a full
            // page stops the whole walk and marks that entries remain.
            if (criteria.classDetails.size() >= criteria.count) {
                if (fileIndex != files.length) { // this wasn't the last one...
                    criteria.hasNext = true;
                }
                return;
            }
            if (files[fileIndex].isDirectory()) {
                findModifiedClasses(files[fileIndex], criteria);
            } else {
                String className = fileToClassName(files[fileIndex]);

                // While a resume marker is set, entries are skipped; the marked class is skipped
                // too, so with marker "com.a.B" collection starts at the next file after B.map.
                if (criteria.startAfterClassName != null && !criteria.startAfterClassName.equals("")) {
                    if (criteria.startAfterClassName.equals(className)) { // resume gathering after this class
                        criteria.startAfterClassName = null;
                    }
                    continue;
                } else { // we are gathering the list
                    long fileTime = files[fileIndex].lastModified();
                    // Only files modified strictly after the client's last refresh time, both in
                    // milliseconds, are loaded into the page.
                    if (fileTime > criteria.lastRefreshProbeTime) {
                        ClassDetail classDetail = loadClassDetail(files[fileIndex]);
                        criteria.classDetails.add(classDetail);
                    }
                }
            }
        }
    }



    /**
     * Run from the command line to print the contents of the persisted class detail files.
     * The first argument is the directory to list, the optional second one a regular
     * expression the file names have to match.
    **/
    public static void main(String args[]) {
        // With no arguments the current directory is listed.
        String classMapDir = ".";
        if (args.length >= 1) {
            classMapDir = args[0];
        }

        File dir = new File(classMapDir);

        Pattern p = null;
        PatternMatcher m = null;
        // Jakarta ORO Perl5 regex; the default ".*" matches every file name.
        PatternCompiler compiler = new Perl5Compiler();
        try {
            if (args.length > 1) {
                p = compiler.compile(args[1]);
            } else {
                p = compiler.compile(".*");
            }
            m = new Perl5Matcher();
        } catch (MalformedPatternException mpe) {
            // Only reachable when a second argument was given, since the default pattern always
            // compiles.
            System.out.println("Invalid regular expression: " + args[1]);
            System.exit(1);
        }

        if (!dir.isDirectory()) {
            System.out.println("Not a directory: " + classMapDir);
            System.exit(1);
        }
        // The persister is built on the given directory so loadClassDetail can be reused without
        // initialize.
        printClassDetails(new SerializedFilePersister(dir), dir, p, m);
    }

    /** Prints the class details of the .map files under dir whose names match p. */
    private static void printClassDetails(SerializedFilePersister persister, File dir, Pattern p, PatternMatcher m) {
        // Recurses through subdirectories and prints only ".map" files whose bare file name, not
        // path, fully matches the pattern.
        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++) {
            String name = files[i].getName();
            if (files[i].isDirectory()) {
                printClassDetails(persister, files[i], p, m);
            } else if (name.endsWith(FILE_EXT) && m.matches(name, p)) {
                System.out.println(files[i]);
                // loadClassDetail deletes unreadable files, so even this print tool removes
                // corrupt entries.
                ClassDetail classDetail = persister.loadClassDetail(files[i]);
                if (classDetail != null) {
                    classDetail.print();
                }
                System.out.println("");
            }
        }
    }




    public void initialize(IModule module) {
        super.initialize(module);

        LogDirectoryProvider ldp = (LogDirectoryProvider) module.getObjectByType(LogDirectoryProvider.class);

        // The tree lives at <logdir>/classmap/ and is created at once, so later writes only add
        // package directories.
        String dirName = ldp.getLogDir() + File.separator + "classmap" + File.separator;

        classMapDirectory = new File(dirName);
        classMapDirectory.mkdirs();
    }


}
