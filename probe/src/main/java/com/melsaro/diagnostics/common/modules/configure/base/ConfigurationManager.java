package com.melsaro.diagnostics.common.modules.configure.base;

import com.melsaro.diagnostics.common.loader.InstallUtil;
import com.melsaro.diagnostics.common.modules.configure.api.IConfigurationModule;

import java.io.File;

/**
 * Holds the configuration store of the process. A relative store name is taken from the
 * install directory's etc/.
 */
public final class ConfigurationManager {
    private static PropertyFileStore store;

    private ConfigurationManager() {
    }

    public static synchronized void setStore(String storeName) {
        File file = new File(storeName.trim());
        if (!file.isAbsolute()) {
            file = InstallUtil.getConfigFile(storeName.trim());
        }
        store = new PropertyFileStore(null, file.getPath());
    }

    /** @return the configuration module of the given type, or null while no store is set */
    public static synchronized IConfigurationModule getConfigurationModule(String type) {
        return store == null ? null : store.loadConfigurationModule(type);
    }
}
