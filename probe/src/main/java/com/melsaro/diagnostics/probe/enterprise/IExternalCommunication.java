/*
 * Callbacks the mediator code uses to reach the probe: creating mediator links, supplying
 * registration data, reporting connects and disconnects, starting and stopping runs, and giving
 * the wire byte order.
 */
package com.melsaro.diagnostics.probe.enterprise;

import com.melsaro.diagnostics.common.io.OurByteOrder;
import com.melsaro.diagnostics.probe.ProbeId;

public interface IExternalCommunication {
  public boolean isProbeExiting();

  public HostPort createMediator(ProbeId probe, String hostName, int portNumber, String runId);

  public IRegistrarCommunication.RegistrationData createRegistrationData();

  public void mediatorConnected(HostPort mediator);
  public void mediatorDisconnected(HostPort mediator);

  public void startADRun(String runId, int serverRequestColorPercent);
  public void stopADRun();

  public OurByteOrder getNetworkByteOrder();
}
