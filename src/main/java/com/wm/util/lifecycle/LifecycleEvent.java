package com.wm.util.lifecycle;

/**
 * A request to end the work of a thread: the type is CANCEL (1), KILL (2) or TIMEOUT (3), the
 * message says why.
 */
public class LifecycleEvent {

    public static final int CANCEL = 1;
    public static final int KILL = 2;
    public static final int TIMEOUT = 3;

    /**
     * Not checked against CANCEL, KILL or TIMEOUT; any int is kept as given.
     */
    private final int _eventType;
    private final String _message;

    public LifecycleEvent(int eventType, String message) {
        this._eventType = eventType;
        this._message = message;
    }

    public int getEventType() {
        return this._eventType;
    }

    public String getMessage() {
        return this._message;
    }
}
