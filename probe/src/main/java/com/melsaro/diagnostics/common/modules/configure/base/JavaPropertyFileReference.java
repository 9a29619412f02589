/*
 * Binds one key in a Java properties file as a configuration reference. The constructor takes the
 * file name and key from args and loads the file. getValue rereads the file on every call, while
 * setValue and disable change the most recently loaded copy and save it. A missing file is only
 * logged and leaves an empty property set, whereas a read error becomes a ConfigurationException.
 */
package com.melsaro.diagnostics.common.modules.configure.base;

import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.modules.configure.api.IReference;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.ReflectionHelper;
import com.melsaro.diagnostics.common.util.exceptions.ConfigurationException;

import java.io.File;
import java.io.IOException;

public class JavaPropertyFileReference implements IReference {

  protected String key;
  protected String fileName;
  protected String originalFileName = null;
  protected PropertiesUtil properties;


  protected void load(String[] args) throws ConfigurationException {

    // At least two args are needed, and any beyond the second are ignored. The message lists the
    // given args quoted, each followed by a comma.
    if (args.length < 2) {
      String message = "You must create a JavaPropertyFileReference with two args: arg1 = file name, arg2 = property key. You specified "+args.length+" arguments.";
      for (int index = 0; index<args.length; index++) {
        message += "'";
        message += args[index];
        message += "', ";
      }
      throw new ConfigurationException(message);
    }

    key = args[1];
    fileName = args[0];

    queryLatestProperties();

  }

  public void setValue(Object value) throws ConfigurationException {
    // A null value throws NullPointerException from toString before anything is saved. Other
    // values are stored as their string form, so getValue returns a String.
    properties.setProperty(key, value.toString());
    try {
      saveProperties();
    } catch (IOException ioException) {
      // The IOException is kept as the cause here, while disable below keeps only its message.
      ConfigurationException configException = new ConfigurationException(ioException.getMessage());
      configException.initCause(ioException);
      throw configException;
    }
  }

  public Object getValue() throws ConfigurationException {
    queryLatestProperties();
    return properties.getProperty(key, null);
  }

  private void queryLatestProperties() throws ConfigurationException {
    // A fresh PropertiesUtil replaces the old one on each call, so changes written to the file by
    // others are picked up.
    properties = new PropertiesUtil(LoggerManager.getLogFactory());
    try {
      if (new File(fileName).exists()) {
        properties.load(fileName);
      } else {
        LoggerManager.warning(ReflectionHelper.getPackageName(getClass()),
                "Property file '" + fileName + "' doesn't exist!");
      }
    } catch (IOException ioe) {
      LoggerManager.severe(ReflectionHelper.getPackageName(getClass()), "Unable to load properties for " + key, ioe);
      throw new ConfigurationException("Unable to read modified property file : " + fileName);
    }
  }

  private void saveProperties() throws IOException {
    properties.save();
  }

  public void disable() throws ConfigurationException {
    // Removal acts on the copy from the last load, not on a fresh read of the file.
    properties.remove(key);
    try {
      properties.save();
    } catch (IOException ioException) {
      throw new ConfigurationException(ioException.getMessage());
    }
  }

  public JavaPropertyFileReference(String[] args) throws ConfigurationException {
    load(args);
  }
}
