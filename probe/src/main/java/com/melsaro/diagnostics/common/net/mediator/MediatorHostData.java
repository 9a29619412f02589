package com.melsaro.diagnostics.common.net.mediator;

/**
 * Where a mediator is reached.
 */
public interface MediatorHostData {
    public String getHostName();

    public int getPortNumber();
}
