package com.wm.driver.queue.data;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataSharedCursor;
import com.wm.txn.ITransaction;
import com.wm.txn.TransactionException;

import java.util.ArrayList;
import java.util.List;

/**
 * A first-in first-out queue kept in a document (IData), one entry per element. Changes are
 * made in a transaction (startTXN): entries enqueued become visible when it commits, entries
 * dequeued go back to the head of the queue when it aborts. A queue has one transaction at a
 * time; callers serialise their use of it.
 */
public class DataQueue {

	private final IData data;
	private long seq;
	private Txn current;
	private boolean closed;

	/** A queue over the document, which holds the queue's entries only. */
	public DataQueue(IData data) {
		this.data = data;
		IDataCursor c = data.getCursor();
		while (c.next()) {
			String k = c.getKey();
			try {
				// Entry keys are "q" and a number. The counter starts past the highest one, so new
				// keys never repeat old ones; for example, q0 to q7 make it 8. A key that does not
				// parse is skipped.
				seq = Math.max(seq, Long.parseLong(k.substring(1)) + 1);
			} catch (RuntimeException e) {
				// not an entry key
			}
		}
		c.destroy();
	}

	/** Starts the transaction that the next enqueue and dequeue calls belong to. */
	public synchronized ITransaction startTXN() throws TransactionException {
		checkOpen();
		if (current != null) {
			throw new TransactionException("A transaction is already active on this queue");
		}
		current = new Txn();
		return current;
	}

	/** Adds the element at the tail, when the transaction commits (at once without one). */
	public synchronized void enqueue(Object element) throws TransactionException {
		checkOpen();
		if (current != null) {
			// Held back until commit, so an abort just drops them.
			current.added.add(element);
		} else {
			append(element);
		}
	}

	/**
	 * Takes the element at the head; in a transaction it goes back if the transaction aborts.
	 *
	 * @param timeout milliseconds to wait for an element; 0 or less returns at once
	 * @return the element, or null when the queue stays empty
	 */
	public synchronized Object dequeueCommit(long timeout) throws TransactionException {
		checkOpen();
		long end = System.currentTimeMillis() + timeout;
		while (true) {
			IDataCursor c = data.getCursor();
			try {
				// The head is the document's first entry. Order comes from position, not from the
				// number in the key.
				if (c.first()) {
					Object v = c.getValue();
					c.delete();
					if (current != null) {
						// Recorded so that an abort can put it back at the head.
						current.removed.add(v);
					}
					return v;
				}
			} finally {
				c.destroy();
			}
			long left = end - System.currentTimeMillis();
			// With a timeout of 0 or less, the queue is looked at once only.
			if (timeout <= 0 || left <= 0) {
				return null;
			}
			try {
				// Waiting releases the queue's lock so that enqueue and commit can add. Their
				// notifyAll wakes this call, which then looks again.
				wait(left);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return null;
			}
		}
	}

	/** Closes the queue; an open transaction is aborted. */
	public synchronized void close() {
		if (current != null) {
			// Dequeued elements go back before the queue is marked closed.
			current.rollback();
		}
		closed = true;
		notifyAll();
	}

	private void append(Object element) {
		IDataCursor c = data.getCursor();
		c.last();
		c.insertAfter("q" + (seq++), element);
		c.destroy();
		// Wakes dequeueCommit calls that are waiting for an element.
		notifyAll();
	}

	private void checkOpen() throws TransactionException {
		if (closed) {
			throw new TransactionException("The queue is closed");
		}
	}

	/** The transaction of the queue. */
	private final class Txn implements ITransaction {
		final List<Object> added = new ArrayList<Object>();
		final List<Object> removed = new ArrayList<Object>();

		public void commitTXN() throws TransactionException {
			synchronized (DataQueue.this) {
				if (current != this) {
					throw new TransactionException("The transaction is not active");
				}
				// Appended in the order they were enqueued, each with a fresh key.
				for (Object o : added) {
					append(o);
				}
				current = null;
			}
		}

		public void abortTXN() throws TransactionException {
			synchronized (DataQueue.this) {
				if (current != this) {
					throw new TransactionException("The transaction is not active");
				}
				rollback();
			}
		}

		void rollback() {
			IDataCursor c = data.getCursor();
			// Put back at the head from the last removed to the first, so they regain their old
			// order. For example, if A then B were taken, B goes in first and then A before it.
			for (int i = removed.size() - 1; i >= 0; i--) {
				if (c.first()) {
					c.insertBefore("q" + (seq++), removed.get(i));
				} else {
					// The queue is empty, so the element becomes its only entry.
					c.insertAfter("q" + (seq++), removed.get(i));
				}
			}
			c.destroy();
			current = null;
		}

		public void joinTXN(IDataSharedCursor cursor) throws TransactionException {
			throw new TransactionException("A queue transaction cannot be joined by other cursors");
		}
	}
}
