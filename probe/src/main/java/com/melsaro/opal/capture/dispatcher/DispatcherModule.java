/*
 * Once module initialization finishes, registers the probe with the registrar, passing
 * registration data built from the main module's product mode string and log file.
 */
package com.melsaro.opal.capture.dispatcher;

import com.melsaro.diagnostics.common.loader.AbstractModule;
import com.melsaro.diagnostics.probe.IMainModule;
import com.melsaro.diagnostics.probe.enterprise.IRegistrarCommunication;
import com.melsaro.opal.capture.api.ILoggerDefines;

public class DispatcherModule extends AbstractModule implements ILoggerDefines {
  private final IMainModule mainModule;

  public void postInitialize() {
    super.postInitialize();
    IRegistrarCommunication irc = (IRegistrarCommunication)getObjectByType(IRegistrarCommunication.class);

    // Only the first probe is registered, so the main module must supply at least one.
    irc.registerProbe(this.mainModule.getProbes()[0], new JavaRegistrationData(this.mainModule.getProductModeString(), this.mainModule.getLogFile()));
  }

  public DispatcherModule(IMainModule mainModule) {
    this.mainModule = mainModule;
  }
}
