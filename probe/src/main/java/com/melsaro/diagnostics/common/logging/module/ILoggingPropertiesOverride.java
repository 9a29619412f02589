package com.melsaro.diagnostics.common.logging.module;

import com.melsaro.diagnostics.common.loader.IModule;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

/**
 * Lets another module change the logger properties before the log handler is created.
 */
public interface ILoggingPropertiesOverride {
    void overrideProperties(IModule module, PropertiesUtil properties);
}
