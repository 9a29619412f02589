package com.melsaro.opal.capture.dispatcher;

import com.melsaro.diagnostics.common.loader.AbstractModule;
import com.melsaro.diagnostics.probe.IMainModule;
import com.melsaro.diagnostics.probe.enterprise.IRegistrarCommunication;
import com.melsaro.opal.capture.api.ILoggerDefines;

public class DispatcherModule extends AbstractModule implements ILoggerDefines {
  private final IMainModule mainModule;

  // Lazily resolved class of IRegistrarCommunication
  private static Class registrarCommunicationClass;

  public void postInitialize() {
    super.postInitialize();
    IRegistrarCommunication irc = (IRegistrarCommunication)getObjectByType((registrarCommunicationClass != null) ? registrarCommunicationClass : (registrarCommunicationClass = loadClass("com.melsaro.diagnostics.probe.enterprise.IRegistrarCommunication")));

    irc.registerProbe(this.mainModule.getProbes()[0], new JavaRegistrationData(this.mainModule.getProductModeString(), this.mainModule.getLogFile()));
  }

  static Class loadClass(String clazz) {
    try {
      return Class.forName(clazz);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  public DispatcherModule(IMainModule mainModule) {
    this.mainModule = mainModule;
  }
}
