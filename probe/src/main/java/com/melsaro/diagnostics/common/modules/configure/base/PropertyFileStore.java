/*
 * Serves configuration items and modules backed by one properties file, which the store holds
 * itself because it extends PropertiesUtil. Each lookup caches its result by name, so repeated
 * requests return the same object. The file is read once in the constructor. A read failure is
 * logged as severe, and the store goes on with whatever was loaded, possibly nothing.
 */
package com.melsaro.diagnostics.common.modules.configure.base;

import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.modules.configure.api.IConfigurationItem;
import com.melsaro.diagnostics.common.modules.configure.api.IConfigurationItemStore;
import com.melsaro.diagnostics.common.modules.configure.api.IConfigurationModule;
import com.melsaro.diagnostics.common.modules.configure.api.IConfigurationModuleStore;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.ReflectionHelper;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.io.IOException;
import java.util.HashMap;

public class PropertyFileStore extends PropertiesUtil implements IConfigurationModuleStore, IConfigurationItemStore {
  private IResourceManager resourceManager;
  private HashMap loadedConfigurationItems;
  private HashMap loadedConfigurationModules;

  /**
   * Returns the IConfigurationItem for the given name, creating and caching it on first request.
   */
  public IConfigurationItem loadConfigurationItem(String xpathName) {
    IConfigurationItem item = (IConfigurationItem) loadedConfigurationItems.get(xpathName);
    if (item == null) {
      // The first request for a name creates the item against this store. Later requests for the
      // same name, null included, return that cached instance.
      item = new ConfigurationItem(this, xpathName);
      loadedConfigurationItems.put(xpathName, item);
    }
    return item;
  }

  public IConfigurationModule loadConfigurationModule(String type) {
    IConfigurationModule module = (IConfigurationModule) loadedConfigurationModules.get(type);
    if (module == null) {
      // The store passes itself for both arguments, since it implements both the module-store and
      // item-store interfaces.
      module = new ConfigurationModule(type, this, this);
      loadedConfigurationModules.put(type, module);
    }
    return module;
  }


  public PropertyFileStore(IResourceManager resourceManager, String fileName) {
    super(LoggerManager.getLogFactory());
    try {
      this.load(fileName);
    }catch (IOException ioe) {
      LoggerManager.severe(ReflectionHelper.getPackageName(this.getClass()), "Unable to load '"+fileName+"'.", ioe);
    }

    this.resourceManager = resourceManager;
    loadedConfigurationItems = new HashMap();
    loadedConfigurationModules = new HashMap();
  }



}
