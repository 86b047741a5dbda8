/*
 * Shared base for a producer or consumer under an endpoint: it finds or creates its own data
 * container under its id, keeps its settings (ack mode, transacted flag, ack timeout, history
 * lifetime, sequence check) in that container, and routes message work to a default message store.
 * Each message operation clones a cursor, gets a transaction from _startTXN, calls the store, and
 * ends through _endTXN. On deadlock it retries up to three times with a 100 ms pause, unless the
 * object is transacted. In transacted mode a single transaction is kept in _txn across calls until
 * commit or rollback, and the pending-delete map handed to the store is purged entry by entry at
 * commit. Lifecycle runs through _status (1 init, 2 started, 3 stopped, 4 closed) and the _state
 * latch, while subclasses supply init, checkStatus and getType.
 */
package com.wm.app.store.impl;

import com.wm.app.store.IConsumer;
import com.wm.app.store.IEndPoint;
import com.wm.app.store.IMessageListener;
import com.wm.app.store.IMessageState;
import com.wm.app.store.INotifyListener;
import com.wm.app.store.ITSFactory;
import com.wm.app.store.TSDeadlockException;
import com.wm.app.store.TSException;
import com.wm.app.store.TSInterruptedException;
import com.wm.app.store.TSMsgNotFoundException;
import com.wm.data.IData;
import com.wm.data.IDataSharedCursor;
import com.wm.txn.ITransaction;
import com.wm.txn.TransactionException;
import com.wm.util.pool.PooledThread;
import com.wm.util.sync.CountingSemaphore;
import com.wm.util.sync.LatchedSemaphore;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/** Common class for WmMessaging Producers and Consumers */
public
abstract class TSCommon implements ITSCommon {

	// -----------------------------------------------------------------
	// Constants
	// -----------------------------------------------------------------

	// Thread interrupted error
	private static final String EXCP001 = "BAT.0000.0027";

	// Message Storage and Retrieval error
    private static final String EXCP003 = "BAT.0000.0020";

	// Resume error -- object has already been started
    private static final String EXCP004 = "BAT.0000.0033";

	// Invalid object state error
    private static final String EXCP005 = "BAT.0000.0026";

	// Default Message Store ID
	static final String DEF_MSG_STORE_ID = "DefaultMsgStore";

	static final String MSG_STORE = "MessageStore";
	static final String MSG_STATE = "MessageState";
	static final String MSG_STATEINDEX = "MessageStateIndex";
	static final String MSG_SEQINDEX = "MessageSeqIndex";


	// -----------------------------------------------------------------
	// Instance Variables
	// -----------------------------------------------------------------

	TSEndPoint _parent = null;
	/**
	 * Key under which this object's container is found or created inside the parent's container;
	 * getId returns it and the already-started error text uses it.
	 */
	String _id = null;

	// Acknowledgement mode
	byte _ackmode = 0;

	// Transacted flag
	boolean _transacted = false;

	// Ack timeout
	long _msgAckTimeout = -1;

	// Message History lifetime
	long _msgHistLifetime = -1;

	// Data container associated with this object
	IData _container = null;

	// Cursor pointing to container
	IDataSharedCursor _cursor = null;

	// Transaction wrapper
	ITransaction _txn = null;

	// Allow message sequence validation
	boolean _msgSeqCheck = false;

	// Default message store
	TSMessageStore _msgStore = null;

	// Default message listener
	IMessageListener _msgListener = null;

	// State of this object
	LatchedSemaphore _state = new LatchedSemaphore();
	/**
	 * Lifecycle code read by isInit, isStarted, isStopped and isClosed: 1 init, 2 started, 3
	 * stopped, 4 closed; an object starts at 1.
	 */
	byte _status = 1;

	// List of message stores
	List _msgStores = new Vector();

	// Debugging flag
	boolean _debug = false;

	// Synchronization variable
	protected CountingSemaphore _activityCount = new CountingSemaphore(1);
	protected LatchedSemaphore _msgLock = new LatchedSemaphore();

	//List of pending deletes
	private Hashtable _pendingDeletes = new Hashtable();


	// -----------------------------------------------------------------
	// Constructor
	// -----------------------------------------------------------------

	/** Constructor */
	public TSCommon(TSEndPoint endpoint, IData container, String id) throws TSException {
		Object value = null;

		IDataSharedCursor cc = null;

		// The parent must be set before getParm and the timeout inheritance below, since both go
		// through it.
		_parent = endpoint;
		_id = id;

		try {
            // A cursor on the parent's container starts the transaction that covers finding or
            // creating this object's container, writing its settings and running init, so a
            // failure anywhere below aborts all of it.
            cc = container.getSharedCursor();
            _txn = cc.startTXN();

			// Reuses the entry named by _id when one exists, so a reopened object picks up its
			// stored settings; otherwise a new child container is inserted under that key.
			if (cc.first(_id)) {
				_container = (IData)cc.getValue();
			} else {
				_container = cc.insertDataAfter(_id);
			}

            // _cursor is the long-lived cursor on this object's container that every later
            // operation clones; the parent cursor is released and the clone that replaces it must
            // join the open transaction before any read or write through it.
            _cursor = _container.getSharedCursor();
			cc.destroy();
			cc = _cursor.getCursorClone();
			_txn.joinTXN(cc);

			// Get the acknowlegement mode
			value = getParm(cc, "ackmode");

			// Each stored setting is optional, and a missing key keeps the field default. The
			// casts need the stored types to be Byte, Boolean and Long, which is what the setParm
			// calls below write back through autoboxing.
			if (value != null)
				_ackmode = ((Byte)value).byteValue();

			// Get the transaction mode
			value = getParm(cc, "transacted");

			if (value != null)
				_transacted = ((Boolean)value).booleanValue();

			// Get the ack timeout
			value = getParm(cc, "acktimeout");

			if (value != null)
				_msgAckTimeout = ((Long)value).longValue();

			// Get the History lifetime
			value = getParm(cc, "histtimeout");

			if (value != null)
				_msgHistLifetime = ((Long)value).longValue();

			// Allow message sequence chaecking
			value = getParm(cc, "msgseqcheck");

			if (value != null)
				_msgSeqCheck = ((Boolean)value).booleanValue();

			// Create a default message store
			_msgStore = new TSMessageStore(this, _container,
				  DEF_MSG_STORE_ID, _txn);

			// The default store is held in _msgStore and taken out of _msgStores, so the list
			// carries only extra stores and loops such as rollback and quiesce handle the default
			// on its own.
			removeMsgStore(_msgStore);

			// Inherit timeout from the parent object if required
			if (_msgAckTimeout == -1) {
				// -1 means no own value, so the parent's default, given in seconds, is turned into
				// milliseconds; for example 30 becomes 30000, and any negative parent value stays
				// -1.
				long t = _parent.getDefaultAckTimeout();
				_msgAckTimeout = t < 0 ? -1 : t * 1000;
			}

			// Inherit lifetime from parent if required
			if (_msgHistLifetime == -1) {
				// Same inheritance as the ack timeout: a parent lifetime of 60 is kept as 60000.
				long t = _parent.getDefaultMsgHistLifetime();
				_msgHistLifetime = t < 0 ? -1 : t * 1000;
			}

			// Restore the ack mode
			setParm(cc, "ackmode", _ackmode);

			// Restore the transaction flag
			setParm(cc, "transacted", _transacted);

			// Restore the ack timeout in terms of milliseconds
			setParm(cc, "acktimeout", _msgAckTimeout);

			// Restore the History lifetime
			setParm(cc, "histtimeout", _msgHistLifetime);

			// Restore the message sequence check
			setParm(cc, "msgseqcheck", _msgSeqCheck);


			// The settings cursor is released before init, which gets the same open transaction so
			// that subclass setup commits or aborts together with the container and its settings.
			cc.destroy();
			init(_txn);
			_txn.commitTXN();
			// Clearing _txn after the commit matters, because in transacted mode _startTXN would
			// otherwise join later work to this finished transaction.
			_txn = null;
		} catch (TSException e) {
			// The cursor is destroyed before the abort. An abort failure is swallowed so that the
			// caller sees the exception that started the cleanup.
			if (cc != null)
				cc.destroy();

			if (_txn != null) {
				try {
					_txn.abortTXN();
				} catch (Exception ex) {
					// Just ignore this as we are more
					// interested in the original error
				}
				_txn = null;
			}

			throw e;
		} catch (Throwable e) {
            // Any other failure, including a runtime error or a failed cast of a stored setting,
            // is cleaned up the same way and wrapped in a TSException.
            if (cc != null)
                cc.destroy();

			if (_txn != null) {
				try {
					_txn.abortTXN();
				} catch (Exception ex) {
					// Just ignore this as we are more
					// interested in the original error
				}
				_txn = null;
			}

			throw new TSException(e);
		}
    }


	// -----------------------------------------------------------------
	// Constructor
	// -----------------------------------------------------------------

