package com.melsaro.diagnostics.common.modules.configure.base;

import com.melsaro.diagnostics.common.modules.configure.api.IConfigurationItem;
import com.melsaro.diagnostics.common.modules.configure.api.IConfigurationItemStore;
import com.melsaro.diagnostics.common.modules.configure.api.IConfigurationModule;
import com.melsaro.diagnostics.common.modules.configure.api.Result;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.util.ArrayList;

/**
 * A group of settings defined in a {@link PropertyFileStore} by the keys {@code <type>.short},
 * {@code .description}, {@code .level}, {@code .modules} (sub-group types) and {@code .items}
 * (item names), all optional. Descriptions may be resource keys.
 */
public class ConfigurationModule implements IConfigurationModule {
    private final String type;
    private final PropertyFileStore moduleStore;
    private final IConfigurationItemStore itemStore;
    private IResourceManager resourceManager;

    public ConfigurationModule(String type, PropertyFileStore moduleStore, IConfigurationItemStore itemStore) {
        this.type = type;
        this.moduleStore = moduleStore;
        this.itemStore = itemStore;
    }

    public String getShortDescription() {
        return ConfigurationItem.localise(resourceManager, moduleStore.getProperty(type + ".short", type));
    }

    public String getDescription() {
        return ConfigurationItem.localise(resourceManager, moduleStore.getProperty(type + ".description", ""));
    }

    public int getExpertLevel() {
        return moduleStore.getProperty(type + ".level", 0);
    }

    public void setResourceManager(IResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    public IConfigurationItem[] getItems() {
        String[] names = moduleStore.getPropertyList(type + ".items", new String[0]);
        IConfigurationItem[] items = new IConfigurationItem[names.length];
        for (int i = 0; i < names.length; i++) {
            items[i] = itemStore.loadConfigurationItem(names[i]);
        }
        return items;
    }

    public IConfigurationModule[] getSubModules() {
        String[] types = moduleStore.getPropertyList(type + ".modules", new String[0]);
        IConfigurationModule[] modules = new IConfigurationModule[types.length];
        for (int i = 0; i < types.length; i++) {
            modules[i] = moduleStore.loadConfigurationModule(types[i]);
        }
        return modules;
    }

    /** Collects the reasons of every item whose proposed value is not valid. */
    public Result verify() {
        ArrayList reasons = new ArrayList();
        IConfigurationItem[] items = getItems();
        for (int i = 0; i < items.length; i++) {
            String[] itemReasons = items[i].validateAndVerify().getAllReasons();
            for (int j = 0; j < itemReasons.length; j++) {
                reasons.add(itemReasons[j]);
            }
        }
        return new Result((String[]) reasons.toArray(new String[reasons.size()]));
    }
}
