/*
 * Command-line tool that writes an instrumented copy of a class, by default java.lang.ClassLoader,
 * into a target directory. The constructor checks the target and builds a FileByteCodeOutput over
 * it and a ClassPathByteCodeSource over the search path. patchClassLoader reads the class from
 * that source, passes it through BCELCodeInstrumentor, and writes the result.
 */
package com.melsaro.opal.capture.patch;

import com.melsaro.opal.capture.inst.ClassLoaderInstrumenter;

import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

public class SimplePatchingTool
{
  public static ResourceBundle bundle;

  static
  {
    try
    {
      bundle = ResourceBundle.getBundle("mercuryClassConverter");
    }
    catch (Throwable t)
    {
      t.printStackTrace();
    }
  }

  private ByteCodeOutput output;

  private ByteCodeSource source;

  /**
   * Instruments java.lang.ClassLoader
   * 
   */
  public boolean patchClassLoader(String className)
  {
    BCELCodeInstrumentor instrumenter = new BCELCodeInstrumentor(new ClassLoaderInstrumenter());

    boolean returnVal = true;

    if (className == null)
    {
      className = ClassLoader.class.getName();
    }

    // first load up the class loader class
    byte[] oldBytes = source.getByteCode(className);
    // A class missing from every search-path element ends the run with false before anything is
    // written.
    if (oldBytes == null)
    {
      System.err.println(bundle.getString("noclass") + " " + className);
      return false;
    }
    // A null result, meaning no change or an IOException, is passed to output unchanged; anything
    // output throws is caught below and turns into false.
    byte[] newBytes = instrumenter.instrumentBytes(className, oldBytes);
    try
    {
      output.outputByteCode(className, newBytes);
    }
    catch (IOException ioe)
    {
      ioe.printStackTrace();
      returnVal = false;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      returnVal = false;
    }
    return returnVal;
  }

  /**
   * <code>usage: com.melsaro.opal.lr.patching.SimplePatchingTool target-dir class-path</code>
   * 
   * @param argv
   */
  public static void main(String[] argv) throws Exception
  {
    if (argv.length != 2)
    {
      System.err.println("Usage: com.melsaro.opal.capture.patch.SimplePatchingTool <target-dir> <search-path>");
      System.exit(1);
    }

    SimplePatchingTool spt = null;
    try
    {
      spt = new SimplePatchingTool(argv[0], argv[1]);
    }
    catch (Exception e)
    {
      System.err.println(e.getMessage());
      System.exit(1);
    }
    // Exit status 0 means the class was written, and 1 means any failure.
    System.exit(spt.patchClassLoader(null) ? 0 : 1);
  }

  public SimplePatchingTool(String targetPath, String classPath) throws Exception
  {
    File target = new File(targetPath);

    if (!target.exists()) throw new Exception(bundle.getString("nofile"));

    if (!target.canWrite()) throw new Exception(bundle.getString("nopermission"));

    // Splits on the platform separator, ':' or ';', so "lib/a.jar:classes" yields two entries;
    // countTokens is read before any token is used, so the array fits all of them.
    StringTokenizer st = new StringTokenizer(classPath, File.pathSeparator);

    File[] classPathFiles = new File[st.countTokens()];
    int i = 0;
    while (st.hasMoreTokens())
    {
      classPathFiles[i++] = new File(st.nextToken());
    }

    this.output = new FileByteCodeOutput(target);
    this.source = new ClassPathByteCodeSource(classPathFiles);
  }
}
