/*
 * Builds the logging backend: installLogFactory reads a handler class name from the properties,
 * creates that class by reflection with the properties and the loader's install directory, and
 * registers the result with LoggerManager. The constructor stores the optional override first and
 * then installs at once, so the override can rewrite properties before the handler is chosen.
 * initialize later hands the same factory to the module loader.
 */
package com.melsaro.diagnostics.common.logging.module;

import com.melsaro.diagnostics.common.loader.AbstractModule;
import com.melsaro.diagnostics.common.loader.ModuleLoader;
import com.melsaro.diagnostics.common.logging.ILoggerModule;
import com.melsaro.diagnostics.common.logging.LogFactory;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.logging.simple.FileLogger;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.ReflectionHelper;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

public class LoggerModule extends AbstractModule implements ILoggerModule {
  private LogFactory logger;

  public void initialize() {
    super.initialize();
    ModuleLoader moduleLoader = getModuleLoader();
    // logger may still be null here if installation was skipped or failed.
    if (moduleLoader != null)
      moduleLoader.setLogFactory(logger);
  }

  public void installLogFactory() {
    installLogFactory(getModuleProperties(), getModuleLoader());
  }

  // subclasses can use this method to install the logger
  public final void installLogFactory(PropertiesUtil properties, ModuleLoader moduleLoader) {
    if (override != null)
      override.overrideProperties(this, properties);
    String loggerHandlerName = properties.getProperty("handler", FileLogger.class.getName());
    // A null or empty handler name skips installation, and logger keeps its previous value, which
    // is null when called from the constructor.
    if (loggerHandlerName == null || loggerHandlerName.length() <= 0) return;
    try {
      Class handlerClass = Class.forName(loggerHandlerName);
      File installDir = null;
      if (moduleLoader != null)
        installDir = moduleLoader.getInstallDir();
      // The arguments for ReflectionHelper.newInstance are keyed by type; the File entry is null
      // when no module loader is given.
      Map arguments = new HashMap();
      arguments.put(PropertiesUtil.class, properties);
      arguments.put(File.class, installDir);
      logger = (LogFactory) ReflectionHelper.newInstance(handlerClass, arguments);
      LoggerManager.installLogFactory(logger);
    } catch (InvocationTargetException ite) {
      Throwable t = ite.getTargetException();
      LoggerManager.warning("logger.module", "Failed to instantiate the named logger : " + loggerHandlerName, t);
    } catch (Exception e) {
      LoggerManager.severe("logger.module", "Failed to instantiate the named logger : " + loggerHandlerName, e);
    }
  }

  private final ILoggingPropertiesOverride override;

  public LogFactory getLogFactory() {
    return logger;
  }

  public LoggerModule(PropertiesUtil properties, ModuleLoader moduleLoader) {
      this(properties, moduleLoader, null);
  }

  public LoggerModule(PropertiesUtil properties, ModuleLoader moduleLoader, ILoggingPropertiesOverride override) {
    this.override = override;
    installLogFactory(properties, moduleLoader);
  }
}