	/** Construct the object */
	public TSCommon(TSEndPoint endpoint, IData container, String id,
		byte ackmode, boolean transacted, long acktimeout, long histlife)
		throws TSException {
		IDataSharedCursor cc = null;

		// Same find-or-create and transaction flow as the other constructor, but the settings come
		// from the arguments instead of stored values, so whatever was stored for ackmode,
		// transacted, acktimeout and histtimeout is overwritten.
		try {
			_parent = endpoint;
			_id = id;

			cc = container.getSharedCursor();
			_txn = cc.startTXN();

			if (cc.first(_id)) {
				_container = (IData)cc.getValue();
			} else {
				_container = cc.insertDataAfter(_id);
			}

			cc.destroy();
            _cursor = _container.getSharedCursor();
			cc = _cursor.getCursorClone();
			_txn.joinTXN(cc);

			// acktimeout and histlife are kept as given, with -1 meaning inherit. Values other
			// than -1 get no seconds-to-milliseconds conversion here.
			_ackmode = ackmode;
			_transacted = transacted;
			_msgAckTimeout = acktimeout;
			_msgHistLifetime = histlife;

			// Create a default message store
			_msgStore = new TSMessageStore(this, _container, DEF_MSG_STORE_ID,
					_ackmode, _transacted, _msgAckTimeout, _msgHistLifetime, _txn);

			// As in the other constructor, the default store is kept apart from _msgStores.
			removeMsgStore(_msgStore);

			// Inherit timeout from the parent object if required
			if (_msgAckTimeout == -1) {
				// A parent default of 30 seconds is kept as 30000 ms, and a negative one as -1.
				long t = _parent.getDefaultAckTimeout();
				_msgAckTimeout = t < 0 ? -1 : t * 1000;
			}

			// Inherit lifetime from parent if required
			if (_msgHistLifetime == -1) {
				long t = _parent.getDefaultMsgHistLifetime();
				_msgHistLifetime = t < 0 ? -1 : t * 1000;
			}

			// Restore the ack mode
			setParm(cc, "ackmode", _ackmode);

			// Restore the transaction flag
			setParm(cc, "transacted", _transacted);

			// Restore the ack timeout in terms of milliseconds
			setParm(cc, "acktimeout", _msgAckTimeout);

			// Restore the History lifetime
			setParm(cc, "histtimeout", _msgHistLifetime);

			// Restore the message sequence check
			setParm(cc, "msgseqcheck", _msgSeqCheck);

			// No argument sets _msgSeqCheck here, so the value written just above is the field's
			// initial false, which replaces any stored true.
			cc.destroy();

			// init runs inside the same transaction as the container and settings, and is
			// committed with them.
			init(_txn);

			_txn.commitTXN();
			_txn = null;
		} catch (TSException e) {
			if (cc != null)
				cc.destroy();

			if (_txn != null) {
				try {
					_txn.abortTXN();
				} catch (Exception ex) {
					// Just ignore this as we are more
					// interested in the original error
				}
				_txn = null;
			}

			throw e;
		} catch (Throwable e) {
            if (cc != null)
                cc.destroy();

			if (_txn != null) {
				try {
					_txn.abortTXN();
				} catch (Exception ex) {
					// Just ignore this as we are more
					// interested in the original error
				}

				_txn = null;
			}

			throw new TSException(e);
		}
    }

	/** Clone Constructor */
	public TSCommon(TSCommon common) throws TSException {
		// Settings are copied by value but the container is shared. The clone gets its own cursor
		// on it and starts with no transaction, so a transacted clone opens its own shared
		// transaction on first use.
		_parent = common._parent;
		_id = common._id;
		_ackmode = common._ackmode;
		_transacted = common._transacted;
		_msgAckTimeout = common._msgAckTimeout;
		_msgHistLifetime = common._msgHistLifetime;
		_container = common._container;
		_cursor = _container.getSharedCursor();
		_txn = null;				// Do not clone the Txn
		_msgSeqCheck = common._msgSeqCheck;
		_msgListener = common._msgListener;
		_status = common._status;
		_debug = common._debug;

		// The clone's start latch is posted only when the source's latch is signaled, so both
		// latches begin in the same state.
		if (common._state.isSignaled())
			_state.semPost();

		try {
			// The default store and each extra store are cloned one by one. Any exception from
			// cloning is wrapped in a TSException.
			_msgStore = (TSMessageStore)common._msgStore.clone();

			int size = common._msgStores.size();

			for (int i = 0; i < size; i ++) {
				TSMessageStore ms = (TSMessageStore)common._msgStores.get(i);

				_msgStores.add(ms.clone());
			}
		} catch (Exception e) {
			throw new TSException(e);
		}
	}

	// -----------------------------------------------------------------
	// Local Methods
	// -----------------------------------------------------------------

	/** Initailise the object */
	protected abstract void init(ITransaction txn) throws TSException;

	/** Logs a message */
	void log(String msg) {
        // Prints only when _debug is set, prefixed with the current thread's name.
        if (_debug)
			System.out.println(Thread.currentThread().getName() + ": " + msg);
	}


	// -----------------------------------------------------------------
	// ITSCommon Interface Methods
	// -----------------------------------------------------------------

	/** Returns the value associated with a key stored in the supplied
	 * cursor
	 */
	public final Object getParm(IDataSharedCursor cursor, String key)
		throws TSException {
		// Settings are read and written through the endpoint; this class only chooses the cursor
		// and key.
		return _parent.getParm(cursor, key);
	}

	/** Sets the value and associates it with the specified key
	 */
	public final void setParm(IDataSharedCursor cursor, String key,
		Object value) throws TSException {
		_parent.setParm(cursor, key, value);
    }

	/** Disable auto redelivery of messages */
    public void disableAutoRedelivery()
        throws TSException {
        // Affects the default store only; stores in _msgStores keep their own setting.
        _msgStore.disableAutoRedelivery();
    }

	/** Enable auto redelivery of messages */
    public void enableAutoRedelivery()
        throws TSException {
        _msgStore.enableAutoRedelivery();
    }

	/** Returns the state of this object */
	public boolean isStarted() throws TSException {
		return _status == 2;
	}

	/** Returns true if this object is startable */
	public boolean isStartable() throws TSException {
		// Passes the endpoint a flag that is true when this object is stopped or still in init;
		// the endpoint's isStartable decides how that flag combines with its own state.
		return _parent.isStartable(isStopped() || isInit());
	}

	/** Returns true if this object is startable, given the
	 * supplied flag */
	public boolean isStartable(boolean startable) throws TSException {
		// True only when the endpoint's check on isStarted() passes and the caller's flag is also
		// true; the endpoint is asked even when the flag is false.
		return _parent.isStartable(isStarted()) && startable;
	}

	/** Returns the end point object */
	public IEndPoint getEndpoint() throws TSException {
		return _parent.getEndpoint();
	}

	/** Returns the Consumer */
	public IConsumer getConsumer() throws TSException {
		return _msgStore.getConsumer();
	}

	/** Returns the factory */
	public ITSFactory getFactory() throws TSException {
		return _parent.getFactory();
	}

	/** Returns the state of this object */
	public boolean isStopped() throws TSException {
		return _status == 3;
	}

	/** Returns true if this object is INIT */
	public boolean isInit() throws TSException {
		return _status == 1;
	}

	/** Purges a message from all stores */
	public void purgeMessage(String msgid) throws TSException {
        IDataSharedCursor cursor = null;

		ITransaction txn = null;

        // checkStatus runs before any cursor or transaction exists, so if it refuses there is
        // nothing to clean up.
        checkStatus();

        try {
			int retry = 0;

			while (true) {
				try {
					// This clone of _cursor only starts or joins the transaction and is destroyed
					// at once; the transaction outlives it.
					cursor = _cursor.getCursorClone();
                    txn = _startTXN(cursor);
                    cursor.destroy();

                    // A clone of the default store's state-index cursor is joined as well, so the
                    // index is inside the same transaction before the store works on it.
                    cursor = _msgStore._msgStateIndexCursor.getCursorClone();
                    txn.joinTXN(cursor);
					cursor.destroy();
					// Nulling the cursor keeps the catch blocks from destroying it a second time.
					cursor = null;

					_msgStore._purgeMessage(msgid, 5, txn);
					break;
				} catch (TSDeadlockException ex) {
                    // On deadlock the attempt is aborted and retried after 100 ms, for at most
                    // four attempts: retry values 1, 2 and 3 wait, and the fourth deadlock makes
                    // retry 4 and throws. A transacted object rethrows on the first deadlock. When
                    // the default store is transacted, _abortTXN returns the transaction still
                    // open.
                    txn = _abortTXN(txn);

					if (++retry > 3 || _transacted) {
						throw ex;
					}

					// The pause waits on this object's monitor for up to 100 ms; an interrupt
					// during the pause becomes a TSInterruptedException.
					synchronized (this) {
						try {
							wait(100);
						} catch (InterruptedException ex1) {
							throw new TSInterruptedException(ex1);
						}
					}
				}
			}

            // _endTXN commits here unless the default store is transacted, in which case the work
            // stays in the shared transaction until commit or rollback.
            txn = _endTXN(txn);
        } catch (TSException e) {
            // For a TSException, a leftover cursor is destroyed and the transaction aborted, with
            // any abort failure ignored, and then the original exception is rethrown; any other
            // throwable is wrapped in a TSException instead.
            if (cursor != null)
                cursor.destroy();

            if (txn != null) {
                try {
                    txn = _abortTXN(txn);
                } catch (Exception ex) {
                }
            }

            throw e;
        } catch (Throwable t) {
            if (cursor != null)
                cursor.destroy();

            if (txn != null) {
				try {
					txn = _abortTXN(txn);
				} catch (Exception ex) {
				}
            }

            throw new TSException(t);
        }
    }


