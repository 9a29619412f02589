/*
 * Lifecycle contract for sink management: set up from properties, start default capture, close,
 * and be told of a sink's disconnection.
 */
package com.melsaro.opal.capture.dispatcher;

import com.melsaro.diagnostics.common.util.PropertiesUtil;

public interface ISinkControl {
  void initialize(PropertiesUtil properties);
  
  void startDefaultCapture();
  
  void close();
  
  void sinkDisconnected(ISink sink);
}
