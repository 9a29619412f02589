/*
 * Gives IModule a base implementation whose state comes from two setters: setName records the
 * module name and the ModuleLoader, and setModuleProperties stores the properties. Module, object
 * and container lookups are forwarded to the stored ModuleLoader, so they throw
 * NullPointerException if called before setName. Name lookups qualify the object name with this
 * module's name through ModuleLoader.getFullModuleObjectName, so the same object name can appear
 * in different modules.
 */
package com.melsaro.diagnostics.common.loader;

import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.util.Iterator;

import mercury.picocontainer.ComponentAdapter;
import mercury.picocontainer.PicoContainer;

/**
 * Abstract implementation of {@link IModule}.
 * To have a module with references to sibling module objects, simply declare those dependencies
 * in the module constructor.
 */
public abstract class AbstractModule implements IModule {

    /**
     * Null until setName runs; it is the prefix for full object names and the first word of
     * toString.
     */
    private String name;
    /**
     * Null until setModuleProperties runs, so getModuleProperty throws NullPointerException before
     * then.
     */
    protected PropertiesUtil moduleProperties;
    private boolean isInitialized = false;
    private ModuleLoader moduleLoader;

    /**
     * @see com.melsaro.diagnostics.common.loader.IModule#getName()
     */
    public String getName() {
        return name;
    }

    /**
     * @see com.melsaro.diagnostics.common.loader.IModule#setName(String, ModuleLoader)
     */
    public void setName(String name, ModuleLoader moduleLoader) {
        this.name = name;
        this.moduleLoader = moduleLoader;
    }

    /**
     * @see com.melsaro.diagnostics.common.loader.IModule#initialize()
     */
    public void initialize() {
        // Only sets the flag; a subclass that overrides initialize without calling super will
        // report false from isInitialized unless it also overrides that method.
        isInitialized = true;
    }

    /**
     * @see com.melsaro.diagnostics.common.loader.IModule#isInitialized()
     */
    public boolean isInitialized() {
        return isInitialized;
    }

    /**
     * @see com.melsaro.diagnostics.common.loader.IModule#postInitialize()
     */
    public void postInitialize() {
    }

    /**
     * @see com.melsaro.diagnostics.common.loader.IModule#getModuleLoader()
     */
    public ModuleLoader getModuleLoader() {
        return moduleLoader;
    }

    /**
     * @see com.melsaro.diagnostics.common.loader.IModule#getModule(java.lang.String)
     */
    public IModule getModule(String name) {
        return moduleLoader.getModule(name);
    }


    /**
     * @see com.melsaro.diagnostics.common.loader.IModule#getModule(java.lang.Class)
     */
    public IModule getModule(Class type) {
        return moduleLoader.getModule(type);
    }

    /**
     * @see com.melsaro.diagnostics.common.loader.IModule#hasModule(java.lang.String)
     */
    public boolean hasModule(String name) {
        return moduleLoader.hasModule(name);
    }


    /**
     * @see com.melsaro.diagnostics.common.loader.IModule#getContainer()
     */
    public PicoContainer getContainer() {
        // The ModuleLoader itself is returned as the container; no separate container is kept.
        return moduleLoader;
    }


    /**
     * @see com.melsaro.diagnostics.common.loader.IModule#getModuleProperties()
     */
    public PropertiesUtil getModuleProperties() {
        return moduleProperties;
    }

    /**
     * @see com.melsaro.diagnostics.common.loader.IModule#setModuleProperties(PropertiesUtil)
     */
    public final void setModuleProperties(PropertiesUtil properties) {
        // Keeps the result of clone() rather than the caller's object, and a null argument throws
        // NullPointerException. Because the method is final, subclasses cannot replace this step.
        moduleProperties = (PropertiesUtil)properties.clone();
    }

    /**
     * @see com.melsaro.diagnostics.common.loader.IModule#getModuleProperty(java.lang.String, java.lang.String)
     */
    public String getModuleProperty(String key, String def) {
        return moduleProperties.getProperty(key, def);
    }

    /**
     * @see com.melsaro.diagnostics.common.loader.IModule#getObjectByName(java.lang.String)
     */
    public Object getObjectByName(String objectName) {
        // Qualifies objectName with this module's name, so only this module's objects are found by
        // name; getObjectByType, in contrast, asks the whole loader by type with no module
        // qualification.
        return moduleLoader.getObjectByFullName(ModuleLoader.getFullModuleObjectName(name, objectName));
    }

    /**
     * @see com.melsaro.diagnostics.common.loader.IModule#getObjectByType(java.lang.Class)
     */
    public Object getObjectByType(Class type) {
        return moduleLoader.getComponentInstanceOfType(type);
    }

    /**
     * Registers a new object with PicoContainer
     *
     * @param type the new object to register
     */
    public void registerObjectByType(Class type) {
        moduleLoader.registerModuleObject(this, type);
    }

    /**
     * @return the name of this module followed by its objects and their implementation classes
     */
    public String toString() {
        StringBuffer ret = new StringBuffer(name);
        ret.append(" module, objects: \n");
        ModuleLoader moduleLoader = getModuleLoader();
        // The names listed are those the loader has recorded for this module name, not anything
        // held by this class.
        Iterator i = moduleLoader.getObjectNamesForModule(name).iterator();
        while (i.hasNext()) {
            String objectName = (String) i.next();
            ret.append("  ").append(objectName).append(" : instanceof ");
            ComponentAdapter ca =
                    moduleLoader.getObjectComponentAdapter(ModuleLoader.getFullModuleObjectName(name, objectName));
            // An object name without a component adapter is printed as null rather than causing a
            // failure.
            ret.append((ca == null) ? "null" : ca.getComponentImplementation().getName());
            ret.append("\n");
        }
        return ret.toString();
    }
}
