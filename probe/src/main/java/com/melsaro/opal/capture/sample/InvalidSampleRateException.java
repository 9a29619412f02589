package com.melsaro.opal.capture.sample;

/***
 * <i/>
 * Exception to be thrown when an event is initialized with invalid sampleRate values.
 * <i/>
 */

public class InvalidSampleRateException extends Exception{

    /**
     * Checked, so code creating a sample method must handle a rejected rate.
     */
    public InvalidSampleRateException(String msg) {
        super(msg);
    }

}
