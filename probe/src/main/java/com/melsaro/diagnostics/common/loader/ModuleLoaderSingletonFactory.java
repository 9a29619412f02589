/*
 * Creates one ModuleLoader lazily on first request and initializes it with the path given at
 * construction.
 */
package com.melsaro.diagnostics.common.loader;

public class ModuleLoaderSingletonFactory {
    private boolean loaderCreated = false;
    private ModuleLoader moduleLoader;
    private final String examplePath;
    
    public ModuleLoader getModuleLoader() throws LoaderNotInitializedException {
        synchronized(this) {
            // The flag is set before creation, so creation is attempted only once. If
            // newModuleLoader throws, later calls find moduleLoader null and get
            // LoaderNotInitializedException instead of retrying.
            if(! loaderCreated) {
                loaderCreated = true;
                createModuleLoader(examplePath);
            }
            if(moduleLoader == null)
                throw new LoaderNotInitializedException();
            return moduleLoader;
        }
    }
    
    /* Instantiate the actual ModuleLoader and set it. */
    private void createModuleLoader(String examplePath) {
        ModuleLoader ml = newModuleLoader();
        synchronized(ml) {
            // The loader is assigned before initializeEverything, so if initialization throws,
            // later calls still return this loader. The lock on ml is held for the whole
            // initialization.
            moduleLoader = ml;
            moduleLoader.initializeEverything(examplePath);        
        }
    }

    // May be overridden to supply a different ModuleLoader instance
    protected ModuleLoader newModuleLoader() {
        return new ModuleLoader();
    }
    
    public void waitUntilInitialized(){
        // This compiles without a throws clause, so LoaderNotInitializedException is unchecked and
        // reaches the caller unchanged.
        getModuleLoader().waitUntilInitialized();
    }
    
    /**
     * @param examplePath the path passed to the ModuleLoader's initializeEverything.
     */
    public ModuleLoaderSingletonFactory(String examplePath) {
        this.examplePath = examplePath;
    }
    
}
