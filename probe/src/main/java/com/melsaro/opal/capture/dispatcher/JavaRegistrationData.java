/*
 * Builds registrar messages for one Java probe. The registration record carries the JVM
 * description, mode, log file and instrumentation file. Keep-alive records are filled from the
 * shared HealthStatistics.INSTANCE. lastSent holds a copy of the statistics as last reported, so
 * each keep-alive reports per-interval deltas against it and skips refreshing when nothing has
 * changed.
 */
package com.melsaro.opal.capture.dispatcher;

import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.net.registrar.health.KeepAliveInfo;
import com.melsaro.diagnostics.common.net.registrar.health.ProbeKeepAliveInfo;
import com.melsaro.diagnostics.common.net.registrar.health.ProbeRegistrationInfo;
import com.melsaro.diagnostics.common.net.registrar.health.RegistrationInfo;
import com.melsaro.diagnostics.probe.ProbeId;
import com.melsaro.diagnostics.probe.enterprise.IRegistrarCommunication;
import com.melsaro.opal.capture.util.HealthStatistics;

public class JavaRegistrationData implements IRegistrarCommunication.RegistrationData {
  private final String modeString;
  private final String logFile;
  /**
   * Copy of HealthStatistics.INSTANCE taken at the last refreshing keep-alive; it is null until
   * the first one.
   */
  private HealthStatistics lastSent;

  public RegistrationInfo createRegistrationInfo(ProbeId ownerProbe, String host, String protocol, int port) {
    ProbeRegistrationInfo ret = new ProbeRegistrationInfo(ownerProbe.getOID(), ownerProbe.id, host, protocol, port, "probe", ownerProbe.groupName);

    StringBuffer sb = new StringBuffer();
    // A missing system property becomes an empty string, so the description only loses that part
    // instead of failing.
    sb.append(System.getProperty("java.vm.name", ""));
    sb.append(' ');
    sb.append(System.getProperty("java.vm.version", ""));
    sb.append(" from ");
    sb.append(System.getProperty("java.vm.vendor", ""));
    ret.setJvmDescription(sb.toString());
    ret.setMode(this.modeString);
    ret.addLogFile(this.logFile);

    // The points file is set only when an instrumentation name is present and non-empty.
    if (HealthStatistics.INSTANCE.instrumentation != null && HealthStatistics.INSTANCE.instrumentation.length() > 0)
    {
      ret.setPointsFile(HealthStatistics.INSTANCE.instrumentation);
    }

    return ret;
  }

  public KeepAliveInfo createKeepAliveInfo(String groupOID) {
    return new ProbeKeepAliveInfo(groupOID);
  }

  public void updateKeepAlive(ProbeId ownerProbe, KeepAliveInfo keepalive, int secondsLastKeepAlive) {
    ProbeKeepAliveInfo pkai = (ProbeKeepAliveInfo)keepalive;
    // Refreshes the record when there is no snapshot yet or when the live statistics no longer
    // equal it under HealthStatistics.equals. updateHealthStatistics replaces lastSent before the
    // reads below, so they see the new snapshot.
    if (this.lastSent == null || !this.lastSent.equals(HealthStatistics.INSTANCE)) {
      updateHealthStatistics(pkai, secondsLastKeepAlive);
      // Clearing first means the record lists at most the current run ID, and none when that ID is
      // empty.
      pkai.clearRuns();
      if (this.lastSent.getRunID().length() > 0) {
        pkai.addRun(this.lastSent.getRunID());
      }
      pkai.setFlags(this.lastSent.getFlags());
      LoggerManager.debug(HealthStatistics.class, this.lastSent);
    }
    else if (pkai.getLoad() != 0) {
      // Nothing changed since the last keep-alive, so report no load
      pkai.setLoad(0);
    }
  }

  private void updateHealthStatistics(ProbeKeepAliveInfo pkai, int secondsLastKeepAlive) {
    int connectionsThisRound, lrEventsThisRound, topazEventsThisRound;
    if (this.lastSent != null) {
      // The counters are cumulative, so this interval's figures are differences from the previous
      // snapshot. On the first keep-alive the full totals count as this interval's.
      connectionsThisRound = HealthStatistics.INSTANCE.totalLoad - this.lastSent.totalLoad;
      lrEventsThisRound = (int)(HealthStatistics.INSTANCE.loadRunnerTxnSinceLaunch - this.lastSent.loadRunnerTxnSinceLaunch);
      topazEventsThisRound = (int)(HealthStatistics.INSTANCE.topazTxnSinceLaunch - this.lastSent.topazTxnSinceLaunch);
    } else {
      connectionsThisRound = HealthStatistics.INSTANCE.totalLoad;
      lrEventsThisRound = (int)HealthStatistics.INSTANCE.loadRunnerTxnSinceLaunch;
      topazEventsThisRound = (int)HealthStatistics.INSTANCE.topazTxnSinceLaunch;
    }

    this.lastSent = HealthStatistics.INSTANCE.copy();

    pkai.setDepthTrim(this.lastSent.depthTrim);
    pkai.setLatencyTrim(this.lastSent.latencyTrim);
    pkai.setHealth(this.lastSent.health);
    // Integer connections per second: 160 now minus 100 before, over 20 seconds, gives 3. The
    // interval must be non-zero, or this throws ArithmeticException.
    pkai.setLoad(connectionsThisRound / secondsLastKeepAlive);
    pkai.setTotalLoad(this.lastSent.totalLoad);
    pkai.setNumberOfInstrumentationLocations(this.lastSent.numberOfInstrumentationLocations);
    pkai.setLoadRunnerTxnSinceLaunch(this.lastSent.loadRunnerTxnSinceLaunch);
    pkai.setLoadRunnerTxnCount(lrEventsThisRound);
    pkai.setTopazTxnSinceLaunch(this.lastSent.topazTxnSinceLaunch);
    pkai.setTopazTxnCount(topazEventsThisRound);
  }

  public JavaRegistrationData(String modeString, String logFile) {
    this.modeString = modeString;
    this.logFile = logFile;
  }
}
