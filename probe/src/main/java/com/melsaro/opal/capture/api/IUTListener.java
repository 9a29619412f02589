package com.melsaro.opal.capture.api;

/**
 * This interface describes the methods that a capture module has to implement so that it can listen for invocation
 * events.
 *
 */
public interface IUTListener {
    // codes for the events
    public static final int BEFORE_INVOCATION = 1;
    public static final int AFTER_INVOCATION = 2;
    public static final int UPDATE_HTTP_CONTEXT = 3;
    public static final int REMOVE_HTTP_CONTEXT = 4;
    public static final int MONITOR_ENTERED = 5;
    public static final int MONITOR_ACQUIRED = 6;
    public static final int MONITOR_RELEASING = 7;
    public static final int MONITOR_WAIT = 8;
    public static final int REMOTE_BEFORE_CLIENT = 9;
    public static final int REMOTE_AFTER_CLIENT = 10;
    public static final int REMOTE_BEFORE_SERVER = 11;
    public static final int REMOTE_AFTER_SERVER = 12;
    public static final int UPDATE_SQL_CONTEXT = 13;
    public static final int UPDATE_PREPARE_CONTEXT = 14;
    /**
     * Codes run from 1 to 15 with no gaps and double as indexes into EVENT_NAMES; a new code must
     * also raise MAX_EVENT_INDEX and add a name.
     */
    public static final int ALLOCATION = 15;

    // highest value for an event
    public static final int MAX_EVENT_INDEX = 15;

    /**
     * Indexed by event code, so slot 0 is null because no code is 0, and the length is
     * MAX_EVENT_INDEX + 1 = 16. Each name is padded to 21 characters, e.g. "UpdatePrepareContext "
     * (20 + 1), so output lines up in columns.
     */
    public static final String EVENT_NAMES[] = {
            null,
            "BeforeInvocation     ",
            "AfterInvocation      ",
            "UpdateHttpContext    ",
            "RemoveHttpContext    ",
            "MonitorEntered       ",
            "MonitorAcquired      ",
            "MonitorReleasing     ",
            "MonitorWait          ",
            "RemoteBeforeClient   ",
            "RemoteAfterClient    ",
            "RemoteBeforeServer   ",
            "RemoteAfterServer    ",
            "UpdateSQLContext     ",
            "UpdatePrepareContext ",
            "Allocation           "
    };

    /**
     * Clear all event counters for this listener.
     */
    public void clear();

    /**
     * Notification of an event.
     *
     * @param eventCode tells which event was invoked.
     */
    public void event(int eventCode);

    /**
     * Returns the current counts of given event that the capture module has seen so far.
     *
     * @param eventCode The code of the event for which to return the count.
     * @return The number of times this event has occurred.
     */
    public int getEventCount(int eventCode);
}
