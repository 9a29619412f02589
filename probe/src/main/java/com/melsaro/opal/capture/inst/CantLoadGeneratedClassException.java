/*
 * An exception built on ProbeRuntimeException that carries a message and, through the second
 * constructor, a wrapped cause.
 */
package com.melsaro.opal.capture.inst;

import com.melsaro.diagnostics.common.util.exceptions.ProbeRuntimeException;

  public class CantLoadGeneratedClassException extends ProbeRuntimeException {

  public CantLoadGeneratedClassException(String s) {
      super(s);
  }

  public CantLoadGeneratedClassException(String s, Throwable wrapped) {
      super(s, wrapped);
  }
}
