package com.melsaro.diagnostics.common.modules.configure.api;

/**
 * Back-end that defines configuration modules (groups of items).
 */
public interface IConfigurationModuleStore {
    IConfigurationModule loadConfigurationModule(String type);
}
