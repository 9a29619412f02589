/*
 * Registrar access for the probe: registering and unregistering probes, exposing the remote
 * registrar, and keeping a link status for each mediator.
 */
package com.melsaro.diagnostics.probe.enterprise;

import com.melsaro.diagnostics.common.net.registrar.RemoteRegistrar;
import com.melsaro.diagnostics.common.net.registrar.health.KeepAliveInfo;
import com.melsaro.diagnostics.common.net.registrar.health.RegistrationInfo;
import com.melsaro.diagnostics.probe.ProbeId;

public interface IRegistrarCommunication {
  public void registerProbe(ProbeId probe, RegistrationData registrationData);
  
  public void unregisterProbe(String probeId);    
  
  public RemoteRegistrar getRemoteRegistrar();
  
  public void setMediatorLinkStatus(HostPort mediator, short status);
  
  public void initMediatorLinkStatus(HostPort mediator);
  
  public void removeMediatorLinkStatus(HostPort mediator);
  
  public short getMediatorLinkStatus(HostPort mediator);
  
  public void clearAllMediatorLinks();
  
  public void clearAllMediatorLinks(ProbeId probe);
  
  
  /**
   * Returned by IExternalCommunication.createRegistrationData and passed to registerProbe; it
   * builds registration records and creates and refreshes keep-alive records for a probe.
   */
  public static interface RegistrationData {
    public KeepAliveInfo createKeepAliveInfo(String oid);
    public RegistrationInfo createRegistrationInfo(ProbeId probe, String host, String protocol, int port);
    
    /** 
     * Updates the KeepAliveInfo with its current data.
     */
    public void updateKeepAlive(ProbeId probe, KeepAliveInfo info, int secondsSinceLastKeepAlive);
  }
}
