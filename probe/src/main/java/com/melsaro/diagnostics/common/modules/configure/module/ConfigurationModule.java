/*
 * Reads the configuration.store property after initialization, points ConfigurationManager at that
 * store and keeps the sub-modules of its Root module as the base modules. If the property is
 * missing or blank, only a warning is logged.
 */
package com.melsaro.diagnostics.common.modules.configure.module;

import com.melsaro.diagnostics.common.loader.AbstractModule;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.modules.configure.api.IConfigurationModule;
import com.melsaro.diagnostics.common.modules.configure.base.ConfigurationManager;

public class ConfigurationModule extends AbstractModule {
  private IConfigurationModule[] baseModules;

  private Logger logger;

  public void postInitialize() {
    super.postInitialize();
    logger = LoggerManager.getLogger("Configuration");
    String storeName = getModuleProperties().getResolvedProperty("configuration" +
        ".store", null);
    if (storeName == null || storeName.trim().length() == 0) {
      logger.warning("Unable to locate configuration data. Configuration is " +
          "not possible.");
    } else {
      ConfigurationManager.setStore(storeName);
      IConfigurationModule root = ConfigurationManager.getConfigurationModule(
        "Root");
      baseModules = root.getSubModules();
    }
  }

  /**
   * Null until postInitialize has found a store; AbstractConfigurationFacade turns null into an
   * empty name array.
   */
  public IConfigurationModule[] getBaseModules() {
    return baseModules;
  }
}
