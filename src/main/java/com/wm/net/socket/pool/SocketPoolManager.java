package com.wm.net.socket.pool;

import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The pool of idle connections from the internal servers behind a reverse gateway, kept by the
 * gateway port they serve. A request for a port takes a socket (get), uses it and puts it back
 * (put); requests waiting for a port are counted (addWaiter, removeWaiter).
 */
public class SocketPoolManager {

	/**
	 * Replaced on the next getCurrent after shutdown, so callers holding the old pool get null
	 * from get and have sockets they put closed.
	 */
	private static SocketPoolManager current;

	/**
	 * Idle sockets per gateway port, oldest first; every access holds this object's lock.
	 */
	private final Map<Integer, Deque<Entry>> pool = new HashMap<Integer, Deque<Entry>>();
	/**
	 * Waiting requests per port; a port with none has no entry.
	 */
	private final Map<Integer, Integer> waiters = new HashMap<Integer, Integer>();
	private boolean shutdown;

	/** A pooled socket and the internal server it comes from. */
	private static final class Entry {
		final String remoteHost;
		final Socket socket;

		Entry(String remoteHost, Socket socket) {
			this.remoteHost = remoteHost;
			this.socket = socket;
		}
	}

	public SocketPoolManager() {
	}

	/** The pool of the server, made when first asked for. */
	public static synchronized SocketPoolManager getCurrent() {
		if (current == null || current.shutdown) {
			current = new SocketPoolManager();
		}
		return current;
	}

	/** Adds an idle socket from the internal server for the port. */
	public synchronized void put(String remoteHost, int port, Socket socket) {
		if (socket == null) {
			return;
		}
		// After shutdown, or when the socket is already closed, it is closed instead of pooled.
		if (shutdown || socket.isClosed()) {
			closeSocket(socket);
			return;
		}
		Deque<Entry> q = pool.get(port);
		if (q == null) {
			q = new ArrayDeque<Entry>();
			pool.put(port, q);
		}
		q.addLast(new Entry(remoteHost, socket));
		// Wakes every thread in get; waiters of all ports share this monitor, and each rechecks
		// its own port.
		notifyAll();
	}

	/**
	 * Takes an idle socket for the port; closed sockets found on the way are dropped.
	 *
	 * @param wait true to wait until one is put back, false to return null at once
	 */
	public synchronized Socket get(int port, boolean wait) {
		// A loop, not a single wait: notifyAll also wakes waiters of other ports, and another
		// thread may take the socket first. Shutdown ends the wait with null.
		while (!shutdown) {
			Deque<Entry> q = pool.get(port);
			while (q != null && !q.isEmpty()) {
				Entry e = q.pollFirst();
				// Only local closing shows here; a socket whose peer has gone can still pass.
				if (!e.socket.isClosed()) {
					return e.socket;
				}
			}
			if (!wait) {
				return null;
			}
			try {
				// Releases the lock so put and shutdown can run meanwhile.
				wait();
			} catch (InterruptedException ie) {
				// Restores the interrupt flag for the caller and gives up with null.
				Thread.currentThread().interrupt();
				return null;
			}
		}
		return null;
	}

	public synchronized void addWaiter(int port) {
		Integer n = waiters.get(port);
		waiters.put(port, (n == null) ? 1 : n + 1);
	}

	public synchronized void removeWaiter(int port) {
		Integer n = waiters.get(port);
		// Removing more than were added is ignored; the count never goes below zero and a zero
		// count leaves no entry.
		if (n == null || n <= 1) {
			waiters.remove(port);
		} else {
			waiters.put(port, n - 1);
		}
	}

	/** The number of requests waiting for a socket of the port. */
	public synchronized int getWaiters(int port) {
		Integer n = waiters.get(port);
		return (n == null) ? 0 : n;
	}

	/** Closes the socket and takes it out of the pool if it is there. */
	public synchronized void close(Socket socket) {
		if (socket == null) {
			return;
		}
		// Matched by identity; the socket is removed from whatever port holds it, and is closed
		// even when it was not pooled.
		for (Deque<Entry> q : pool.values()) {
			for (Iterator<Entry> it = q.iterator(); it.hasNext();) {
				if (it.next().socket == socket) {
					it.remove();
				}
			}
		}
		closeSocket(socket);
	}

	/** Closes every pooled socket; the pool takes no more. */
	public synchronized void shutdown() {
		shutdown = true;
		for (Deque<Entry> q : pool.values()) {
			for (Entry e : q) {
				closeSocket(e.socket);
			}
		}
		pool.clear();
		// Threads blocked in get wake up, see shutdown and return null.
		notifyAll();
	}

	/** Closes the socket, ignoring errors. */
	public static void closeSocket(Socket socket) {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	/**
	 * True when the error means the connection itself failed (reset, closed, broken pipe, end
	 * of stream), so the request may be sent again over another socket.
	 *
	 * @param checkCauses also look at the causes of the error
	 */
	public static boolean isSocketFailure(IOException e, boolean checkCauses) {
		// Follows the cause chain only when checkCauses is true, stopping at a cause that is its
		// own cause. The message checks catch plain IOExceptions such as one reading "Broken
		// pipe".
		Throwable t = e;
		while (t != null) {
			if (t instanceof SocketException || t instanceof EOFException
					|| t instanceof com.wm.net.NetException) {
				return true;
			}
			String msg = t.getMessage();
			if (msg != null) {
				String m = msg.toLowerCase();
				if (m.contains("broken pipe") || m.contains("connection reset") || m.contains("socket closed")) {
					return true;
				}
			}
			if (!checkCauses || t.getCause() == t) {
				break;
			}
			t = t.getCause();
		}
		return false;
	}
}
