package com.melsaro.diagnostics.common.loader;

/**
 * Life cycle of an object owned by a module: the loader sets its owning module after creating it,
 * then initializes and post-initializes it after every module is created.
 */
public interface IModuleObject {
    boolean isInitialized();

    void setOwningModule(String module, ModuleLoader moduleLoader);

    void initialize(IModule module);

    void postInitialize(IModule module);

    ModuleLoader getModuleLoader();

    IModule getModule();
}