	/** Purges an array of messages from all stores */
	public void purgeMessage(String[] msgid) throws TSException {
		// Purges every id in one transaction, so a deadlock on any id aborts the batch and
		// restarts it from the first id.
		IDataSharedCursor cursor = null;

		ITransaction txn = null;

        checkStatus();

        try {
			int retry = 0;

			while (true) {
				try {
                    cursor = _cursor.getCursorClone();
                    txn = _startTXN(cursor);
					cursor.destroy();

					cursor =_msgStore._msgStateIndexCursor.getCursorClone();
					txn.joinTXN(cursor);
					cursor.destroy();
					cursor = null;

					// Each id is purged with the same fixed status as the single-id form.
					for (int i = 0; i < msgid.length; i ++) { 
						_msgStore._purgeMessage(msgid[i], 5, txn);
					}
					break;
				} catch (TSDeadlockException ex) {
                    txn = _abortTXN(txn);

					if (++ retry > 3 || _transacted) {
						throw ex;
					}

					synchronized (this) {
						try {
							wait (100);
						} catch (InterruptedException ex1) {
							throw new TSInterruptedException(ex1);
						}
					}
				}
			}

			txn = _endTXN(txn);
        } catch (TSException e) {
            if (cursor != null)
                cursor.destroy();

            if (txn != null) {
                try {
					txn = _abortTXN(txn);
                } catch (Exception ex) {
                }
            }

            throw e;
        } catch (Throwable t) {
            if (cursor != null)
                cursor.destroy();

            if (txn != null) {
                try {
					txn = _abortTXN(txn);
                } catch (Exception ex) {
                }
            }

            throw new TSException(t);
        }
	}


	// -----------------------------------------------------------------
	// Local methods
	// -----------------------------------------------------------------

	/** Rejects a message */
	public void _rejectMessage(TSMessageState ms, ITransaction txn) throws TSException {
		// Delegates to the endpoint with the caller's transaction.
		_parent._rejectMessage(ms, txn);
	}

	/** Notify the registered reject handler of rejected messages */
	public void _notifyRejectHandler() throws TSException {
		_parent._notifyRejectHandler();
    }

	 /** Add a message state store */
    public void addMsgStore(TSMessageStore store) {
        // Additions and removals lock the list itself, the same lock that findMsgStore, close and
        // quiesce take.
        synchronized (_msgStores) {
            _msgStores.add(store);
        }
	}

	/** Remove a message state store */
    public final void removeMsgStore(TSMessageStore store) {
        synchronized (_msgStores) {
            // Removing a store that is not in the list leaves the list unchanged.
            _msgStores.remove(store);
        }
	}

	/** Locates the appropriate message store */
	TSMessageStore findMsgStore(String id) {
		// Linear search under the list lock. p is reset to null after each miss, so the result is
		// null when no store's id matches. id must not be null, because equals is called on it.
		TSMessageStore p = null;

		synchronized (_msgStores) {
			for (int i = 0; i < _msgStores.size(); i ++) {
				p = (TSMessageStore)_msgStores.get(i);
				if (id.equals(p.getId()))
					break;
				p = null;
			}

			return p;
		}
	}

	/** Check if the timeout value is valid */
	public void validateTimeout(long to) throws TSException {
		_parent.validateTimeout(to);
	}

	/** Validates a sequence number */
	public void validateSeqNumber(long seq, boolean check) throws TSException {
		_parent.validateSeqNumber(seq, check);
	}

	/** Validates the ack mode flag */
	void validateAckMode(byte ackmode) throws TSException {
		_parent.validateAckMode(ackmode);
	}

	/** Is the default processing using the Thread Pool? */
	public boolean isThreadPoolEnabled() throws TSException {
		// The status check comes first, and only then is the endpoint asked.
		checkStatus();
		return _parent.isThreadPoolEnabled();
	}

	/** Allocate a new pooled thread */
	public PooledThread getPooledThread() {
		return _parent.getPooledThread();
    }

	/** Returns the rejected message Store */
	public TSMessageStore getRejectMsgStore() throws TSException {
		return (TSMessageStore)_parent.getRejectMsgStore();
	}

	/** Returns the rejected message cursor */
	IDataSharedCursor getRejectCursor() {
		return _parent.getRejectCursor();
    }


	// -----------------------------------------------------------------
	// Public Interface Methods
	// -----------------------------------------------------------------

	/** Get the transacted flag */
	public boolean isTransacted() throws TSException {
		// These getters throw whatever checkStatus throws for the current state before they return
		// a field.
		checkStatus();
		return _transacted;
	}

	/** Get the acknowledgement mode flag */
	public boolean isAutoAcknowledge() throws TSException {
		checkStatus();
		// By these two methods ack mode 1 means auto and 2 means client; any other value, such as
		// the initial 0, makes both false.
		return _ackmode == 1;
	}

	/** Is acknowledgement modeflag client */
	public boolean isClientAcknowledge() throws TSException {
		checkStatus();
		return _ackmode == 2;
    }

	/** Check the state of this object */
	abstract void checkStatus() throws TSException;

	/** Check the state of this object */
	abstract void checkStatus(boolean write) throws TSException;

	/** Returns the type of store */
	public abstract String getType();


    // Increment activity value
	public void incrActivity() {
		// Each increment tells the endpoint and lowers _activityCount by one from its initial 1,
		// and decrActivity undoes both. quiesce waits on this semaphore before it marks the object
		// stopped, so calls must come in incr/decr pairs.
		synchronized (_activityCount) {
            _parent.incrActivity();
            _activityCount.semDecrBy(1);
        }
	}

    // Decrement activity value
	public void decrActivity() {
		synchronized (_activityCount) {
            _parent.decrActivity();
            _activityCount.semPost();
        }
	}


    /** Saves a message to the store */
    public void persist(String msgid, long seq, Object msg)
        throws TSException {
		// true selects a non-volatile write in the shared _persist.
		_persist(msgid, seq, msg, true);
    }


    /** Saves a message to the store as a volatile message */
    public void persistVolatile(String msgid, long seq, Object msg)
        throws TSException {
		// false selects a volatile write.
		_persist(msgid, seq, msg, false);
    }


    /** Saves a message to the store as a volatile or non-volatile message */
    private void _persist(String msgid, long seq, Object msg, boolean persist)
        throws TSException {
        IDataSharedCursor cursor = null;

        ITransaction txn = null;

        // checkStatus(true) is the write form of the status check. The sequence number is checked
        // against the default store's current sequence-check setting before any transaction
        // starts.
        checkStatus(true);
		validateSeqNumber(seq, _msgStore.getMsgSeqCheck());

        try {
			int retry = 0;

			while (true) {
				try {
					cursor = _cursor.getCursorClone();
					txn = _startTXN(cursor);
					cursor.destroy();
					cursor =_msgStore._msgStateIndexCursor.getCursorClone();
					txn.joinTXN(cursor);
					cursor.destroy();
					cursor = null;
					// The store writes the message inside the transaction that the container and
					// state-index cursors have joined.
					_msgStore._persist(msgid, seq, msg, txn, persist);
					break;
				} catch (TSDeadlockException ex) {
					txn = _abortTXN(txn);

					if (++ retry > 3 || _transacted) {
						throw ex;
					}

					synchronized (this) {
						try {
							wait(100);
						} catch (InterruptedException ex1) {
							throw new TSInterruptedException(ex1);
						}
					}
				}
			}

			txn = _endTXN(txn);
			// The store's handler is notified after _endTXN returns. In non-transacted mode that
			// is after the commit; in transacted mode it comes before commit, which notifies
			// again.
			_msgStore._notifyMsgHandler();
        } catch (TSException e) {
            if (cursor != null)
                cursor.destroy();

            if (txn != null) {
                try {
					txn = _abortTXN(txn);
                } catch (Exception ex) {
                }
            }

            throw e;
        } catch (Throwable t) {
            if (cursor != null)
                cursor.destroy();

            if (txn != null) {
                try {
					txn = _abortTXN(txn);
                } catch (Exception ex) {
                }
            }

            throw new TSException(t);
        }
    }

