/*
 * Message queue kept in a transient store, allowing one producer and one consumer per handle.
 * Messages live in a per-queue IData container under increasing numeric string keys, and the
 * queue's mode is saved in a separate parameter map keyed by queue id. Mode 1 deletes each message
 * as it is read. Mode 2 leaves read messages in place, counting them in _getcount and remembering
 * the next key in _lastkey until ack deletes them or nack makes them readable again. Each store
 * change runs in a transaction on a clone of the shared cursor, under the producer or consumer
 * mutex, while a counting semaphore tracks readable messages for timed reads.
 */
package com.wm.app.store.impl;

import com.wm.app.store.INotifyListener;
import com.wm.app.store.ISimpleQueue;
import com.wm.app.store.ISimpleQueueConsumer;
import com.wm.app.store.ISimpleQueueProducer;
import com.wm.app.store.TSClosedException;
import com.wm.app.store.TSException;
import com.wm.app.store.TransientStoreFactory;
import com.wm.data.DataException;
import com.wm.data.IData;
import com.wm.data.IDataAdmin;
import com.wm.data.IDataSharedCursor;
import com.wm.txn.ITransaction;
import com.wm.util.sync.CountingSemaphore;
import com.wm.util.sync.WmMutex;

import java.io.IOException;
import java.util.Vector;

public class TSSimpleQueue implements ISimpleQueue {

	private static final String EXCP001 = "BAT.0000.0040";
	private static final String EXCP002 = "BAT.0000.0036";
	private static final String EXCP003 = "BAT.0000.0037";
	private static final String EXCP004 = "BAT.0000.0038";
	private static final String EXCP005 = "BAT.0000.0026";
	private static final String EXCP006 = "BAC.0000.0001";
	private static final String EXCP007 = "BAT.0000.0039";

	/**
	 * 1 means at most once and 2 means at least once, matching isAtMostOnce and isAtLeastOnce.
	 */
	private int _mode;
	private TransientStoreFactory _factory;
	/**
	 * 4 means closed; close is the only place that changes it.
	 */
	private byte _status = 1;
	/**
	 * Set by registerNotify and cleared after the next persist fires the factory event, so each
	 * registration yields at most one event.
	 */
	private boolean _notify = false;

	private IData _queueContainer;
	private IDataSharedCursor _cursor;

	private String _id;
	/**
	 * Last key handed out; persist increments it before inserting, so the first key in an empty
	 * queue is 1.
	 */
	private int _msgid;
	private TSSimpleQueueConsumer _qc;
	private TSSimpleQueueProducer _qp;
	/**
	 * Mode 2 only: messages read since the last ack or nack, which stay in the store and are
	 * skipped by the next read that starts from the first entry.
	 */
	private int _getcount;
	/**
	 * Mode 2 only: key of the entry after the last one read, or null to start from the first entry
	 * and skip _getcount entries.
	 */
	private String _lastkey;

	/**
	 * Counts readable messages; timed reads wait on it and close posts it.
	 */
	private CountingSemaphore _queueLock = new CountingSemaphore();
	/**
	 * Serializes persists, while _consumerLock serializes reads and ack.
	 */
	private WmMutex _producerLock = new WmMutex();
	private WmMutex _consumerLock = new WmMutex();

	public TSSimpleQueue(TransientStoreFactory factory, String id, int mode)
			throws TSException {
		init(factory, id, mode);
	}

