/*
 * Builds module objects by constructor injection and tells each IModuleObject which module owns
 * it. Parameters that can hold a PropertiesUtil get the given properties, checked first. Those
 * that can hold a ModuleLoader get a ComponentParameter built from ModuleLoader.class. Unlike
 * ModuleComponentAdapter, it accepts any result, and instances that are not IModuleObject, as well
 * as null, are returned unchanged.
 */
package com.melsaro.diagnostics.common.loader;

import com.melsaro.diagnostics.common.util.PropertiesUtil;

import mercury.picocontainer.Parameter;
import mercury.picocontainer.PicoContainer;
import mercury.picocontainer.PicoInitializationException;
import mercury.picocontainer.PicoIntrospectionException;
import mercury.picocontainer.defaults.ComponentParameter;
import mercury.picocontainer.defaults.ConstantParameter;
import mercury.picocontainer.defaults.ConstructorInjectionComponentAdapter;

/** Owning module-aware ConstructorInjectionComponentAdapter */
class ModuleObjectComponentAdapter extends ConstructorInjectionComponentAdapter {

      private final String moduleName;
      
      /**
       * The owning module's properties, injected as a constant into matching constructor
       * parameters.
       */
      private final PropertiesUtil properties;
      
      private final ModuleLoader moduleLoader;

      protected Parameter[] createDefaultParameters(Class[] parameters) {
          Parameter defaults[] = super.createDefaultParameters(parameters);
          for (int i = 0; i < parameters.length; i++) {
              Class c = parameters[i];
              if (c.isAssignableFrom(PropertiesUtil.class))
                  defaults[i] = new ConstantParameter(properties);
              else if (parameters[i].isAssignableFrom(ModuleLoader.class))
                  defaults[i] = new ComponentParameter(Class.class, ModuleLoader.class 
                          //special instance of ModuleLoader
                          , false);
          }
          return defaults;
      }

      public Object getComponentInstance(PicoContainer container) throws
              PicoInitializationException, PicoIntrospectionException {
          Object object = super.getComponentInstance(container);
          if (object != null && object instanceof IModuleObject) {
              ((IModuleObject) object).setOwningModule(moduleName, moduleLoader);
          }
          return object;
      }

      ModuleObjectComponentAdapter(ModuleLoader moduleLoader, PropertiesUtil properties, String moduleName, Object componentKey, Class componentImplementation,
              Parameter[] parameters) {
          super(componentKey, componentImplementation, parameters);
          this.properties = properties;
          this.moduleName = moduleName;
          this.moduleLoader = moduleLoader;
      }
  }