    /** Saves an array of messages to the store */
	public void persist(String[] msgid, long[] seq, Object[] msg, boolean[] type)
		throws TSException {
		// This overload goes straight to the store with a per-message flag in type. It has no
		// status check, deadlock retry or transaction handling, unlike the other overloads.
		_msgStore.persist(msgid, seq, msg, type);
	}

    /** Saves an array of messages to the store */
    public void persist(String[] msgid, long[] seq, Object[] msg)
        throws TSException {
		_persist(msgid, seq, msg, true);
    }	

    /** Saves an array of messages to the store as volatile messages */
    public void persistVolatile(String[] msgid, long[] seq, Object[] msg)
        throws TSException {
		_persist(msgid, seq, msg, false);
    }	

	/** Saves an array of messages to the store */
	private void _persist(String[] msgid, long[] seq, Object[] msg, boolean persist)
		throws TSException {
		if (msgid.length != seq.length && seq.length != msg.length) {
			String[] parms = new String[2];

			// The two entries fill the message text's two placeholders: this object's id and the
			// endpoint's id.
			parms[0] = _id;
			parms[1] = _parent.getId();

			throw new TSMsgNotFoundException(EXCP003, parms,
					"argument arrays must be same length, " +
					"message store id {2} for parent container id {3}");
		}

        IDataSharedCursor cursor = null;

        ITransaction txn = null;

        checkStatus(true);

		try {
			int retry = 0;

			while (true) {
				try {
					cursor = _cursor.getCursorClone();
					txn = _startTXN(cursor);
					cursor.destroy();
					cursor =_msgStore._msgStateIndexCursor.getCursorClone();
					txn.joinTXN(cursor);
					cursor.destroy();
					cursor = null;
					// All messages share one transaction, so a deadlock aborts and retries the
					// whole array.
					_msgStore._persist(msgid, seq, msg, txn, persist);
					break;
				} catch (TSDeadlockException ex) {
					txn = _abortTXN(txn);

                    if (++ retry > 3 || _transacted) {
						throw ex;
					}

					synchronized (this) {
						try {
							wait(100);
						} catch (InterruptedException ex1) {
							throw new TSInterruptedException(ex1);
						}
					}
				}
			}

			txn = _endTXN(txn);
			_msgStore._notifyMsgHandler();
        } catch (TSException e) {
            if (cursor != null)
                cursor.destroy();

            if (txn != null) {
                try {
					txn = _abortTXN(txn);
                } catch (Exception ex) {
                }
            }

            throw e;
        } catch (Throwable t) {
            if (cursor != null)
                cursor.destroy();

            if (txn != null) {
                try {
					txn = _abortTXN(txn);
                } catch (Exception ex) {
                }
            }

            throw new TSException(t);
        }
	}


    /** Acknowledges the sucessful delivery/rendezvous of a message */
    public void ackMessage(String id) throws TSException {
        IDataSharedCursor cursor = null;

        ITransaction txn = null;

        checkStatus();
		// The default store's checkTransState(false) runs before any transaction starts; commit
		// and rollback pass true instead.
		_msgStore.checkTransState(false);

        try {
			int retry = 0;

			while (true) {
				try {
					cursor = _cursor.getCursorClone();
					txn = _startTXN(cursor);
					cursor.destroy();
					cursor = null;

					cursor =_msgStore._msgStateIndexCursor.getCursorClone();
					txn.joinTXN(cursor);
                    cursor.destroy();

					// The pending-delete map is handed to the store. Whatever it holds at commit
					// is purged then, and commit and rollback both clear it.
					_msgStore._ackMessage(id, txn, _pendingDeletes);
					break;
				} catch (TSDeadlockException ex) {
					txn = _abortTXN(txn);

					if (++ retry > 3 || _transacted) {
						throw ex;
					}

					synchronized (this) {
						try {
							wait(100);
						} catch (InterruptedException ex1) {
							throw new TSInterruptedException(ex1);
						}
					}
				}
			}

            txn = _endTXN(txn);
        } catch (TSException e) {
            if (cursor != null)
                cursor.destroy();

            if (txn != null) {
                try {
					txn = _abortTXN(txn);
                } catch (Exception ex) {
                }
            }

            throw e;
        } catch (Throwable t) {
            if (cursor != null)
                cursor.destroy();

            if (txn != null) {
                try {
					txn = _abortTXN(txn);
                } catch (Exception ex) {
                }
            }

            throw new TSException(t);
        }
    }


    /** Acknowledges the successful delivery/rendezvous of an array of messages */
    public void ackMessage(String[] id) throws TSException {
        IDataSharedCursor cursor = null;

        ITransaction txn = null;

        checkStatus();
		_msgStore.checkTransState(false);

        try {
			int retry = 0;

			while (true) {
				try {
					cursor = _cursor.getCursorClone();
					txn = _startTXN(cursor);
					cursor.destroy();
					cursor =_msgStore._msgStateIndexCursor.getCursorClone();
					txn.joinTXN(cursor);
					cursor.destroy();
					cursor = null;

					// All acks share one transaction; a deadlock on any id retries the whole
					// array.
					for (int i = 0; i < id.length; i ++) { 
						_msgStore._ackMessage(id[i], txn, _pendingDeletes);
					}
					break;
				} catch (TSDeadlockException ex) {
                    txn = _abortTXN(txn);

					if (++ retry > 3 || _transacted) {
						throw ex;
					}

					synchronized (this) {
						try {
							wait(100);
						} catch (InterruptedException ex1) {
							throw new TSInterruptedException(ex1);
						}
					}
				}
			}

			txn = _endTXN(txn);
        } catch (TSException e) {
            if (cursor != null)
                cursor.destroy();

            if (txn != null) {
                try {
					txn = _abortTXN(txn);
                } catch (Exception ex) {
                }
            }

            throw e;
        } catch (Throwable t) {
            if (cursor != null)
                cursor.destroy();

            if (txn != null) {
                try {
					txn = _abortTXN(txn);
                } catch (Exception ex) {
                }
            }

            throw new TSException(t);
        }
    }

    /** Notifies the system that the message was not received/delivered */
    public void nackMessage(String id) throws TSException {
        IDataSharedCursor cursor = null;

        ITransaction txn = null;

        checkStatus();
		_msgStore.checkTransState(false);

        try {
			int retry = 0;

			while (true) {
				try {
					cursor = _cursor.getCursorClone();
					txn = _startTXN(cursor);
					cursor.destroy();
					cursor =_msgStore._msgStateIndexCursor.getCursorClone();
					txn.joinTXN(cursor);
					cursor.destroy();
					cursor = null;

					// Unlike ack, nack notifies the store's message handler once the transaction
					// has ended.
					_msgStore._nackMessage(id, txn);
					break;
				} catch (TSDeadlockException ex) {
                    txn = _abortTXN(txn);

					if (++ retry > 3 || _transacted) {
						throw ex;
					}

					synchronized (this) {
						try {
							wait(100);
						} catch (InterruptedException ex1) {
							throw new TSInterruptedException(ex1);
						}
					}
				}
			}

			txn = _endTXN(txn);
			_msgStore._notifyMsgHandler();
        } catch (TSException e) {
            if (cursor != null)
                cursor.destroy();

            if (txn != null) {
                try {
					txn = _abortTXN(txn);
                } catch (Exception ex) {
                }
            }

            throw e;
        } catch (Throwable t) {
            if (cursor != null)
                cursor.destroy();

            if (txn != null) {
                try {
					txn = _abortTXN(txn);
                } catch (Exception ex) {
                }
            }

            throw new TSException(t);
        }
    }


    /** Notifies the system that the array of messages were not received/delivered */
    public void nackMessage(String[] id) throws TSException {
        IDataSharedCursor cursor = null;

        ITransaction txn = null;

        checkStatus();
		_msgStore.checkTransState(false);

        try {
			int retry = 0;

			while (true) {
				try {
					cursor = _cursor.getCursorClone();
					txn = _startTXN(cursor);
					cursor.destroy();
					cursor =_msgStore._msgStateIndexCursor.getCursorClone();
					txn.joinTXN(cursor);
					cursor.destroy();
					cursor = null;

					// Every id is nacked in one transaction before the single notify that follows.
					for (int i = 0; i < id.length; i ++) {
						_msgStore._nackMessage(id[i], txn);
					}
					break;
				} catch (TSDeadlockException ex) {
                    txn = _abortTXN(txn);

					if (++ retry > 3 || _transacted) {
						throw ex;
					}

					synchronized (this) {
						try {
							wait(100);
						} catch (InterruptedException ex1) {
							throw new TSInterruptedException(ex1);
						}
					}
				}
			}

			txn = _endTXN(txn);
			_msgStore._notifyMsgHandler();
        } catch (TSException e) {
            if (cursor != null)
                cursor.destroy();

            if (txn != null) {
                try {
					txn = _abortTXN(txn);
                } catch (Exception ex) {
                }
            }

            throw e;
        } catch (Throwable t) {
            if (cursor != null)
                cursor.destroy();

            if (txn != null) {
                try {
					txn = _abortTXN(txn);
                } catch (Exception ex) {
                }
            }

            throw new TSException(t);
        }
    }


