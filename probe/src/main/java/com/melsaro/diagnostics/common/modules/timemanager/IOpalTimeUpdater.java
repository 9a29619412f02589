package com.melsaro.diagnostics.common.modules.timemanager;

/**
 * Synchronises one managed {@link OpalTime} (for example against a time server).
 */
public interface IOpalTimeUpdater {
    /**
     * @return true if the time could be synchronised, false to have the TimeManager retry later
     */
    boolean update(TimeManager manager, OpalTime time);
}
