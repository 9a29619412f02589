/*
 * Contract for an event destination. Callers ask it whether to capture a location and whether to
 * dispatch an event. They pass event buffers with their metadata to writeEvent, and they can then
 * flush it or close it with a time value. Both writeEvent and flush may throw IOException.
 */
package com.melsaro.opal.capture.dispatcher;

import com.melsaro.opal.capture.api.ICaptureModule;
import com.melsaro.opal.capture.inst.LocationData;
import com.melsaro.opal.capture.util.DataBuffer;
import com.melsaro.opal.capture.util.EventMeta;

import java.io.IOException;

public interface ISink {
  boolean captureAllThreads();
  
  int getTransactionEvents(LocationData location);
  
  void beginFlushPass(int pass);
  
  int getDetail();
  
  void acquireCachedEntries(ICaptureModule captureModule);
  
  boolean shouldCapture(LocationData location);
  
  boolean shouldDispatch(EventMeta meta);
  
  void writeEvent(DataBuffer buffer, EventMeta meta) throws IOException;
  
  void flush() throws IOException;
  
  boolean isClosed();
  
  void close(long time);
  
  void handleException(String message, Throwable throwable);
}
