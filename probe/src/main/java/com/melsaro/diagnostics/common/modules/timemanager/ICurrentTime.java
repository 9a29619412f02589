package com.melsaro.diagnostics.common.modules.timemanager;

/**
 * The probe clock as an injectable component.
 */
public interface ICurrentTime {
    /** @return the current time in milliseconds since the epoch */
    long currentTimeMillis();
}
