package com.melsaro.diagnostics.common.modules.configure.api;

/**
 * Back-end that defines configuration items.
 */
public interface IConfigurationItemStore {
    IConfigurationItem loadConfigurationItem(String xpathName);
}
