/*
 * Connection endpoint that builds a new OpalSink over the mediator manager each time a connection
 * is made and keeps it in the sink field.
 */
package com.melsaro.opal.capture.dispatcher;

import com.melsaro.diagnostics.probe.ProbeId;
import com.melsaro.diagnostics.probe.enterprise.HostPort;
import com.melsaro.diagnostics.probe.enterprise.IMediatorManager;

public class HostPortSink extends HostPort {
  protected ISink sink;

  public HostPortSink(ProbeId cmdProbe, String cmdHost, int cmdPort, String cmdRunId) {
    super(cmdProbe, cmdHost, cmdPort, cmdRunId);
  }

  private HostPortSink(ProbeId cmdProbe, HostPortSink defaultHostPort) {
    super(cmdProbe, defaultHostPort);
  }

  /**
   * The sink field is not carried into the copy, so it stays null until that entry connects.
   */
  public HostPort copy(ProbeId cmdProbe) {
    return new HostPortSink(cmdProbe, this);
  }

  protected void _connected(IMediatorManager mgr) {
    this.sink = new OpalSink(mgr, this);
  }

  protected void _disconnected() {}
}
