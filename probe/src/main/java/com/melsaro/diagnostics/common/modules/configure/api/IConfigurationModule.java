package com.melsaro.diagnostics.common.modules.configure.api;

import com.melsaro.diagnostics.common.util.resource.IResourceManager;

/**
 * A group of settings; groups form a tree whose root is of type "Root".
 */
public interface IConfigurationModule {
    String getShortDescription();

    String getDescription();

    /** @return the lowest user expert level that sees this group */
    int getExpertLevel();

    /** Sets the resource manager that localises the descriptions. */
    void setResourceManager(IResourceManager resourceManager);

    IConfigurationItem[] getItems();

    IConfigurationModule[] getSubModules();

    /** Checks the proposed new values of the items together. */
    Result verify();
}
