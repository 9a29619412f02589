/*
 * Builds module instances by constructor injection and then binds each one to its name, loader and
 * properties. Constructor parameters that can hold a PropertiesUtil receive this module's
 * properties as a constant. Parameters that can hold a ModuleLoader get a ComponentParameter built
 * from ModuleLoader.class. All other parameters keep PicoContainer's default resolution.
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

/** Module properties aware ConstructorInjectionComponentAdapter */
class ModuleComponentAdapter extends ConstructorInjectionComponentAdapter {

      private final ModuleLoader moduleLoader;
      private final PropertiesUtil properties;
      private final String moduleName;
      private final String className;

      protected Parameter[] createDefaultParameters(Class[] parameters) {
          Parameter defaults[] = super.createDefaultParameters(parameters);
          for (int i = 0; i < parameters.length; i++) {
              Class c = parameters[i];
              // The PropertiesUtil test runs first, so a parameter type that accepts both classes,
              // such as Object, receives the properties rather than the loader.
              if (c.isAssignableFrom
                      (PropertiesUtil.class))
                  defaults[i] = new ConstantParameter(properties);
              else if (parameters[i].isAssignableFrom(ModuleLoader.class))
                  defaults[i] = new ComponentParameter(Class.class, ModuleLoader.class, false);
          }
          return defaults;
      }

      public Object getComponentInstance(PicoContainer container) throws
              PicoInitializationException, PicoIntrospectionException {
          Object object = super.getComponentInstance(container);
          if (object instanceof IModule) {
              IModule module = (IModule) object;
              // setName runs before setModuleProperties, and both run before the instance is
              // returned. A result that is null or not an IModule is rejected with an
              // IllegalArgumentException whose message names className.
              module.setName(moduleName, moduleLoader);
              module.setModuleProperties(properties);
              return object;
          }
          else if (object == null)
              throw new IllegalArgumentException(
                      new StringBuffer("Unable to create an instance of ").append(className).toString());
          else
              throw new IllegalArgumentException(new StringBuffer().append(className).append(" is not an instance of IModule.").toString());
      }

      ModuleComponentAdapter(ModuleLoader moduleLoader, PropertiesUtil properties, String moduleName, String className, Object componentKey,
              Class componentImplementation, Parameter[] parameters) {
          super(componentKey, componentImplementation, parameters);
          this.properties = properties;
          this.moduleName = moduleName;
          this.className = className;
          this.moduleLoader = moduleLoader;
      }
  }
