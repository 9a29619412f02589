/*
 * Owns the probe's mediator links: the current map keyed by HostPort key, adding and removing
 * links, and access to the registrar, external communication and dynamic mediator control.
 */
package com.melsaro.diagnostics.probe.enterprise;

import com.melsaro.diagnostics.common.loader.IModuleObject;

import java.util.Map;

public interface IMediatorManager extends IModuleObject {
  public String getRunId();
  public DynamicMediatorControl getDynamicMediatorControl();
  public Map getMediators();
  public HostPort[] getMediatorList();
  public void addMediators(HostPort[] newList) throws ConnectionFailedException;
  public void removeMediators(HostPort[] oldList);
  public void removeAllMediators();
  public void mediatorDisconnected(HostPort mediator, boolean retry);

  public IRegistrarCommunication getRegistrar();
  public IExternalCommunication getControl();
  public void getStatusBodyString(StringBuffer status);
}