	/**
	 * Opens or creates the container, stores the mode, registers the handle with the factory,
	 * seeds the semaphore with the current size and sets _msgid, all in one transaction. Any
	 * failure leaves txn non-null, so the finally block aborts it.
	 */
	private void init(TransientStoreFactory factory, String id, int mode)
			throws TSException {
		ITransaction txn = null;

		_factory = factory;
		_id = id;
		_mode = mode;

		IDataSharedCursor c = null;

		try {
			c = _factory.getSimpleQueueCursor().getCursorClone();
			txn = c.startTXN();

			if (c.first(_id)) {
				_queueContainer = (IData) c.getValue();
			} else {
				_queueContainer = c.insertDataAfter(_id);
			}
			// This shared cursor is kept for the handle's lifetime; each operation works on a
			// clone of it.
			_cursor = _queueContainer.getSharedCursor();
			c.destroy();

			c = _factory.getSimpleQueueParmCursor().getCursorClone();

			// Joins the parameter cursor to the same transaction, so the container and the mode
			// are committed or aborted together.
			txn.joinTXN(c);

			if (c.first(id)) {
				c.setValue(mode);
			} else {
				c.insertAfter(id, mode);
			}

			c.destroy();
			c = null;

			_factory.addSimpleQueue(this);

			// retrieve any pre-existing messages for the simple queue
			_queueLock.semIncrBy(size());

			// continue message keys after the highest existing key
			IDataSharedCursor k = _cursor.getCursorClone();
			// Keys are parsed as integers, so a non-numeric key makes init fail. For keys 1, 2 and
			// 7, _msgid becomes 7 and the next persist uses 8.
			for (boolean more = k.first(); more; more = k.next()) {
				_msgid = Math.max(_msgid, Integer.parseInt(k.getKey()));
			}
			k.destroy();

			// Clearing txn after the commit keeps the finally block from aborting it.
			txn.commitTXN();
			txn = null;

		} catch (TSException tse) {
			throw tse;

		} catch (Exception e) {
			throw new TSException(e);

		} finally {
			if (c != null) {
				c.destroy();
			}

			if (txn != null) {
				try {
					txn.abortTXN();
				} catch (Exception e) {
				}
				txn = null;
			}
		}
	}

	/**
	 * Opens an existing queue by reading its mode from the parameter map, then runs init with that
	 * mode. An unknown id throws, and every failure, including that one, is rewrapped in a new
	 * TSException.
	 */
	public TSSimpleQueue(TransientStoreFactory factory, String id)
			throws TSException {

		ITransaction txn = null;
		IDataSharedCursor c = null;
		int mode = 0;
		try {
			c = factory.getSimpleQueueParmCursor().getCursorClone();
			txn = c.startTXN();

			if (c.first(id)) {
				mode = (Integer) c.getValue();
			} else {
				String[] parms = new String[] { id };
				throw new TSException(EXCP001, parms, "SimpleQueue {2} not found.");
			}
			c.destroy();

			txn.commitTXN();
			txn = null;

			// initialize simple queue handle; this also counts pre-existing messages
			init(factory, id, mode);
		} catch (Throwable e) {
			if (txn != null) {
				try {
					txn.abortTXN();
				} catch (Exception e2) {
				}
			}
			throw new TSException(e);
		}
	}

	public String getId() {
		return _id;
	}

	/**
	 * Only an IDataAdmin container can report its size; any other container makes size throw, and
	 * with it init, isEmpty and timed reads.
	 */
	public final int size() throws TSException {
		// Number of elements in simple queue
		int size = -1;

		// This is an optional function
		if (_queueContainer instanceof IDataAdmin) {
			try {
				size = ((IDataAdmin) _queueContainer).size();
			} catch (DataException e) {
				throw new TSException(e);
			}
		}

		if (size == -1) {
			throw new TSException(EXCP006, null, "Function not supported");
		}

		return size;
	}

	public boolean isEmpty() throws TSException {
		// Is the simple queue empty
		checkStatus();
		return size() == 0 ? true : false;
	}

	void checkStatus() throws TSException {
		if (isClosed()) {
			String[] parms = new String[] { getId(), "Simple Queue" };
			throw new TSClosedException(EXCP005, parms,
					"{2} {3} has been closed");
		}
	}

	public boolean isAtLeastOnce() throws TSException {
		return _mode == 2;
	}

	public boolean isAtMostOnce() throws TSException {
		return _mode == 1;
	}

	/**
	 * One producer per handle: _qp is never reset in this class, so every later call throws.
	 */
	public ISimpleQueueProducer createSimpleQueueProducer() throws TSException {
		if (_qp != null) {
			throw new TSException(EXCP002, null,
					"A ISimpleQueueProducer has already been created for this SimpleQueue");
		}

		_qp = new TSSimpleQueueProducer(this);
		return _qp;
	}

