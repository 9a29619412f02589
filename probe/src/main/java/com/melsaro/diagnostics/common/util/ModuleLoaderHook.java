package com.melsaro.diagnostics.common.util;

import java.io.File;
import java.io.IOException;

/**
 * The hook that <code>ModuleClassLoader.getModuleLoaderHook</code> loads by name: module
 * properties are self-reloading {@link DynamicPropertiesUtil}s.
 */
public class ModuleLoaderHook implements IModuleLoaderHook {
    public PropertiesUtil createDynamicPropertiesUtil(File file) throws IOException {
        return DynamicPropertiesUtil.createDynamicPropertiesUtil(file);
    }
}
