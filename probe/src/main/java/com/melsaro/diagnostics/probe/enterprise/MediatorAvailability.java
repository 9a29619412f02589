/*
 * Periodically checks which mediators listed by the registrar can be reached, using the main
 * module's first ProbeId. postInitialize schedules run on a scheduler shared by all instances, but
 * only when the main module asks for availability tracking. Each run waits for module
 * initialization, builds the probe detail once an OID is known, opens a short test connection to
 * each registered mediator when no run id is set, and records the ones that fail. The result
 * replaces the previous map as a whole under the instance lock, so getUnavailableMediators returns
 * the map of one complete pass.
 */
package com.melsaro.diagnostics.probe.enterprise;

import com.melsaro.diagnostics.common.io.OurByteOrder;
import com.melsaro.diagnostics.common.loader.AbstractModuleObject;
import com.melsaro.diagnostics.common.loader.IModule;
import com.melsaro.diagnostics.common.loader.ModuleLoader;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.modules.HostNameResolver;
import com.melsaro.diagnostics.common.modules.timemanager.ICurrentTime;
import com.melsaro.diagnostics.common.net.mediator.EventChannel;
import com.melsaro.diagnostics.common.net.registrar.RegistrarData;
import com.melsaro.diagnostics.common.net.registrar.RemoteRegistrar;
import com.melsaro.diagnostics.common.util.InfrequentEventScheduler;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.probe.IMainModule;
import com.melsaro.diagnostics.probe.ProbeId;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MediatorAvailability extends AbstractModuleObject implements Runnable {
  /**
   * Created by the first instance that tracks availability and reused by every later one.
   */
  private static InfrequentEventScheduler scheduler = null;
  
  private final IMainModule mainModule;
  private final HostNameResolver resolver;
  private final OurByteOrder byteOrder;
  private final ICurrentTime currentTime;

  private ProbeId probeId;
  private EventChannel.ProbeDetail detail;
  private Map unavailableMediators = new Hashtable();
  
  public MediatorAvailability(IMainModule mainModule, IExternalCommunication control, ICurrentTime currentTime, HostNameResolver resolver) {
    this.resolver = resolver;

    this.mainModule = mainModule;
    this.currentTime = currentTime;
    this.byteOrder = control.getNetworkByteOrder();
  }
  
  public void postInitialize(IModule module) {
    super.postInitialize(module);

    // Availability is checked on behalf of the first probe only.
    this.probeId = this.mainModule.getProbes()[0];
    
    PropertiesUtil properties = module.getModuleProperties();
    if (this.mainModule.trackMediatorAvailability()) {
      if (null == scheduler) {
        scheduler = InfrequentEventScheduler.createDedicatedInstance("mediator-check", 1);
      }

      // The value is divided by 1000, so the default of 90000 gives 90 seconds.
      int pingSeconds = (int)properties.getTimeDurationProperty("registrar.server_ping.time", 1000L * 90) / 1000;
      // Values below 0 or above one hour fall back to 90 seconds.
      if (pingSeconds < 0 || pingSeconds > (60 * 60)) {
        LoggerManager.warning(getClass(), "ignoring out-of-range registrar.server_ping.time of " + pingSeconds);
        pingSeconds = 90; // TODO: remove magic number
      }
      scheduler.addEvent(this, pingSeconds);
    }
  }
  
  public void run() {
    try {
      ModuleLoader moduleLoader = getModule().getModuleLoader();
      // Blocks until the loader reports initialization before the manager is looked up.
      moduleLoader.waitUntilInitialized();
  
      final IMediatorManager manager = (IMediatorManager)getModule().getObjectByType(IMediatorManager.class);
      RemoteRegistrar remoteRegistrar = manager.getRegistrar().getRemoteRegistrar(); 
  
      // With no remote registrar the previous result is kept unchanged.
      if (null == remoteRegistrar) {
        return;
      }

      // The detail is built once and cached; until the probe has an OID, each run returns early
      // and keeps the previous result.
      if (null == this.detail) {
        String registeredOID = this.probeId.getOID();
        if (null == registeredOID) {
          return;
        }
        
        this.detail = new EventChannel.ProbeDetail(
          this.probeId.id, this.probeId.type, this.probeId.groupName, this.probeId.systemGroupName, 
          "mediator_ping", registeredOID, this.resolver.getHostNameAndWait());
      }
      
      final String runId = manager.getRunId();
      // A fresh map each run, so a mediator that answers again drops out of the result.
      Map unavailableMediators = new Hashtable();

      // not run aware
      if ((runId == null) || (runId.length() == 0)) {
        Set availableMediators = remoteRegistrar.getList("mediator", "Default", true, false, moduleLoader);
        if (null != availableMediators) {
          PropertiesUtil props = getModule().getModuleProperties();
          EventChannel.Outgoing out = null;
  
          for (Iterator i = availableMediators.iterator(); i.hasNext();) {
            RegistrarData mediatorData = (RegistrarData)i.next();
            try {
              // A channel that opens counts as available and is closed in the finally block. Any
              // exception marks the mediator unavailable, keyed by its registrar object name with
              // host:port as the value.
              out = EventChannel.constructBestEventChannel(this.detail, mediatorData.getObjectHost(), 
                mediatorData.getObjectPort(), this.byteOrder, null, 
                this.currentTime, props, 512);
            }
            catch (Exception e) {
              String message = new StringBuffer().append(mediatorData.getObjectHost()).append(":").append(mediatorData.getObjectPort()).toString();
              LoggerManager.warning(getClass(), "Probe unable to communicate with mediator: " + message, e);
              unavailableMediators.put(mediatorData.getObjectName(), message);
            }
            finally {
              if (out != null) {
                out.close();
              }
            }
          }
        }
      }
      // Also reached when a run id is set or the registrar returns no list; in those cases the
      // stored map becomes empty.
      setUnavailableMediators(unavailableMediators);
    }
    catch (Throwable t) {
      // Any failure is printed and the stored result is left as it was.
      t.printStackTrace();
    }
  }
  
  private synchronized void setUnavailableMediators(Map unavailable) {
    this.unavailableMediators = unavailable;
  }

  public synchronized Map getUnavailableMediators() {
    return this.unavailableMediators;
  }
  
}