	public ISimpleQueueConsumer createSimpleQueueConsumer() throws TSException {
		if (_qc != null) {
			throw new TSException(EXCP003, null,
					"A ISimpleQueueConsumer has already been created for this SimpleQueue");
		}

		_qc = new TSSimpleQueueConsumer(this);
		return _qc;
	}

	/**
	 * A null message is silently ignored. Keys come from the per-handle _msgid counter, which
	 * continues from the highest existing key after the queue is reopened.
	 */
	void persist(Object msg) throws TSException {
		ITransaction txn = null;
		IDataSharedCursor c = null;

		if (msg == null)
			return;

		try {
			checkStatus();
			// checkStatus runs before locking, so a closed queue throws without taking the lock;
			// the finally block releases the lock if a later step fails.
			_producerLock.lock();
			_msgid++;
			c = _cursor.getCursorClone();

			txn = c.startTXN();
			c.insertAfter(String.valueOf(_msgid), msg);
			c.destroy();
			c = null;
			// Posting wakes a reader blocked in _waitForMessage.
			_queueLock.semPost();
			txn.commitTXN();
			txn = null;
			_producerLock.unlock();

			// The notification is sent after the producer lock is released.
			if (_notify) {
				_factory.notifyEvent(this);
				_notify = false;
			}

		} catch (TSException tse) {
			throw tse;

		} catch (Exception e) {
			throw new TSException(e);

		} finally {
			if (c != null) {
				c.destroy();
			}

			if (txn != null) {
				try {
					txn.abortTXN();
				} catch (Exception e) {
				}
				txn = null;
			}

			if (_producerLock.isAcquired()) {
				_producerLock.unlock();
			}
		}
	}

	/**
	 * Inserts all elements in one transaction with consecutive keys. Example: _msgid 4 and three
	 * messages give keys 5, 6 and 7, and the semaphore rises by 2 plus one post, 3 in all.
	 */
	void persist(Object[] msg) throws TSException {
		if (msg == null)
			return;
		ITransaction txn = null;
		IDataSharedCursor c = null;

		try {
			checkStatus();
			_producerLock.lock();
			c = _cursor.getCursorClone();

			txn = c.startTXN();
			for (int i = 0; i < msg.length; i++) {
				_msgid++;
				c.insertAfter(String.valueOf(_msgid), msg[i]);
			}
			c.destroy();
			c = null;
			_queueLock.semIncrBy(msg.length - 1);
			_queueLock.semPost();
			txn.commitTXN();
			txn = null;
			_producerLock.unlock();

			if (_notify) {
				_factory.notifyEvent(this);
				_notify = false;
			}

		} catch (TSException tse) {
			throw tse;

		} catch (Exception e) {
			throw new TSException(e);

		} finally {
			if (c != null) {
				c.destroy();
			}

			if (txn != null) {
				try {
					txn.abortTXN();
				} catch (Exception e) {
				}
				txn = null;
			}

			if (_producerLock.isAcquired()) {
				_producerLock.unlock();
			}
		}
	}

	// return a message only if available
	Object get() throws TSException {
		// A negative time skips the size check and the wait, so this returns null at once when
		// nothing is readable.
		return getWait(-1);
	}

