/*
 * Keeps the mediator manager's connected mediators in line with the host and port lists in the
 * probe's properties. The constructor either starts a background reload of a named dynamic
 * properties file, whose changes arrive through propertiesChanged, or uses the given properties
 * and reconciles once straight away. Each reconciliation builds the wanted list through
 * createMediators, with one entry per host and probe plus any clones. It then compares keys with
 * the manager's current map and removes stale entries before adding new ones. The clone count is a
 * static field that propertiesChanged writes and createMediators reads.
 */
package com.melsaro.diagnostics.probe.enterprise;

import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.util.DynamicPropertiesUtil;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.probe.IMainModule;
import com.melsaro.diagnostics.probe.ProbeId;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the connected mediators in line with the configured mediator host/port lists.
 */
public class DynamicMediatorControl extends DynamicPropertiesUtil.AbstractListener {
  /**
   * Used when no port list is configured, and in place of any port entry given as 0.
   */
  private static final int DEFAULT_PORT = 2612;
  
  private final IMediatorManager manager;
  private final PropertiesUtil properties;
  private final IMainModule mainModule;
  /**
   * Static, so the last value read by any instance's propertiesChanged applies to every
   * createMediators call, including direct calls to the public static method; it stays 0 until a
   * reload sets it.
   */
  private static int cloneCount = 0;

  private final Logger logger;

  public DynamicMediatorControl(IMediatorManager manager, PropertiesUtil prop, int reloadDelay) {
    this.manager = manager;
    this.logger = LoggerManager.getLogger(manager.getClass()); 
    this.mainModule = (IMainModule) manager.getModule().getObjectByType(IMainModule.class);
    
    String fileName = prop.getProperty("dynamic.properties.file.name");
    if (fileName != null) {
      File f = manager.getModule().getModuleLoader().getConfigFile(fileName);
      // In this branch the constructor does not reconcile itself; updates come through
      // propertiesChanged.
      properties = DynamicPropertiesUtil.createInBackground(f, this, reloadDelay);
    }
    else 
    {
      properties = prop;
      // Reconciles once against the given properties; nothing reloads them later in this branch.
      updateAMMediators();
    }
  }

  public void propertiesChanged(DynamicPropertiesUtil props) {
    // Make sure we try to update dynamic properties only when probe is initialized
    this.manager.getModule().getModuleLoader().waitUntilInitialized();
    
    // Runtime failures while reading or applying the new values are logged rather than thrown.
    try {
      // Read before the update so the new mediator list includes the requested clones; a missing
      // key yields 0, which turns cloning off.
      cloneCount = props.getProperty("server.clone.count", 0);
      updateAMMediators(props);
    }
    catch (RuntimeException e) {
      logger.severe("Problem reading configuration file", e);
    }
  }

  private void updateAMMediators(PropertiesUtil props) {
    // Does nothing unless the main module asks for dynamic property changes to drive connections.
    if (!this.mainModule.autoConnectDynamicProperties()) {
      return;
    }

    List newMediators = getMediatorList(props);
    List toConnect = new LinkedList();
    // Starts as every current mediator, keyed by HostPort key; entries matched by a configured
    // mediator are removed below, so what remains is the stale set.
    Map toDisconnect = manager.getMediators();
    Set toKeep = new HashSet();
    
    for (Iterator i = newMediators.iterator() ; i.hasNext(); ) {
      HostPort mediator = (HostPort) i.next();
      // A null from remove means the key was not connected yet. Example: configured A and B with
      // current B and C leaves A to connect, B to keep and C to disconnect.
      if (toDisconnect.remove(mediator.key) == null) {
        toConnect.add(mediator);
      }
      else {
        toKeep.add(mediator);
      }
    }
    
    // No changes to make, so return.
    if (toConnect.size() == 0 && toDisconnect.size() == 0) {
      return;
    }

    // Remove any mediators we're no longer interested in
    if (toDisconnect.size() > 0) {
      List toRemove = new LinkedList();
      for (Iterator i = toDisconnect.values().iterator(); i.hasNext();) {
        HostPort mediator = (HostPort)i.next();
        // A clone whose source mediator is still configured stays connected even when the clone is
        // missing from the new list, for example after the clone count drops to 0.
        if (null != mediator.original && toKeep.contains(mediator.original)) {
          continue;
        }
        
        toRemove.add(mediator);
      }
      
      if (toRemove.size() > 0) {
        // Removal always runs before any addition.
        this.manager.removeMediators((HostPort[])toRemove.toArray(new HostPort[0]));
      }
    }
    
    if (toConnect.size() > 0) {
      try {
        // Only mediators whose keys were not already connected are handed to the manager.
        this.manager.addMediators((HostPort[])toConnect.toArray(new HostPort[0]));
      }
      catch (ConnectionFailedException cfe) {
      }
    }
  }

  private List getMediatorList(PropertiesUtil props) {
    return getMediatorList(props, null);
  }

  private List getMediatorList(PropertiesUtil props, String runID) {
    // With no host list the array is empty, so no mediators are built and every current one counts
    // as stale.
    String[] hosts = props.getPropertyList("mediator.host.name", new String[0]);
    int[] ports = props.getPropertyList("mediator.port.number", 
      new int[] {DynamicMediatorControl.DEFAULT_PORT});
      
    return createMediators(hosts, ports, runID, this.mainModule, this.manager.getControl());
  }
  
  /**
   * Pairs hosts and ports by index, so extra entries in the longer list are ignored, and asks
   * control for one mediator per host and probe. When the clone count is positive, each mediator
   * is followed by that many copies whose probe ids end in .clone1, .clone2 and so on. With 2
   * hosts, 3 probes and a count of 1, the list holds 12 entries. A port of 0 is replaced by the
   * default in the caller's array itself.
   */
  public static List createMediators(String[] hosts, int[] ports, String runId, IMainModule mainModule, IExternalCommunication control) {
    List created = new LinkedList();

    int hostCount = Math.min(hosts.length, ports.length);
    ProbeId[] probes = mainModule.getProbes();
    // Read once into a local, so the whole call uses one count even if propertiesChanged changes
    // the field meanwhile.
    int probeCloneCount = cloneCount;
    for (int h = 0; h < hostCount; h++) {
      if (ports[h] == 0) {
        ports[h] = DEFAULT_PORT;
      }
      
      for (int p = 0; p < probes.length; p++) {
        HostPort mediator = control.createMediator(probes[p], hosts[h], ports[h], runId);
        created.add(mediator);
        if (probeCloneCount > 0) {
          LoggerManager.info(MediatorManager.class, "Cloning " + probes[p] + " " + probeCloneCount + " time"
            + (probeCloneCount > 1 ? "s" : "") + ".");
          for (int c = 0; c < probeCloneCount; c++) {
            // Each copy keeps host, port and run id and records this mediator as its original,
            // which updateAMMediators uses to keep clones of retained mediators.
            created.add(mediator.copy(probes[p].copy(probes[p].id + ".clone" + (c + 1))));
          }
        }
      }
    }

    return created;
  }
  
  /**
   * Reconciles against the properties chosen by the constructor.
   */
  public void updateAMMediators() {
    updateAMMediators(properties);
  }

  public List getMediatorList() {
    return getMediatorList(properties);
  }
  
  public List getMediatorListForAD(String runID) {
    // Same list as getMediatorList, but with the given run id in each mediator and so in each key.
    return getMediatorList(properties, runID);
  }
}
