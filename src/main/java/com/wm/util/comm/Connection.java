package com.wm.util.comm;

import com.wm.io.comm.ILink;
import com.wm.io.comm.ILinkListener;

/**
 * A connection held over a link. It passes link state changes to its listener, runs its
 * background work through runTarget (on a new daemon thread unless a subclass uses a pool) and
 * closes the link on disconnect.
 */
public class Connection {

    private final ILink _link;

    public Connection(ILink link) {
        this._link = link;
    }

    /** The listener is told when the link goes down, reconnects or fails. */
    public void setLinkListener(ILinkListener listener) {
        // With no link the listener is dropped without notice.
        if (this._link != null)
            this._link.setLinkListener(listener);
    }

    /** Runs the work for this connection in the background. */
    public void runTarget(Runnable run) {
        // The thread is named after the link id, or just "Connection " when there is no link.
        Thread t = new Thread(run, "Connection " + (this._link == null ? "" : this._link.getId()));
        // A daemon thread, so a target still running does not keep the JVM from exiting.
        t.setDaemon(true);
        t.start();
    }

    /** Closes the link. */
    public void disconnect() {
        if (this._link != null)
            this._link.disconnect();
    }

    public String toString() {
        return "Connection[" + (this._link == null ? "no link" : this._link.getId()) + "]";
    }
}