    /** Notifies the system that the message should be forwarded to the error store */
    public void rejectMessage(String id, Object errinfo) throws TSException {
        IDataSharedCursor cursor = null;

        ITransaction txn = null;

        checkStatus();

        try {
			int retry = 0;

			while (true) {
				try {
					cursor = _cursor.getCursorClone();
					txn = _startTXN(cursor);
					cursor.destroy();
					cursor =_msgStore._msgStateIndexCursor.getCursorClone();
					txn.joinTXN(cursor);
					cursor.destroy();
					cursor = null;

					// On success the endpoint's reject handler is notified, not the store's
					// message handler.
					_msgStore._rejectMessage(id, errinfo, txn, _pendingDeletes);
					break;
				} catch (TSDeadlockException ex) {
                    txn = _abortTXN(txn);

					if (++ retry > 3 || _transacted) {
						throw ex;
					}

					synchronized (this) {
						try {
							wait(100);
						} catch (InterruptedException ex1) {
							throw new TSInterruptedException(ex1);
						}
					}
				}
			}

			txn = _endTXN(txn);
			_notifyRejectHandler();
        } catch (TSException e) {
            if (cursor != null)
                cursor.destroy();

            if (txn != null) {
                try {
					txn = _abortTXN(txn);
                } catch (Exception ex) {
                }
            }

            throw e;
        } catch (Throwable t) {
            if (cursor != null)
                cursor.destroy();

            if (txn != null) {
                try {
					txn = _abortTXN(txn);
                } catch (Exception ex) {
                }
            }

            throw new TSException(t);
        }
    }

    /** Notifies the system that the array of messages should be forwarded to the error store */
    public void rejectMessage(String[]id, Object[] errinfo) throws TSException {
        IDataSharedCursor cursor = null;

        ITransaction txn = null;

        checkStatus();

        try {
			int retry = 0;

			while (true) {
				try {
					cursor = _cursor.getCursorClone();
					txn = _startTXN(cursor);
					cursor.destroy();
					cursor =_msgStore._msgStateIndexCursor.getCursorClone();
					txn.joinTXN(cursor);
					cursor.destroy();
					cursor = null;

					for (int i = 0; i < id.length; i ++) {
						// errinfo is read at the same index as id, so it needs at least as many
						// entries as id. A shorter array throws ArrayIndexOutOfBoundsException,
						// which is aborted and wrapped in a TSException.
						_msgStore._rejectMessage(id[i], errinfo[i], txn, _pendingDeletes);
					}
					break;
				} catch (TSDeadlockException ex) {
                    txn = _abortTXN(txn);

					if (++ retry > 3 || _transacted) {
						throw ex;
					}

					synchronized (this) {
						try {
							wait(100);
						} catch (InterruptedException ex1) {
							throw new TSInterruptedException(ex1);
						}
					}
				}
			}

			txn = _endTXN(txn);
			_notifyRejectHandler();
        } catch (TSException e) {
            if (cursor != null)
                cursor.destroy();

            if (txn != null) {
                try {
					txn = _abortTXN(txn);
                } catch (Exception ex) {
                }
            }

            throw e;
        } catch (Throwable t) {
            if (cursor != null)
                cursor.destroy();

            if (txn != null) {
                try {
					txn = _abortTXN(txn);
                } catch (Exception ex) {
                }
            }

            throw new TSException(t);
        }
    }

 
    /** Returns an array of maximum maxmsg messages from the store */     
	public Object[] getMessages(int maxmsg) throws TSException {

        Object data = null;

        Object[] result = null;

        IDataSharedCursor cursor = null;

        ITransaction txn = null;

        Vector msgs = new Vector();

        checkStatus();

        try {
			int retry = 0;

			while (true) {
				try {
					cursor = _cursor.getCursorClone();
					txn = _startTXN(cursor);
					cursor.destroy();
					cursor =_msgStore._msgStateIndexCursor.getCursorClone();
					txn.joinTXN(cursor);
					cursor.destroy();
					cursor = null;

					// The vector is emptied at the start of each attempt, so messages read in an
					// aborted attempt are never returned.
					msgs.removeAllElements();
					// Stops at maxmsg or at the first null from the store. For example, maxmsg 10
					// with 3 messages available gives an array of 3, and a maxmsg of 0 or less
					// gives an empty array.
					for (int i = 0; i < maxmsg; i ++) { 
						data = _msgStore._getMessage(txn, _pendingDeletes);

						if (data == null) {
							break;
						}
		 
						msgs.addElement(data);
					}

					result = new Object[msgs.size()];
					if (result.length > 0) {
						msgs.copyInto(result);
						msgs.removeAllElements();
					}

					break;
				} catch (TSDeadlockException ex) {
                    txn = _abortTXN(txn);

					if (++ retry > 3 || _transacted) {
						throw ex;
					}

					synchronized (this) {
						try {
							wait(100);
						} catch (InterruptedException ex1) {
							throw new TSInterruptedException(ex1);
						}
					}
				}
			}

            txn = _endTXN(txn);
        } catch (TSException e) {
            if (cursor != null)
                cursor.destroy();

            if (txn != null) {
                try {
					txn = _abortTXN(txn);
                } catch (Exception ex) {
                }
            }

            throw e;
        } catch (Throwable t) {
            if (cursor != null)
                cursor.destroy();

            if (txn != null) {
                try {
					txn = _abortTXN(txn);
                } catch (Exception ex) {
                }
            }

            throw new TSException(t);
        }

        return result;
    }

    /** Returns the next message from the store */
    public Object nextMessage() throws TSException {
        // Passes 0 as the wait time to the store.
        return nextMessage(0);
    }

    /** Waits up to the given time for a message */
    public Object nextMessage(long time) throws TSException {
        IData data = null;

        Object message = null;

        IDataSharedCursor cursor = null;

        ITransaction txn = null;

        checkStatus();

        try {
			int retry = 0;

			while (true) {
				try {
					cursor = _cursor.getCursorClone();
					txn = _startTXN(cursor);
					cursor.destroy();
					cursor =_msgStore._msgStateIndexCursor.getCursorClone();
					txn.joinTXN(cursor);
					cursor.destroy();
					cursor = null;

					// The store hands back a TSMessageState, and only its payload from getMessage
					// is returned. The result is null when the store returns nothing.
					data = _msgStore._nextMessage(time, txn, _pendingDeletes);

					if (data != null) {
						message = ((TSMessageState)data).getMessage();
					}
					break;
				} catch (TSDeadlockException ex) {
                    txn = _abortTXN(txn);

					if (++ retry > 3 || _transacted) {
						throw ex;
					}

					synchronized (this) {
						try {
							wait(100);
						} catch (InterruptedException ex1) {
							throw new TSInterruptedException(ex1);
						}
					}
				}
			}

			txn = _endTXN(txn);
        } catch (TSException e) {
            if (cursor != null)
                cursor.destroy();

            if (txn != null) {
                try {
					txn = _abortTXN(txn);
                } catch (Exception ex) {
                }
            }

            throw e;
        } catch (Throwable t) {
            if (cursor != null)
                cursor.destroy();

            if (txn != null) {
                try {
					txn = _abortTXN(txn);
                } catch (Exception ex) {
                }
            }

            throw new TSException(t);
        }

        return message;
    }


    /** Returns a currently active/recovery message from the store */
    public Object peekMessage(String msgid) throws TSException {
        Object data = null;

        IDataSharedCursor cursor = null;

        ITransaction txn = null;

        checkStatus();

        try {
			int retry = 0;

			while (true) {
				try {
					// Peeks join only the container cursor, not the state index that the
					// state-changing operations join.
					cursor = _cursor.getCursorClone();
					txn = _startTXN(cursor);
					cursor.destroy();
					cursor = null;

					data = _msgStore._peekMessage(msgid, txn);
					break;
				} catch (TSDeadlockException ex) {
                    txn = _abortTXN(txn);

					if (++ retry > 3 || _transacted) {
						throw ex;
					}

					synchronized (this) {
						try {
							wait(100);
						} catch (InterruptedException ex1) {
							throw new TSInterruptedException(ex1);
						}
					}
				}
			}

			txn = _endTXN(txn);
        } catch (TSException e) {
            if (cursor != null)
                cursor.destroy();

            if (txn != null) {
                try {
					txn = _abortTXN(txn);
                } catch (Exception ex) {
                }
            }

            throw e;
        } catch (Throwable t) {
            if (cursor != null)
                cursor.destroy();

            if (txn != null) {
                try {
					txn = _abortTXN(txn);
                } catch (Exception ex) {
                }
            }

            throw new TSException(t);
        }

        return data;
    }

