package com.wm.util.lifecycle;

/**
 * The TIMEOUT event of a step that ran too long. The listeners registered before the step
 * started (the first listenerCount of them) are left running; generateExit asks the flow to
 * leave the timed-out node, named by its verbose name, on its exception path.
 */
public class LifecycleTimeoutEvent extends LifecycleEvent {

    private final int _listenerCount;
    private final boolean _generateExit;
    private final String _nodeVerboseName;

    public LifecycleTimeoutEvent(String message, int listenerCount, boolean generateExit, String nodeVerboseName) {
        // The type is always TIMEOUT.
        super(TIMEOUT, message);
        // The number of listeners registered before the step began.
        this._listenerCount = listenerCount;
        this._generateExit = generateExit;
        this._nodeVerboseName = nodeVerboseName;
    }

    public int getListenerCount() {
        return this._listenerCount;
    }

    public boolean isGenerateExit() {
        return this._generateExit;
    }

    public String getNodeVerboseName() {
        return this._nodeVerboseName;
    }
}
