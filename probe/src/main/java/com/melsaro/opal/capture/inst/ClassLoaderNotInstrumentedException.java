package com.melsaro.opal.capture.inst;

public class ClassLoaderNotInstrumentedException extends
        CantLoadGeneratedClassException {
    /**
     * @param s Details of the exception.
     */
    public ClassLoaderNotInstrumentedException(String s) {
        super(s);
    }
}