    /** Returns an array of currently active/recovery messages from the store */
    public Object[] peekMessage(String[] msgid) throws TSException {
        // One result slot per id, in the same order; a retried attempt overwrites every slot.
        Object[] data = new Object[msgid.length];

        IDataSharedCursor cursor = null;

        ITransaction txn = null;

        checkStatus();

        try {
			int retry = 0;

			while (true) {
				try {
					cursor = _cursor.getCursorClone();
					txn = _startTXN(cursor);
					cursor.destroy();
					cursor = null;

					for (int i = 0; i < msgid.length; i ++) {
						data[i] = _msgStore._peekMessage(msgid[i], txn);
					}
					break;
				} catch (TSDeadlockException ex) {
                    txn = _abortTXN(txn);

					if (++ retry > 3 || _transacted) {
						throw ex;
					}

					synchronized (this) {
						try {
							wait(100);
						} catch (InterruptedException ex1) {
							throw new TSInterruptedException(ex1);
						}
					}
				}
			}

            txn = _endTXN(txn);
        } catch (TSException e) {
            if (cursor != null)
                cursor.destroy();

            if (txn != null) {
                try {
					txn = _abortTXN(txn);
                } catch (Exception ex) {
                }
            }

            throw e;
        } catch (Throwable t) {
            if (cursor != null)
                cursor.destroy();

            if (txn != null) {
                try {
					txn = _abortTXN(txn);
                } catch (Exception ex) {
                }
            }

            throw new TSException(t);
        }

        return data;
    }


    /** Returns the message state for a currently active/recovery message */
    public IMessageState peekMsgState(String msgid) throws TSException {
        // Reads through the container cursor only and returns the state the store gives back.
        IMessageState ms = null;

        IDataSharedCursor cursor = null;

        ITransaction txn = null;

        checkStatus();

        try {
			int retry = 0;

			while (true) {
				try {
					cursor = _cursor.getCursorClone();
					txn = _startTXN(cursor);
					cursor.destroy();
					cursor = null;

					ms = _msgStore._peekMsgState(msgid, txn);
					break;
				} catch (TSDeadlockException ex) {
                    txn = _abortTXN(txn);

					if (++ retry > 3 || _transacted) {
						throw ex;
					}

					synchronized (this) {
						try {
							wait(100);
						} catch (InterruptedException ex1) {
							throw new TSInterruptedException(ex1);
						}
					}
				}
			}

            txn = _endTXN(txn);
        } catch (TSException e) {
            if (cursor != null)
                cursor.destroy();

            if (txn != null) {
                try {
                    txn = _abortTXN(txn);
                } catch (Exception ex) {
                }
            }

            throw e;
        } catch (Throwable t) {
            if (cursor != null)
                cursor.destroy();

            if (txn != null) {
                try {
					txn = _abortTXN(txn);
                } catch (Exception ex) {
                }
            }

            throw new TSException(t);
        }

        return ms;
    }


    /** Returns the message states for an array of currently active/recovery messages */
    public IMessageState[] peekMsgState(String[] msgid) throws TSException {
        // States are returned in the order of the ids, one per id, all read in one transaction.
        IMessageState[] ms = new IMessageState[msgid.length];

        IDataSharedCursor cursor = null;

        ITransaction txn = null;

        checkStatus();

        try {
			int retry = 0;

			while (true) {
				try {
					cursor = _cursor.getCursorClone();
					txn = _startTXN(cursor);
					cursor.destroy();
					cursor = null;

					for (int i = 0; i < msgid.length; i ++) {
						ms[i] = _msgStore._peekMsgState(msgid[i], txn);
					}
					break;
				} catch (TSDeadlockException ex) {
                    txn = _abortTXN(txn);

					if (++ retry > 3 || _transacted) {
						throw ex;
					}

					synchronized (this) {
						try {
							wait(100);
						} catch (InterruptedException ex1) {
							throw new TSInterruptedException(ex1);
						}
					}
				}
			}

			txn = _endTXN(txn);
        } catch (TSException e) {
            if (cursor != null)
                cursor.destroy();

            if (txn != null) {
                try {
					txn = _abortTXN(txn);
                } catch (Exception ex) {
                }
            }

            throw e;
        } catch (Throwable t) {
            if (cursor != null)
                cursor.destroy();

            if (txn != null) {
                try {
					txn = _abortTXN(txn);
                } catch (Exception ex) {
                }
            }

            throw new TSException(t);
        }

        return ms;
    }


	/** Return an array of message store ids */
	public String[] getMsgIds() throws TSException {
		// A null start id and a limit of -1 are passed to the store, whose _getMsgIds decides what
		// they mean.
		return getMsgIds(null, -1);
	}

	/** Return an array of message store ids */
	public String[] getMsgIds(int limit) throws TSException {
		return getMsgIds(null, limit);
    }


	/* Return a list of message ids that lie between the range specified */
	public String[] getMsgIds(String id, int limit)
		throws TSException {
		String[] ids = null;

        IDataSharedCursor cursor = null;

        ITransaction txn = null;

		checkStatus();

        try {
			int retry = 0;

			while (true) {
				try {
					cursor = _cursor.getCursorClone();
					txn = _startTXN(cursor);
					cursor.destroy();
					cursor = null;

					ids = _msgStore._getMsgIds(txn, id, limit);
					break;
				} catch (TSDeadlockException ex) {
                    txn = _abortTXN(txn);

					if (++ retry > 3 || _transacted) {
						throw ex;
					}

					synchronized (this) {
						try {
							wait(100);
						} catch (InterruptedException ex1) {
							throw new TSInterruptedException(ex1);
						}
					}
				}
			}

            txn = _endTXN(txn);
        } catch (TSException e) {
            // There is no cursor cleanup in these handlers because the cursor is nulled right
            // after the transaction starts.
            if (txn != null) {
                try {
					txn = _abortTXN(txn);
                } catch (Exception ex) {
                }
            }

            throw e;
        } catch (Throwable t) {
            if (txn != null) {
                try {
					txn = _abortTXN(txn);
                } catch (Exception ex) {
                }
            }

            throw new TSException(t);
        }

		return ids;
	}


	/** Return an array of message state ids */
	public String[] getMsgStateIds() throws TSException {
		// Same defaults as getMsgIds: a null start id and a limit of -1.
		return getMsgStateIds(null, -1);
	}


	/** Return an array of message state ids */
	public String[] getMsgStateIds(int limit) throws TSException {
		return getMsgStateIds(null, limit);
	}


	/* Return a list of message ids state ids that lie between the range specified */
	public String[] getMsgStateIds(String id, int limit) throws TSException {
		String[] ids = null;

        IDataSharedCursor cursor = null;

        ITransaction txn = null;

		checkStatus();

        try {
			int retry = 0;

			while (true) {
				try {
					cursor = _cursor.getCursorClone();
					txn = _startTXN(cursor);
					cursor.destroy();
					cursor = null;

					ids = _msgStore._getMsgStateIds(txn, id, limit);
					break;
				} catch (TSDeadlockException ex) {
                    txn = _abortTXN(txn);

					if (++ retry > 3 || _transacted) {
						throw ex;
					}

					synchronized (this) {
						try {
							wait(100);
						} catch (InterruptedException ex1) {
							throw new TSInterruptedException(ex1);
						}
					}
				}
			}

            txn = _endTXN(txn);
        } catch (TSException e) {
            if (txn != null) {
                try {
					txn = _abortTXN(txn);
                } catch (Exception ex) {
                }
            }

            throw e;
        } catch (Throwable t) {
            if (txn != null) {
                try {
					txn = _abortTXN(txn);
                } catch (Exception ex) {
                }
            }

            throw new TSException(t);
        }

		return ids;
	}


	/** Commits the current transaction */
	public void commit() throws TSException {
        IDataSharedCursor cursor = null;

        checkStatus();
		// The default store's checkTransState(true) guards commit before any work is done.
		_msgStore.checkTransState(true);

        try {
			// All commit work holds the default store's _txnLock, the same lock that _startTXN,
			// _endTXN and _abortTXN take, so no operation can join or end _txn while pending
			// deletes are purged and committed.
			synchronized (_msgStore._txnLock) {
				// With no shared transaction there is nothing to commit, but waiters are still
				// woken and the handlers still notified.
				if (_txn != null) {

					//delete any messages that where pending for deletion
					Enumeration keys = _pendingDeletes.keys();

					while(keys.hasMoreElements()) {
						String msgid = (String) keys.nextElement();
						// Each entry maps a message id to an Integer status, which is passed
						// unchanged to the store's purge.
						int status = ((Integer)_pendingDeletes.get(msgid)).intValue();

						int retry = 0;
						while(true) {
							try {
								_msgStore._purgeMessage(msgid, status, _txn);
								break;
							} catch (TSDeadlockException e) {
								// Deadlocks here are retried on the same transaction without
								// aborting it, with up to three 100 ms waits. A transacted object
								// throws on the first deadlock.
								if (++ retry <= 3 && !_transacted) {
									synchronized (this) {
										try {
											wait(100);
										} catch (InterruptedException ex1) {
											throw new TSInterruptedException(ex1);
										}
									}
								} else {
									throw e;
								}
							}
						}
					}

					_txn.commitTXN();
					_txn = null;
				}

				// notifyAll is legal because this block holds _txnLock. It wakes any thread
				// waiting on that lock whether or not a commit happened.
				_msgStore._txnLock.notifyAll();
			}
		// Pending deletes are cleared and the store and reject handlers notified only after the
		// lock has been released.
		_pendingDeletes.clear();
		_msgStore._notifyMsgHandler();
		_notifyRejectHandler();
        } catch (TSException e) {
            if (cursor != null)
                cursor.destroy();

            // A failed commit aborts the shared transaction, wakes waiters and discards pending
            // deletes. When the abort succeeds, _txn is null, so the next operation starts a fresh
            // transaction.
            if (_txn != null) {
                try {
                    _txn.abortTXN();
                    _txn = null;
                } catch (Exception ex) {
                }
            }

			synchronized (_msgStore._txnLock) {
				_msgStore._txnLock.notifyAll();
			}
			_pendingDeletes.clear();
            throw e;
        } catch (Throwable t) {
            if (cursor != null)
				cursor.destroy();

            if (_txn != null) {
                try {
                    _txn.abortTXN();
                    _txn = null;
                } catch (Exception ex) {
                }
            }

			synchronized (_msgStore._txnLock) {
				_msgStore._txnLock.notifyAll();
			}
			_pendingDeletes.clear();
            throw new TSException(t);
        }
	}


