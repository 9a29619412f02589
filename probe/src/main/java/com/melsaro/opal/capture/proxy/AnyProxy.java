package com.melsaro.opal.capture.proxy;

import com.melsaro.diagnostics.common.loader.IModule;
import com.melsaro.opal.capture.JavaProbe;

/**
 * Base of the static proxies that instrumented code calls: finds the module
 * objects that implement the calls through the probe's module loader.
 */
public abstract class AnyProxy {

    /**
     * Returns the object of the given name in the given module, or null.
     */
    protected static Object getModuleObject(String moduleName, String objectName) {
        return JavaProbe.getModuleLoader().getModule(moduleName).getObjectByName(objectName);
    }

    /**
     * Returns the module object of the given type, or null.
     */
    protected static Object getModuleObject(Class type) {
        return JavaProbe.getModuleLoader().getComponentInstanceOfType(type);
    }

    /**
     * Returns the module of the given name; throws a RuntimeException when the
     * loader is not ready or the module does not exist.
     */
    protected static IModule getModule(String moduleName) {
        return JavaProbe.getModuleLoader().getModule(moduleName);
    }
}
