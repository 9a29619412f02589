package com.melsaro.diagnostics.common.loader;

import com.melsaro.diagnostics.common.util.PropertiesUtil;

import mercury.picocontainer.PicoContainer;

/**
 * Interface for a module.
 */
public interface IModule {
    /**
     * Perform all necessary initializations. It is assumed that the module has already been
     * registered with PicoContainer and that all of its parameters have been resolved. This
     * method should therefore prepare the module's properties including the singleton object.
     */
    void initialize();

    /**
     * @return true if this instance is initialized
     */
    boolean isInitialized();

    /**
     * Perform any post-initialization. It is assumed that {@link #initialize} has already
     * been called and that all module objects had their {@link IModuleObject}s
     * initialized, so this method can call methods on module objects.
     */
    void postInitialize();

    /**
     * Set the name of the module (taken from the .xml file).
     * @param name The name of the module
     * @param moduleLoader The module loader this instance is a part of
     */
    void setName(String name, ModuleLoader moduleLoader);

    /**
     * Get the name of the module (taken from the .xml file).
     * Modules must be unique.
     */
    String getName();

    /**
     * Get an object associated with this module.  Objects must be unique
     * only within modules.
     * @param name The name of the object
     * @return The object, or null if no object could be found
     */
    Object getObjectByName(String name);

    /**
     * Get an object associated with this module.
     * @param type The class implementation to look for
     * @return The object, or null if no object could be found
     */
    Object getObjectByType(Class type);

    /**
     * @return the properties associated with this module (including the 
     *      default properties)
     */
    PropertiesUtil getModuleProperties();

    /**
     * Sets the properties for this module
     * @param properties the properties to associate with this module
     */
    void setModuleProperties(PropertiesUtil properties);

    /**
     * Looks up a property.
     * @param key the property name
     * @param def the default value
     * @return the property value, or def if the property isn't set
     */
    String getModuleProperty(String key, String def);

    /**
     * Find a module given its name. The module may not be initialized.
     * This is used by modules that have module object components that
     * require references to other modules.
     * @param moduleName The name of the module
     * @return the module, or null if the module could not be found
     */
    IModule getModule(String moduleName);

    /**
     * Find a module given its type.
     *
     * @param type the IModule class to look for
     * @return the module, or null if the module could not be found
     */
    IModule getModule(Class type);

    /**
     * Find out if this module is present in this context
     * @param name
     * @return true if the module is loaded, false otherwise
     */
    boolean hasModule(String name);

    /** Returns the picoContainer this module uses.
     * @return Returns the picoContainer.
     */
    PicoContainer getContainer();

    /**
     * @return The module loader this module is part of
     */
    ModuleLoader getModuleLoader();
}