	/** Rolls back the current active transaction */
	public void rollback() throws TSException {
		checkStatus();

       _msgStore.checkTransState(true);

        try {
			synchronized (_msgStore._txnLock) {
				// Aborting the shared transaction and clearing _txn happen under _txnLock, so no
				// operation can join it in between.
				if (_txn != null) {
					_txn.abortTXN();
					_txn = null;
				}

				// After abort every store rebuilds its active message state so messages handed out
				// in the aborted transaction become deliverable again.
				int size = _msgStores.size();

				for (int i = 0; i < size; i ++) {
					TSMessageStore ms = (TSMessageStore)_msgStores.get(i);

					ms._reconActiveMsgs();

					// Each store's own lock is taken only to notify the threads waiting on it.
					synchronized (ms._txnLock) { ms._txnLock.notifyAll(); }
				}

				// The default store is reconciled and notified on its own, because it is kept
				// apart from _msgStores.
				_msgStore._reconActiveMsgs();
				_msgStore._txnLock.notifyAll();
				_pendingDeletes.clear();
			}
        } catch (Throwable t) {
			// On failure the transaction is aborted once more with errors ignored, and _txn and
			// the pending deletes are cleared even if that abort fails.
			if (_txn != null) {
                try {
                    _txn.abortTXN();
                } catch (Exception ex) {
                }
            }

            _txn = null;
			_pendingDeletes.clear();
            throw new TSException(t);
        }
	}


    /** Starts a transaction */
    ITransaction _startTXN(IDataSharedCursor c) throws TransactionException {
		// Runs under the default store's _txnLock. When transacted, the first call starts _txn on
		// the given cursor and later calls join their cursor to it, so all work until commit or
		// rollback lands in one transaction; two persist calls, for example, share one _txn.
		// Otherwise each call gets a new transaction that the caller must end.
		synchronized (_msgStore._txnLock) {
			if (_transacted) {

				if (_txn == null) {
					_txn = c.startTXN();
				} else {
					_txn.joinTXN(c);
				}

				return _txn;
			}

        	return c.startTXN();
		}
    }


	/** Commits and ends a transaction */
	ITransaction _endTXN(ITransaction txn) throws TransactionException {
		synchronized (_msgStore._txnLock) {
			// The choice uses the default store's _transacted flag. The method commits and returns
			// null, so the caller's catch blocks skip the abort, and it clears _txn when the
			// committed transaction is the shared one.
			if (!_msgStore._transacted) {
				txn.commitTXN();

				if (txn == _txn)
					_txn = null;
				return null;
			}

			// Otherwise the transaction is returned still open, to be finished by commit or
			// rollback.
			return txn;
		}
    }


	/** Aborts and ends a transaction */
	ITransaction _abortTXN(ITransaction txn) throws TransactionException {
		synchronized (_msgStore._txnLock) {
			// Same choice as _endTXN: it aborts and returns null, or returns the transaction still
			// open when the default store is transacted.
			if (!_msgStore._transacted) {
                txn.abortTXN();

				if (txn == _txn)
					_txn = null;
				return null;
			}

			return txn;
		}
    }


	/** Sets the default listener */
	public void setListener(IMessageListener l) throws TSException {
		// Only the reference is set; nothing is written to the container.
		checkStatus(true);

		_msgListener = l;
	}


	/** Set the default ack timeout in seconds */
	public void setAckTimeout(long to) throws TSException {
		checkStatus(true);

        ITransaction txn = null;
		IDataSharedCursor c = null;

		// The endpoint validates the value before the field changes.
		validateTimeout(to);

		try {
			_msgAckTimeout = to;
			// Seconds become milliseconds only for positive values: 45 is stored as 45000, while 0
			// and negative values are stored unchanged.
			if (to > 0)
				_msgAckTimeout *= 1000;

			// The new value is written into this object's container in its own transaction, or
			// into the shared one when transacted.
			c = _cursor.getCursorClone();
			txn = _startTXN(c);

			setParm(c, "acktimeout", _msgAckTimeout);
			c.destroy();
			txn = _endTXN(txn);
		} catch (TSException e) {
			if (c != null)
				c.destroy();

			if (txn != null) {
				try {
					txn = _abortTXN(txn);
				} catch (Exception ex) {
				}
			}

			throw e;
		} catch (Throwable t) {
			if (c != null)
				c.destroy();

			if (txn != null) {
				try {
					txn = _abortTXN(txn);
				} catch (Exception ex) {
				}
			}

			throw new TSException(t);
		}
	}


	/** Enables message sequencing */
	public void setMsgSeqCheck() throws TSException {
		checkStatus(true);

        ITransaction txn = null;
		IDataSharedCursor c = null;

		try {
			// Turns checking on and stores true; resetMsgSeqCheck is the way to turn it off again.
			_msgSeqCheck = true;

			c = _cursor.getCursorClone();
			txn = _startTXN(c);

			setParm(c, "msgseqcheck", _msgSeqCheck);
			c.destroy();
			txn = _endTXN(txn);
		} catch (TSException e) {
			if (c != null)
				c.destroy();

			if (txn != null) {
				try {
					txn = _abortTXN(txn);
				} catch (Exception ex) {
				}
			}

			throw e;
		} catch (Throwable t) {
			if (c != null)
				c.destroy();

			if (txn != null) {
				try {
					txn = _abortTXN(txn);
				} catch (Exception ex) {
				}
			}

			throw new TSException(t);
		}
	}


	/** Sets the default history lifetime in seconds */
	public void setMsgHistLifetime(long life) throws TSException {
		checkStatus(true);

        ITransaction txn = null;
		IDataSharedCursor c = null;

		validateTimeout(life);

		try {
			_msgHistLifetime = life;
			// Same conversion as setAckTimeout, so 120 seconds is stored as 120000.
			if (life > 0)
				_msgHistLifetime *= 1000;

			c = _cursor.getCursorClone();
			txn = _startTXN(c);

			setParm(c, "histtimeout", _msgHistLifetime);
			c.destroy();
			txn = _endTXN(txn);
		} catch (TSException e) {
			if (c != null)
				c.destroy();

			if (txn != null) {
				try {
					txn = _abortTXN(txn);
				} catch (Exception ex) {
				}
			}

			throw e;
		} catch (Throwable t) {
			if (c != null)
				c.destroy();

			if (txn != null) {
				try {
					txn = _abortTXN(txn);
				} catch (Exception ex) {
				}
			}

			throw new TSException(t);
		}
	}


 	/** Get the default message listener */
	public abstract IMessageListener getDefaultListener();


	/** Get the default ack timeout in seconds */
	public long getDefaultAckTimeout() {
		// -1 means no own value, so the endpoint's default, already in seconds, is returned.
		// Otherwise milliseconds are turned back into seconds by integer division: 45000 gives 45,
		// 1500 gives 1, and 0 stays 0.
		if (_msgAckTimeout == -1)
			return _parent.getDefaultAckTimeout();

		long t = _msgAckTimeout;
		if (t > 0)
			t /= 1000;
		return t;
	}


	/** Get the default history lifetime in seconds */
	public long getDefaultMsgHistLifetime() {
		// Same rule as the ack timeout: 120000 gives 120, and -1 defers to the endpoint.
		if (_msgHistLifetime == -1)
			return _parent.getDefaultMsgHistLifetime();

		long life = _msgHistLifetime;
		if (life > 0)
			life /= 1000;
		return life;
	}


	/** Get the message sequence check value */
	public boolean getDefaultMsgSeqCheck() {
		// A false value here does not override the endpoint, so the result is true when either
		// this object or the endpoint has checking on.
		if (!_msgSeqCheck) {
			return _parent.getDefaultMsgSeqCheck();
		}

		return _msgSeqCheck;
	}