	// return a message if it's available within the time specified
	Object getWait(int time) throws TSException {
		ITransaction txn = null;
		Object retval = null;

		IDataSharedCursor cursor = null;

		try {
			checkStatus();
			if (time >= 0) {
				if (size() == 0) { // wait for message
					_waitForMessage(time); // given time
				}
			}
			_consumerLock.lock();

			cursor = _cursor.getCursorClone();

			txn = cursor.startTXN();

			if (_mode == 1) { // its mode is at most once, and only
				// 1 msg is required
				if (cursor.first()) {
					retval = cursor.getValue();
					// delete it if its AT_MOST_ONCE
					cursor.delete();
				}
			} else {
				if (_lastkey == null) {
					boolean rc = cursor.first();
					// skip entries already read but not yet acknowledged
					for (int i = 0; rc && i < _getcount; i++) {
						rc = cursor.next();
					}
					if (rc) {
						retval = cursor.getValue();
						_getcount++;
					}
				} else {
					// If the remembered key has been removed, nothing is returned and _lastkey is
					// cleared below.
					if (cursor.first(_lastkey)) {
						retval = cursor.getValue();
						_getcount++;
					}
				}
				// Example: entries 1, 2 and 3, _getcount 1 and no _lastkey: entry 1 is skipped,
				// entry 2 is returned, _getcount becomes 2 and _lastkey becomes "3".
				if (retval != null && cursor.next()) {
					_lastkey = cursor.getKey();
				} else {
					_lastkey = null;

				}
			}
			{
				// Decrements the semaphore only when a message was found.
				if (retval != null) {
					_queueLock.semDecrBy(1);
				}
				cursor.destroy();
				cursor = null;

				txn.commitTXN();
				txn = null;
			}
			_consumerLock.unlock();

		} catch (TSException tse) {
			throw tse;

		} catch (Exception e) {
			throw new TSException(e);

		} finally {
			if (cursor != null) {
				cursor.destroy();
			}
			if (txn != null) {
				try {
					txn.abortTXN();
				} catch (Exception e) {
				}

				txn = null;
			}

			if (_consumerLock.isAcquired()) {
				_consumerLock.unlock();
			}
		}

		return retval;
	}

	Object[] get(int count) throws TSException {
		// Same as getWait(count, time) without waiting.
		return getWait(count, -1);
	}

	// return messages up to the value of the count message if available
	// It returns all available messages if there are not enough to satisfy the
	// request
	Object[] getWait(int count, int time) throws TSException {
		ITransaction txn = null;
		Object[] retval = null;
		Vector v = new Vector();

		IDataSharedCursor cursor = null;

		boolean rc = false;

		try {
			checkStatus();
			if (time >= 0) {
				if (size() == 0) {// wait for message
					_waitForMessage(time); // given time
				}
			}

			// close posts the semaphore to wake a waiting reader; returning null here avoids
			// reading a store that close has released.
			if (isClosed()) {
				return retval;
			}

			_consumerLock.lock();
			cursor = _cursor.getCursorClone();

			txn = cursor.startTXN();
			for (int i = 0; i < count; i++) {
				if (_mode == 1) {
					if ((rc = cursor.first()) == false) {
						break;
					}
					v.add(cursor.getValue());
					if (cursor.delete() == false) {
						break;
					}
				} else {
					if (i == 0) {
						if (_lastkey == null) {
							rc = cursor.first();
							// skip entries already read but not yet acknowledged
							for (int j = 0; rc && j < _getcount; j++) {
								rc = cursor.next();
							}
							if (rc == false) {
								_lastkey = null;
								break;
							} else {
								rc = true;
								v.add(cursor.getValue());
								_getcount++;
							}

						} else {
							if (cursor.first(_lastkey) == false) {
								_lastkey = null;
								break;
							} else {
								rc = true;
								v.add(cursor.getValue());
								_getcount++;
							}
						}
					} else {
						if ((rc = cursor.next()) == false) {
							_lastkey = null;
							break;
						} else {
							v.add(cursor.getValue());
							_getcount++;
						}
					}
				}
			}
			// rc is true only when the last step read an entry, so the entry after it becomes
			// _lastkey. Example: keys 1 to 5, none read, count 2: returns 1 and 2, _getcount 2,
			// _lastkey "3".
			if (_mode == 2) {
				if (rc && cursor.next()) {
					_lastkey = cursor.getKey();
				} else {
					_lastkey = null;

				}
			}
			// toarray is synchronized, but I think its better that I do it in
			// here.
			retval = new Object[v.size()];
			if (retval.length > 0) { // this block is for performance tuning,
				// creating an array of size zero would be
				// faster than copyinto

				// When mode is at least once, then the objects are deleted upon
				// ack().
				// Otherwise, the objects were already deleted while reading.
				v.copyInto(retval);
				v.clear();
			}
			// Lowers the count by the number actually returned, which may be fewer than requested.
			_queueLock.semDecrBy(retval.length);

			cursor.destroy();
			cursor = null;

			txn.commitTXN();
			txn = null;
			// transaction is over here, so the lock can be released
			_consumerLock.unlock();
			return retval;
		} catch (TSException tse) {
			throw tse;

		} catch (Exception e) {
			throw new TSException(e);

		} finally {
			if (cursor != null) {
				cursor.destroy();
			}

			if (txn != null) {
				try {
					txn.abortTXN();
				} catch (Exception e) {
				}
				txn = null;
			}

			if (_consumerLock.isAcquired()) {
				_consumerLock.unlock();
			}
		}

	}

