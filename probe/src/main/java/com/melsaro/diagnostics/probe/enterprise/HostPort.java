/*
 * Describes one link from a probe to a mediator, identified by a key built from probe id, host,
 * port and run id, and holds the outgoing event channel for that link. connect builds the channel
 * under the instance lock only when none is open and calls the subclass hook _connected after
 * releasing the lock. disconnect closes the channel and calls _disconnected while still locked.
 * Copies made through copy share host, port and run id with their source and remember it as
 * original. Static helpers number a group of mediators into one TransactionNameAlgorithm and test
 * whether one array's mediators all appear in another.
 */
package com.melsaro.diagnostics.probe.enterprise;

import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.modules.HostNameResolver;
import com.melsaro.diagnostics.common.modules.timemanager.ICurrentTime;
import com.melsaro.diagnostics.common.net.mediator.EventChannel;
import com.melsaro.diagnostics.common.net.mediator.MediatorHostData;
import com.melsaro.diagnostics.common.net.mediator.MediatorOrder;
import com.melsaro.diagnostics.common.net.mediator.TransactionNameAlgorithm;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.Version;
import com.melsaro.diagnostics.probe.ProbeId;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

public abstract class HostPort implements MediatorHostData {
  
  private static final Logger LOG = LoggerManager.getLogger(HostPort.class);
  
  /*
   * If false, the local hostname is resolved and sent along when the connection is set up;
   * if true, no hostname is sent.
   */
  public static final String SERVER_HOST_NAME_LOOKUP = "server.host.name.lookup";  

  public HostPort() {
    this(null, null, -1, null);
  }
  
  private HostPort(ProbeId probe, String host, int port, String runId, HostPort original) {
    this.probe = probe;
    this.host = host;
    this.port = port;
    this.runId = runId;
    // The key, for example probeA hostX:2612 [null] when no run id is given, drives equals,
    // hashCode and toString, and DynamicMediatorControl looks mediators up by it, so two instances
    // with the same four parts count as the same mediator.
    this.key = new StringBuffer().append(probe.key()).append(' ').append(host).append(':').append(port).append(" [").append(runId).append(']').toString();
    this.original = original;
  }

  protected HostPort(ProbeId probe, HostPort original) {
    // Takes host, port and run id from the source; only the probe, and so the key, differs.
    this(probe, original.host, original.port, original.runId, original);
  }

  public HostPort(ProbeId probe, String host, int port, String runId) {
    this(probe, host, port, runId, null);
  }

  public String toString() {
    return this.key;
  }

  public boolean equals(Object other) {
    if (other instanceof HostPort) {
      HostPort otherHP = (HostPort)other;
      return this.key.equals(otherHP.key);
    }
    else {
      return false;
    }
  }

  public int hashCode() {
    return this.key.hashCode();
  }

  public String getHostName() {
    return this.host;
  }

  public int getPortNumber() {
    return this.port;
  }

  /**
   * @param   manager   Never null.
   * @return            Never null.
   */
  protected EventChannel.Outgoing constructEventChannel(IMediatorManager manager) 
    throws IOException, ConnectionFailedException {
    
    PropertiesUtil properties = manager.getModule().getModuleProperties();
    String hostName = null;
    // The local hostname is resolved, waiting if needed, only when server.host.name.lookup is
    // false or absent; otherwise null is sent as the hostname.
    if (!properties.getProperty(SERVER_HOST_NAME_LOOKUP, false)) {
      HostNameResolver resolver = (HostNameResolver) manager.getModule().getObjectByType(HostNameResolver.class);
      hostName = resolver.getHostNameAndWait();
    }
    
    // Fails before opening any connection while the probe has no OID set.
    if (null == this.probe.getOID()) { 
      throw new ConnectionFailedException("Can't connect without an OID.");
    }

    EventChannel.ProbeDetail detail = new EventChannel.ProbeDetail(
        this.probe.id, this.probe.type, this.probe.groupName, this.probe.systemGroupName, 
        Version.getVersion(), this.probe.getOID(), hostName);
        
    ICurrentTime currentTime = (ICurrentTime) manager.getModule().getObjectByType(ICurrentTime.class);
    
    LOG.info("Attempting to connect to mediator on " + this + "...");
    // Connects to this host and port using the manager's byte order and this link's run id.
    return EventChannel.constructBestEventChannel(detail, this.host, this.port, 
      manager.getControl().getNetworkByteOrder(), this.runId, currentTime, manager.getModule().getModuleProperties());
  }