	/** Stop this object (locally) */
	public void stop() throws TSException {
		checkStatus();

		// Resets the start latch that start posts and checkState waits on. Only the default store
		// is stopped before the status becomes 3.
		_state.semReset();

		if (_msgStore != null)
			_msgStore.stop();

		_status = 3;
	}


	/** Wait until a start method has been issued */
	public void waitForStart() throws TSException {
		// The wait itself is done by the default store.
		_msgStore.waitForStart ();
	}

	/** Resume this object */
	public void start() throws TSException {
		// Only a started object is refused; any other status passes this check.
		if (_status == 2) {
			String[] parms = new String[2];
		
			parms[0] = "Producer/Consumer";
			parms[1] = getId();

			throw new TSException(EXCP004, parms,
					"{2} {3} is already started.");
		}

		// The latch is posted and the status set before checkState, which waits on the same latch.
		// Only after that is the default store started.
		_state.semPost();
		_status = 2;

		checkState();

		if (_msgStore != null)
			_msgStore.start();
	}


	/** Add an exception to the exception list */
	public void addException(IData ex) {
		_parent.addException(ex);
	}


	/** Start all the message stores */
	public void startAll() throws TSException {
		if (_status == 2) {
			String[] parms = new String[2];
		
			parms[0] = "Producer/Consumer";
			parms[1] = getId();

			throw new TSException(EXCP004, parms,
					"{2} {3} is already started.");
		}

		// start already starts the default store, so the loop below skips it if it appears in the
		// list.
		start();

		for (int i = 0; i < _msgStores.size(); i ++) {
			TSMessageStore ms = (TSMessageStore)_msgStores.get(i);

			if (ms != _msgStore)
				ms.start();
		}
	}


	/** Closes the object and release the associated resources */
	public void close() throws TSException {
		// Closing twice throws. The first close sets status 4 before any teardown, so isClosed is
		// true even if a later step throws.
		if (isClosed()) {
			String[] parms = new String[2];
		
			parms[0] = "";
			parms[1] = "Producer/Consumer";

			throw new TSException(EXCP005, parms,
					"{2} {3} has been closed");
		}
			
		_status = 4;

		// The latch is posted before teardown; this is the same latch that checkState waits on.
		_state.semPost();

		if (_txn != null) {
			try {
				_txn.abortTXN();
			} catch (Exception ex) {
			}

			_txn = null;
		}

		if (_msgStore != null) {
			_msgStore.close();
			_msgStore = null;
		}

		synchronized (_msgStores) {
			// The loop ends only when the list is empty, so each store's close must take the store
			// out of _msgStores, for example through removeMsgStore. The list lock is reentrant
			// for that call on the same thread.
			while (!_msgStores.isEmpty()) {
				TSMessageStore ms = (TSMessageStore)_msgStores.get(0);

				ms.close();
			}
		}

		// After close the object cannot be started or used again, because its parent, container,
		// cursor, listener and latch have all been dropped.
		_parent = null;
		_container = null;

		if (_cursor != null) {
			_cursor.destroy();
			_cursor = null;
		}

		_msgListener = null;
		_state = null;
	}


	/** Returns the closed state of this object */
	public boolean isClosed() throws TSException {
		return _status == 4;
	}


	/** Quesce this object */
	public void quiesce() throws TSException {
		checkStatus();

		// A stopped object returns at once after checkStatus. Otherwise the latch is reset and
		// every store is quiesced, the default store first, before the wait for activity.
		if (_status == 3)
			return;

		try {
			_state.semReset();

			_msgStore.quiesce();

			synchronized (_msgStores) {
				for (int i = 0; i < _msgStores.size(); i ++) {
					TSMessageStore ms = (TSMessageStore)_msgStores.get(i);

					ms.quiesce();
				}
			}

			// Waits on the activity semaphore, which incrActivity lowers and decrActivity raises,
			// then adds one back. The status becomes 3 only after that wait returns.
			_activityCount.semWait();
			_activityCount.semIncrBy(1);

			_status = 3;
		} catch (InterruptedException e) {
			throw new TSInterruptedException(EXCP001, null,
				"thread has been interrupted");
		}
	}


	/** Check that the state of this object and the endpoint */
	public void checkState() throws TSException {
		try {
			// The endpoint is checked first, and then this object's latch is waited on; an
			// interrupt during the wait becomes a TSInterruptedException.
			_parent.checkState();
			_state.semWait();
		} catch (InterruptedException e) {
			throw new TSInterruptedException(EXCP001, null,
				"thread has been interrupted");
		}
	}


	/** Returns true if all the stores are empty */
	public boolean isEmpty() throws TSException {
		boolean rc = true;

		checkStatus();

		// Only the default store is consulted, and a missing default store counts as empty.
		if (_msgStore == null)
			return rc;
		
		if (_msgStore != null)
			rc = _msgStore.isEmpty();

		return rc;
    }


	/** Returns the Id */
	public String getId() {
		return _id;
	}


	/** Resets the default ack timeout mechanism */
	public void resetAckTimeout() throws TSException {
		checkStatus(true);

        ITransaction txn = null;
		IDataSharedCursor c = null;

		try {
			// The default store is reset first, then -1 is stored so that getDefaultAckTimeout
			// defers to the endpoint again.
			_msgStore.resetAckTimeout();
			
			_msgAckTimeout = -1;
			c = _cursor.getCursorClone();

			txn = _startTXN(c);
			setParm(c, "acktimeout", _msgAckTimeout);

			c.destroy();
			txn = _endTXN(txn);
		} catch (TSException e) {
			if (c != null)
				c.destroy();

			if (txn != null) {
				try {
					txn = _abortTXN(txn);
				} catch (Exception ex) {
				}
			}

			throw e;
		} catch (Throwable t) {
			if (c != null)
				c.destroy();

			if (txn != null) {
				try {
					txn = _abortTXN(txn);
				} catch (Exception ex) {
				}
			}

			throw new TSException(t);
		}
	}


	/** Disables the message sequence checking value */
	public void resetMsgSeqCheck() throws TSException {
		checkStatus(true);

        ITransaction txn = null;
		IDataSharedCursor c = null;

		try {
			// After the store is reset, false is stored, so getDefaultMsgSeqCheck follows the
			// endpoint.
			_msgStore.resetMsgSeqCheck();
			
			_msgSeqCheck = false;
			c = _cursor.getCursorClone();

			txn = _startTXN(c);
			setParm(c, "msgseqcheck", _msgSeqCheck);
			c.destroy();

			txn = _endTXN(txn);
		} catch (TSException e) {
			if (c != null)
				c.destroy();

			if (txn != null) {
				try {
					txn = _abortTXN(txn);
				} catch (Exception ex) {
				}
			}

			throw e;
		} catch (Throwable t) {
			if (c != null)
				c.destroy();

			if (txn != null) {
				try {
					txn = _abortTXN(txn);
				} catch (Exception ex) {
				}
			}

			throw new TSException(t);
		}
	}


	/** Resets the default history lifetime mechanism */
	public void resetMsgHistLifetime() throws TSException {
		checkStatus(true);

        ITransaction txn = null;
		IDataSharedCursor c = null;

		try {
			// -1 is stored so that getDefaultMsgHistLifetime defers to the endpoint again.
			_msgStore.resetMsgHistLifetime();
			
			_msgHistLifetime = -1;
			c = _cursor.getCursorClone();

			txn = _startTXN(c);
			setParm(c, "histtimeout", _msgHistLifetime);
			c.destroy();

			txn = _endTXN(txn);
		} catch (TSException e) {
			if (c != null)
				c.destroy();

			if (txn != null) {
				try {
					txn = _abortTXN(txn);
				} catch (Exception ex) {
				}
			}

			throw e;
		} catch (Throwable t) {
			if (c != null)
				c.destroy();

			if (txn != null) {
				try {
					txn = _abortTXN(txn);
				} catch (Exception ex) {
				}
			}

			throw new TSException(t);
		}
	}


	/** Returns the number of message stores */
	public int getMsgStoreSize() throws TSException {
		checkStatus(true);

		// The count comes from the default store only.
		return _msgStore.getMsgStoreSize();
	}


	/** Returns the number of message states */
	public int getMsgStateSize() throws TSException {
		checkStatus(true);

		// The count comes from the default store only, after the write form of the status check.
		return _msgStore.getMsgStateSize();
	}


	/** Registers for notification on an endpoint level event */
	public void registerNotify(Object object, INotifyListener listener)
		throws TSException {
		checkStatus(true);

		// The form that takes an object registers at the endpoint; the form without one registers
		// with the default store.
		_parent.registerNotify(object, listener);
	}


	/** Registers for notification on a message store level event */
	public void registerNotify(INotifyListener listener) throws TSException {
		checkStatus(true);

		_msgStore.registerNotify(listener);
	}


	/** Notifies an event */
	public void notifyEvent(Object object) throws TSException {
		checkStatus(true);

		// Events are raised at the endpoint after the write form of the status check.
		_parent.notifyEvent(object);
	}
}
