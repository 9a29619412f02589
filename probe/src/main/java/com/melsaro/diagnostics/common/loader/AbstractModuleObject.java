package com.melsaro.diagnostics.common.loader;

/**
 * Abstract implementation of {@link IModuleObject}.
 * To have a module object with references to sibling module objects, simply declare those
 * dependencies in the object constructor.
 */
public abstract class AbstractModuleObject implements IModuleObject {

    private boolean isInitialized = false;
    private IModule owningModule;
    private String owningModuleName;
    private ModuleLoader moduleLoader;

    /**
     * @see com.melsaro.diagnostics.common.loader.IModuleObject#isInitialized()
     */
    public boolean isInitialized() {
        return isInitialized;
    }

    /**
     * @see com.melsaro.diagnostics.common.loader.IModuleObject#setOwningModule(String, ModuleLoader)
     */
    public void setOwningModule(String module, ModuleLoader moduleLoader) {
        owningModuleName = module;
        this.moduleLoader = moduleLoader;
    }


    /**
     * @see com.melsaro.diagnostics.common.loader.IModuleObject#initialize(com.melsaro.diagnostics.common.loader.IModule)
     */
    public void initialize(IModule module) {
        // Only sets the flag. An override that skips super.initialize() leaves isInitialized()
        // false.
        isInitialized = true;
    }


    /**
     * @see com.melsaro.diagnostics.common.loader.IModuleObject#postInitialize(com.melsaro.diagnostics.common.loader.IModule)
     */
    public void postInitialize(IModule module) {
    }


    /**
     * @see com.melsaro.diagnostics.common.loader.IModuleObject#getModuleLoader()
     */
    public ModuleLoader getModuleLoader() {
        // The loader is set only by setOwningModule, which runs after construction, so
        // constructors cannot reach it here.
        if (moduleLoader == null) {
            throw new IllegalStateException("Cannot call getModuleLoader() from constructor -- accept it as a parameter instead");
        }
        return moduleLoader;
    }

    public IModule getModule() {
        // Resolved on first call and cached. Returns null if setOwningModule was never called, and
        // retries the lookup on later calls while the result is still null.
        if (owningModule == null && owningModuleName != null) {
            owningModule = moduleLoader.getModule(owningModuleName);
        }
        return owningModule;
    }
}
