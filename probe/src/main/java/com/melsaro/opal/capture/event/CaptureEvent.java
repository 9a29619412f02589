/*
 * Shared base for event writers, holding common size constants and a helper that rejects a record
 * whose written length differs from the expected one.
 */
package com.melsaro.opal.capture.event;

import java.io.IOException;

public abstract class CaptureEvent
{
    public static final int VARIABLE_LENGTH = -1;
    public static final int CAPTURE_LENGTH = 5;
    public static final int AVG_EVENT_LENGTH = 43;
    protected static final boolean LENGTH_VALIDATION = false;
    
    /**
     * Throws an IOException naming both lengths, e.g. actual 20, expected 21.
     */
    protected static void validateLength(final int expected, final int actual) throws IOException {
        if (expected != actual) {
            throw new IOException(new StringBuffer().append("Invalid event length ").append(actual).append(" expected: ").append(expected).toString());
        }
    }
}
