package com.melsaro.opal.capture.event;

import com.melsaro.opal.capture.RemoteCaptureAgent;
import com.melsaro.opal.capture.proxy.ICorrelationColor;
import com.melsaro.opal.capture.util.ThLocalContext;

/**
 * Data associated with each thread.
 *
 */
public class ThreadLocalState implements ICorrelationColor {
  /** The context. */
  public final ThLocalContext context;

  /** The coloring type. */
  public byte coloringType = RemoteCaptureAgent.NO_COLORING;

  /*
   * (non-Javadoc)
   *
   * @see com.melsaro.opal.capture.proxy.ICorrelationColor#getCorrelationColor()
   */
  public byte[] getCorrelationColor() {
    return null;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.melsaro.opal.capture.proxy.ICorrelationColor#getCorrelationString()
   */
  public String getCorrelationString() {
    if (coloringType == RemoteCaptureAgent.HTTP_CON_COLORING) {
      coloringType = RemoteCaptureAgent.NO_COLORING;

      if (context.sampleRemoteMethod == Boolean.TRUE) {
        return context.encodedColoring;
      }
    }

    return null;
  }

  /**
   * Constructor.
   *
   * @param context The contextual data
   */
  public ThreadLocalState(ThLocalContext context) {
    this.context = context;
  }
}
