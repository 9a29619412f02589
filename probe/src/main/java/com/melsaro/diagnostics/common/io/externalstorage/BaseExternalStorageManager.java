/*
 * Module object that sets up external storage. start reads two log-throttling intervals from the
 * module properties, prepares the storage directory, and registers the subclass's metrics with the
 * monitor. storageException counts each failure in those metrics and logs it through a throttled
 * logger, with separate keys and intervals for IOExceptions and for other throwables. Subclasses
 * supply the metrics object and the hooks that run on a freshly created or an already existing
 * directory.
 */
package com.melsaro.diagnostics.common.io.externalstorage;

import com.melsaro.diagnostics.common.loader.AbstractModuleObject;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.modules.monitoring.IMonitor;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.io.File;
import java.io.IOException;

public abstract class BaseExternalStorageManager extends AbstractModuleObject {
  /**
   * Both intervals keep these 30000 defaults until start reads the properties, so failures
   * reported earlier are logged with the defaults.
   */
  protected long ioExceptionLogInterval = 30000;
  protected long throwableLogInterval = 30000;
  protected File storageDir;

  public abstract ExternalStorageMetrics getMetrics();

  protected abstract void storageDirectoryCreated(File storageDir) throws IOException;
  protected abstract void cleanStorageDirectory(File storageDir) throws IOException;

  public void start(IMonitor monitor) throws IOException {
    PropertiesUtil properties = getModule().getModuleProperties();
    ioExceptionLogInterval = properties.getTimeDurationProperty("externalstorage.ioexception.log.interval", 30000);
    throwableLogInterval = properties.getTimeDurationProperty("externalstorage.throwable.log.interval", 30000);
    // storageDir stays null when the directory property is unset or empty, and then neither
    // subclass hook runs.
    storageDir = prepareStorageDirectory(properties);
    getMetrics().registerMetrics(monitor);
  }

  /**
   * Synchronized so counter updates and logger lookups from concurrent failing writers are
   * serialized.
   */
  public synchronized void storageException(Throwable e) {
    if (e instanceof IOException) {
      getMetrics().totalIOExceptions.increment();
      IOException ioe = (IOException) e;
      InfrequentLogger l = InfrequentLogger.getInfrequentLogger(Loggers.EXTERNALSTORAGE,
          "es-io-exception", null, ioExceptionLogInterval);
      l.warning("error writing node to external storage, some data may be lost", ioe);
    } else {
      getMetrics().totalThrowables.increment();
      InfrequentLogger l = InfrequentLogger.getInfrequentLogger(Loggers.EXTERNALSTORAGE,
          "es-throwable-exception", null, throwableLogInterval);
      l.severe("error writing node to external storage, some data may be lost", e);
    }
    // ThreadDeath is counted and logged as a severe throwable, then rethrown so the thread still
    // terminates; every other throwable is absorbed here.
    if (e instanceof ThreadDeath) {
      throw (ThreadDeath) e;
    }
  }

  private File prepareStorageDirectory(PropertiesUtil properties) throws IOException {
    String storageDirProperty = properties.getResolvedProperty("externalstorage.directory", null);
    File storageDir = null;

    if ((storageDirProperty != null) && !storageDirProperty.equals("")) {
      storageDir = new File(storageDirProperty);
      // A relative path is resolved against the module loader's install directory; for example,
      // "data/es" becomes a data/es directory under that install directory.
      if (!storageDir.isAbsolute()) {
        storageDir = new File(getModuleLoader().getInstallDir(), storageDirProperty);
      }
      if (!storageDir.exists()) {
        // A failed mkdirs throws before the hook runs, so storageDirectoryCreated is only called
        // for a directory created by this method.
        if (!storageDir.mkdirs())
          throw new IOException("unable to create storage directory " + storageDir.getAbsolutePath());

        storageDirectoryCreated(storageDir);
      } else {
        // clean up already existing directory
        cleanStorageDirectory(storageDir);
      }
    }

    return storageDir;
  }
}
