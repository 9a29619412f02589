package com.melsaro.diagnostics.common.io;

import java.io.IOException;

/**
 * Thrown when a write would go past the end of a fixed-size buffer.
 */
public class LimitExceededException extends IOException {

    public LimitExceededException() {
        super();
    }

    public LimitExceededException(String message) {
        super(message);
    }
}
