/*
 * Byte input that reads into a caller's array at an offset and can be closed.
 */
package com.melsaro.opal.capture.dispatcher;

import java.io.IOException;

public interface ISource {
  int read(byte[] buffer, int offset, int length) throws IOException;
  
  void close() throws IOException;
}
