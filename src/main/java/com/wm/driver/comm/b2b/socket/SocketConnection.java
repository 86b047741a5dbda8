package com.wm.driver.comm.b2b.socket;

import com.wm.driver.comm.b2b.WmConnectionParms;
import com.wm.driver.comm.b2b.WmMessage;
import com.wm.io.comm.CommException;
import com.wm.io.comm.ILinkListener;
import com.wm.io.comm.IMessage;
import com.wm.util.comm.Connection;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A connection to another server over a socket link, used for request and reply exchanges. It
 * counts the requests waiting for their reply and the time since it was last used, so that a
 * pool can choose the least busy connection and close idle ones.
 */
public class SocketConnection extends Connection implements ILinkListener {

	private final SocketLink link;
	private final WmConnectionParms parms;
	/**
	 * Raised before sending and lowered in finally, even on failure, so pools see a true count.
	 */
	private final AtomicInteger pending = new AtomicInteger();
	private volatile long lastUsed = System.currentTimeMillis();
	private volatile boolean closed;

	public SocketConnection(SocketLink link, WmConnectionParms parms) {
		super(link);
		this.link = link;
		this.parms = parms;
		link.setLinkListener(this);
	}

	/** The id of the connection, that of its link. */
	public String getID() {
		return link.getId();
	}

	public WmConnectionParms getConnectionParms() {
		return parms;
	}

	/** The number of requests sent and not yet answered. */
	public int getPendingReqCount() {
		return pending.get();
	}

	/** Milliseconds since the connection was last used. */
	public long getTimeLastUsed() {
		return System.currentTimeMillis() - lastUsed;
	}

	public boolean isConnectionClosed() {
		// Closed when the listener or disconnect marked it, or when the link itself reports it is
		// unusable.
		return closed || !link.isValid();
	}

	/**
	 * Sends the request and waits for the reply with the same id; messages with other ids that
	 * arrive meanwhile are dropped.
	 */
	public WmMessage request(WmMessage request) throws CommException {
		pending.incrementAndGet();
		lastUsed = System.currentTimeMillis();
		try {
			// Holding the link's lock keeps one request on the link at a time, so no other caller
			// reads this reply.
			synchronized (link) {
				link.send(request);
				while (true) {
					// Blocks until a message arrives; a link failure ends the loop with
					// CommException.
					IMessage m = link.receive(false);
					if (m instanceof WmMessage && request.getUUID() != null
							&& request.getUUID().equals(((WmMessage) m).getUUID())) {
						return (WmMessage) m;
					}
				}
			}
		} finally {
			pending.decrementAndGet();
			lastUsed = System.currentTimeMillis();
		}
	}

	/** Marks the connection closed, without closing the socket. */
	public void linkDown() {
		// The link has already closed its socket when it calls this.
		closed = true;
	}

	public void linkReconnect() {
		closed = false;
	}

	public void linkError(CommException e) {
		// the link decides itself whether it is still usable
	}

	public void disconnect() {
		closed = true;
		super.disconnect();
	}

	public String toString() {
		return "SocketConnection[" + getID() + "]";
	}
}
