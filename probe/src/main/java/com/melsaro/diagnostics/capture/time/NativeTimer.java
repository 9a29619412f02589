/*
 * Timer that reads wall time from an injected Timer, adds the inherited server skew when server
 * sync is on, and fills in thread CPU time on ThreadTimestamp instances from a native call. The
 * CPU time is set to -1 when CPU timestamps are disabled.
 */
package com.melsaro.diagnostics.capture.time;

import com.melsaro.diagnostics.capture.jni.ProbeJNI;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.opal.util.JavaTimer;
import com.melsaro.opal.util.ThreadTimestamp;
import com.melsaro.opal.util.Timer;
import com.melsaro.opal.util.Timestamp;

public class NativeTimer extends JavaTimer {

  private final Timer wallClock;

  public static long getThreadTimestampJNI() {
    return ProbeJNI.getThreadTimestampJNI();
  }

  public void getTimestamp(Timestamp timestamp) {
    wallClock.getTimestamp(timestamp);
    if (isServerSynced)
      timestamp.add(serverSkew);
    if (timestamp instanceof ThreadTimestamp) {
      ((ThreadTimestamp) timestamp).setThreadTime(Timestamp.USE_CPU_TIMESTAMPS ? getThreadTimestampJNI() : -1);
    }
  }


  /**
   * Unlike the first overload, this one applies adjustWithResolution and adds the skew after that
   * step; it reads CPU time only when both USE_CPU_TIMESTAMPS and collectCPU are true.
   */
  public void getTimestamp(Timestamp timestamp, Timer.Resolution resolution, boolean collectCPU) {
    wallClock.getTimestamp(timestamp);
    if (timestamp instanceof ThreadTimestamp) {
      ((ThreadTimestamp) timestamp).setThreadTime(Timestamp.USE_CPU_TIMESTAMPS && collectCPU ? getThreadTimestampJNI() : -1);
    }
    adjustWithResolution(timestamp, resolution);
    if (isServerSynced) {
      timestamp.add(serverSkew);
    }
  }

  public NativeTimer(PropertiesUtil properties, Timer wallClock) {
    super(properties);
    this.wallClock = wallClock;
  }

}
