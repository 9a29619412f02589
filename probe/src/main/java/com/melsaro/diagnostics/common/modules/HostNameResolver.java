/*
 * Resolves the local host name once on a daemon thread and lets callers read it with or without
 * waiting. hostName starts as the INITIAL_HOST_NAME sentinel, compared by reference, and the first
 * value set in its place wins. A configured registered_hostname set in initialize beats the
 * background lookup, and a timeout in getHostNameAndWait stores null, which blocks any later
 * update. Every access to hostName goes through synchronized methods, which also carry the wait
 * and notifyAll handshake.
 */
package com.melsaro.diagnostics.common.modules;

import com.melsaro.diagnostics.common.loader.AbstractModuleObject;
import com.melsaro.diagnostics.common.loader.IModule;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.CanonicalHostName;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class HostNameResolver extends AbstractModuleObject implements Runnable {
  public static final String INITIAL_HOST_NAME = "(unknownhost)";
  public static final String HOST_NAME_PROPERTY = "registered_hostname";
  public static final String TIMEOUT_PROPERTY = "host.name.lookup.timeout";

  private String hostName = INITIAL_HOST_NAME;  // used only by synchronized methods
  /**
   * This deadline is fixed when the object is built. For example, built at 1000 ms with the
   * default 30000 ms timeout, waiting stops at 31000 ms, whenever initialize runs.
   */
  public final long maxWaitTimestamp;

  public void initialize(IModule module) {
    super.initialize(module);
    PropertiesUtil props = module.getModuleProperties();
    String propertyHostName = props.getProperty(HOST_NAME_PROPERTY, null);
    if (propertyHostName != null && propertyHostName.length() > 0) {
      Loggers.COMMON.info("Host name manually configured to: " + propertyHostName);
      setHostName(propertyHostName);
    }
    Thread thread = new Thread(this, "Name resolver");
    thread.setDaemon(true);
    thread.start();
  }

  private synchronized void setHostName(String aHostName) {
    // Only the first assignment sticks, but notifyAll still wakes waiters even when the value is
    // ignored.
    if (INITIAL_HOST_NAME == hostName)
      hostName = aHostName;
    notifyAll();
  }

  /** Don't wait for the host name to be resolved */
  public synchronized String getHostName() {
    if (INITIAL_HOST_NAME == hostName)
      return null;
    else
      return hostName;
  }

  /** Wait some specific amount of time for the initialization of the host name lookup. */
  public synchronized String getHostNameAndWait() {
    if (INITIAL_HOST_NAME == hostName) {
      // Waits once for the remaining time. An interrupt or notify ends the wait early, and the
      // sentinel check below decides the result.
      if (System.currentTimeMillis() < maxWaitTimestamp) {
        try {
          wait(maxWaitTimestamp - System.currentTimeMillis());
        } catch (InterruptedException ie) {}
      }
      if (INITIAL_HOST_NAME == hostName) {
        hostName = null; // stop waiting for a future resolve!
        Loggers.COMMON.warning("Host Name lookup timed out!");
      }
    }
    return hostName;
  }

  public void run() {
    String tmpHostName = null;
    // The lookup starts only after the module loader finishes initializing. If it fails, hostName
    // stays unset and waiters run on to the deadline.
    getModuleLoader().waitUntilInitialized();
    try {
      InetAddress localhost = InetAddress.getLocalHost();
      if (localhost == null) {
        Loggers.COMMON.warning("InetAddress.getLocalHost() returned null!");
      } else {
        try {
          // Any Throwable from the canonical lookup falls back to the plain host name of the local
          // address.
          CanonicalHostName cHostName = new CanonicalHostName();
          tmpHostName = cHostName.getCanonicalHostName(localhost);
        } catch (Throwable t) {
          // If a Throwable is thrown (like NoClassDefFoundError) you will get here.
          tmpHostName = localhost.getHostName();
        }
        Loggers.COMMON.info("Booting on " + tmpHostName + " [" + localhost.getHostAddress() + "]");
      }
    } catch (UnknownHostException uhe) {
      Loggers.COMMON.warning("Unable to resolve local host name.", uhe);
    }
    if (tmpHostName != null)
      setHostName(tmpHostName);
  }
  
  public HostNameResolver(PropertiesUtil properties) {
    maxWaitTimestamp = System.currentTimeMillis() + properties.getTimeDurationProperty(TIMEOUT_PROPERTY, 30000L);
  }
}
