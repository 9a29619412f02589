package com.melsaro.diagnostics.common.util;

import java.io.File;
import java.io.IOException;

/**
 * Creates the properties of a module from its file; loaded through the module's class loader.
 */
public interface IModuleLoaderHook {
    PropertiesUtil createDynamicPropertiesUtil(File file) throws IOException;
}