  public EventChannel.Outgoing getChannel() {
    return this.channel;
  }
  
  /**
   * Called once the Channel is established, after the synchronization
   * lock on this INSTANCE has been released.
   */
  protected abstract void _connected(IMediatorManager manager);
  
  /** 
   * Called once the Channel has disconnected (for whatever reason),
   * with synchronization lock on this INSTANCE still held.
   */
  protected abstract void _disconnected();

  public abstract HostPort copy(ProbeId probe);
  
  public final void connect(IMediatorManager manager) throws IOException, ConnectionFailedException {
    synchronized (this) {
      // A second call while the channel is open returns without calling _connected again. If
      // building the channel throws, the field is left unchanged and the hook is not called.
      if ( (null == this.channel) || (this.channel.isClosed()) ) {
        this.channel = constructEventChannel(manager);
      }
      else {
        return;
      }
    }

    _connected(manager);
  }
  
  public synchronized boolean isConnected() {
    return (null != this.channel) && (!this.channel.isClosed());
  }

  /**
   * _disconnected runs only when an open channel is closed here; a channel that is already closed
   * is simply dropped, so a second call does nothing.
   */
  public synchronized void disconnect() {
    if (null != this.channel) {
      if (!this.channel.isClosed()) {
        LOG.info("Mediator " + this.channel.toString() + " is being closed");
        this.channel.close();
        LOG.info("Mediator " + this.channel.toString() + " closed [" + !isConnected() + "]");

        _disconnected();
      }
      this.channel = null;
    }
  }

  public static final class Default extends HostPort {
    public Default(ProbeId probe, String host, int port, String runId) {
      super(probe, host, port, runId);
    }

    public Default(ProbeId probe, Default original) {
      super(probe, original);
    }

    public HostPort copy(ProbeId probe) {
      return new Default(probe, this);
    }

    public void _connected(IMediatorManager manager) { }
    public void _disconnected() { }
  }

  /**
   * Sorts the mediators with MediatorOrder, keeping one of any that the comparator treats as
   * equal. It numbers them from 1 in that order and points each at one shared algorithm sized to
   * the set. Example: three distinct mediators get algorithmId 1, 2 and 3.
   */
  public static TransactionNameAlgorithm createAlgorithm(HostPort[] list) {
    SortedSet mediatorSet = new TreeSet(new MediatorOrder());
    mediatorSet.addAll(Arrays.asList(list));
    
    TransactionNameAlgorithm algorithm = new TransactionNameAlgorithm(mediatorSet.size());
    int count = 1;
    for (Iterator i = mediatorSet.iterator(); i.hasNext(); count++) {
      HostPort mediator = (HostPort)i.next();
      mediator.algorithm = algorithm;
      mediator.algorithmId = count;
    }
    
    return algorithm;
  }

  /**
   * True when every entry of all equals some entry of contained by key; an empty all gives true.
   * The outer loop stops at the first entry not found.
   */
  public static boolean allContainedIn(HostPort[] all, HostPort[] contained) {
    boolean allFound = true;
    for (int x = 0; (x < all.length) && allFound; x++) {
      boolean found = false;
      for (int y = 0; (y < contained.length) && !found; y++) {
        if (all[x].equals(contained[y])) {
          found = true;
        }
      }
      if (!found) {
        allFound = false;
      }
    }
    
    return allFound;
  }

  public final ProbeId probe;
  public final String host;
  public final int port;
  public final String runId;

  /**
   * The instance this one was copied from, or null when it was built directly.
   */
  public final HostPort original;
  /**
   * Package-visible so DynamicMediatorControl can match mediators by key.
   */
  final String key;

  /**
   * Accessed under this instance's lock by connect, isConnected and disconnect; null until connect
   * succeeds and again after disconnect.
   */
  private EventChannel.Outgoing channel;

  // Some generic status that can be used for multiple purposes
  public boolean connectErrorLogged = false;  

  // AD-related values for deep monitor ID
  public TransactionNameAlgorithm algorithm = null;
  /**
   * Stays -1 until createAlgorithm numbers this mediator.
   */
  public int algorithmId = -1;
}
