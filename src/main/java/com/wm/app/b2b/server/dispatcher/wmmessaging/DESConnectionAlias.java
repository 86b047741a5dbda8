/*
 * Tracks a connection alias with no connection object behind it: an enabled flag plus an in-memory
 * RUNTIME_STATE. getAsData and setFromData add the enabled flag (and, on output, the state name)
 * to what ConnectionAlias stores. isConnected is true only when the alias is enabled and STARTED.
 * startConnection moves STOPPED to STARTED and notifies observers; stopConnection passes through
 * STOPPING to STOPPED.
 */
package com.wm.app.b2b.server.dispatcher.wmmessaging;

import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;

public class DESConnectionAlias extends ConnectionAlias {
    /**
     * Loaded by setFromData from the "enabled" key; it must be true for startConnection to change
     * anything.
     */
    protected boolean _enabled;
    /**
     * Starts as STOPPED and is never read from data, so updateFromData leaves it as it is.
     */
    private RUNTIME_STATE _state = RUNTIME_STATE.STOPPED;

    public DESConnectionAlias() {
    }

    public DESConnectionAlias(IData data) throws Exception {
        init(data);
    }

    /**
     * Adds enabled as "true" or "false" and the state as its enum name; a null base map is
     * returned unchanged.
     */
    public IData getAsData(boolean includeRuntimeData) {
        IData data = super.getAsData(includeRuntimeData);
        if (data != null) {
            IDataCursor cr = data.getCursor();
            IDataUtil.put(cr, "enabled", String.valueOf(this._enabled));
            IDataUtil.put(cr, "state", this._state.name());
            cr.destroy();
        }

        return data;
    }

    protected void setFromData(IData data) throws MessagingSubsystemException {
        IDataCursor cr = data.getCursor();
        // A missing "enabled" key reads as false, so the alias loads disabled.
        this._enabled = IDataUtil.getBoolean(cr, "enabled", false);
        super.setFromData(data);
    }

    public void setEnabled(boolean enabled) {
        this._enabled = enabled;
    }

    public boolean isEnabled() {
        return this._enabled;
    }

    public boolean isConnected() {
        return !this._enabled ? false : this._state.equals(RUNTIME_STATE.STARTED);
    }

    public boolean canStart() {
        // True whenever isConnected is false, which includes the disabled case.
        return !this.isConnected();
    }

    protected void startConnection() throws Exception {
        // A disabled alias is left untouched and nothing is logged; any state other than STOPPED
        // only logs a message and keeps the state.
        if (!this.isEnabled()) {
        } else if (!this._state.equals(RUNTIME_STATE.STOPPED)) {
            String serr = "Unable to start connection alias " + this.getName() + ". Connection alias is not stopped. Current state = " + this._state;
            JournalLogger.logInfo(998, 153, serr);
        } else {
            // The state changes before observers run, so an observer that calls isConnected sees
            // true.
            this._state = RUNTIME_STATE.STARTED;
            this.setLastError(null);
            this.setFailedAttempts(0);
            JournalLogger.logInfo(7, 153, this.getName());
            super.setChanged();
            super.notifyObservers(RUNTIME_STATE.STARTED);
        }
    }

    protected synchronized void stopConnection() {
        // Observers see STOPPING while they are told about STOPPED; the state becomes STOPPED only
        // after notifyObservers returns.
        this._state = RUNTIME_STATE.STOPPING;
        JournalLogger.logInfo(6, 153, this.getName());
        super.setChanged();
        super.notifyObservers(RUNTIME_STATE.STOPPED);
        this._state = RUNTIME_STATE.STOPPED;
    }

    protected synchronized void stopConnectionWithDelay(int waitTimeInSeconds) {
        this.stopConnection();
    }

    public void updateFromData(IData data) throws MessagingSubsystemException, ServerException {
        this.setFromData(data);
    }

    public long getCSQCount() {
        return 0L;
    }

    public ConnectionAlias.TYPE getType() {
        return TYPE.DES;
    }
}