	/**
	 * Adds one back to the semaphore after the wait, leaving the decrement to the read that
	 * follows. Any exception is ignored, and the caller goes on to read, getting nothing if the
	 * store is still empty.
	 */
	private void _waitForMessage(int time) {
		try {
			_queueLock.semWait(time);
			_queueLock.semIncrBy(1);
		} catch (Exception e) {
		}
	}

	/**
	 * Mode 2 only: deletes up to _getcount entries from the front, the ones read since the last
	 * ack, then resets the read position. The semaphore is left alone because the reads already
	 * lowered it. Mode 1 throws.
	 */
	public void ack() throws TSException {
		ITransaction txn = null;

		IDataSharedCursor cursor = null;

		if (_mode == 2) {
			try {
				checkStatus();

				_consumerLock.lock();

				cursor = _cursor.getCursorClone();

				boolean rc = false;
				txn = cursor.startTXN();

				if (cursor.first()) {
					int i = 0;
					while (i++ < _getcount) {

						// stop as soon as a delete fails
						rc = cursor.delete();
						if (rc == false)
							break;
					}
				}
				cursor.destroy();
				cursor = null;

				txn.commitTXN();
				txn = null;
				// The counters reset only after a successful commit; if the commit throws, they
				// keep their values and a later ack deletes the same entries.
				_getcount = 0;
				_lastkey = null;
				_consumerLock.unlock();

			} catch (TSException tse) {
				throw tse;

			} catch (Exception e) {
				throw new TSException(e);

			} finally {
				if (cursor != null) {
					cursor.destroy();
				}

				if (_consumerLock.isAcquired()) {
					_consumerLock.unlock();
				}

				if (txn != null) {
					try {
						txn.abortTXN();
					} catch (Exception e) {
					}

					txn = null;
				}
			}
		} else {
			throw new TSException(EXCP004, null,
					"Cannot ack not allowed for a zero-or-more SimpleQueue");
		}
	}

	/**
	 * Mode 2 only: forgets the reads since the last ack, so the same messages come back from the
	 * first entry. It raises the semaphore by cnt - 1 plus one post, so after three reads the
	 * count goes up by 3.
	 */
	public void nack() throws TSException {
		int cnt = 0;

		checkStatus();

		if (_mode == 2) {
			cnt = _getcount;
			_getcount = 0;
			_lastkey = null;
			_queueLock.semIncrBy(cnt - 1);
			_queueLock.semPost();
		} else {
			throw new TSException(EXCP007, null,
					"Cannot nack not allowed for a zero-or-more SimpleQueue");
		}
	}

	/**
	 * Arms one notification: the next persist calls notifyEvent and then disarms it.
	 */
	public void registerNotify(INotifyListener listener) throws TSException {

		_notify = true;
		_factory.registerNotify(this, listener);
	}

	protected void finalize() throws IOException {
		try {
			if (_status != 4) {
				close();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * A second close throws. The handle is marked closed and deregistered, its container reference
	 * is dropped and its shared cursor destroyed. The final post wakes a reader blocked in a timed
	 * wait.
	 */
	public void close() throws TSException {

		if (isClosed()) {
			String[] parms = new String[] { "", "Producer/Consumer" };
			throw new TSException(EXCP005, parms, "{2} {3} has been closed");
		}

		_status = 4;

		if (_factory != null) {
			_factory.removeSimpleQueue(this);
		}

		_queueContainer = null;

		if (_cursor != null) {
			_cursor.destroy();
			_cursor = null;
		}
		_queueLock.semPost();

	}

	public boolean isClosed() throws TSException {
		return (_status == 4);
	}
}
