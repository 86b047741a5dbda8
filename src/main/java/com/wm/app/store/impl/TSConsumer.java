package com.wm.app.store.impl;

import com.wm.app.store.IConsumer;
import com.wm.app.store.IMessageListener;
import com.wm.app.store.IMessageStore;
import com.wm.app.store.TSClosedException;
import com.wm.app.store.TSException;
import com.wm.app.store.TSMsgNotFoundException;
import com.wm.app.store.TSStoppedException;
import com.wm.data.DataException;
import com.wm.data.IData;
import com.wm.data.IDataSharedCursor;
import com.wm.txn.ITransaction;
import com.wm.util.BasisRuntimeException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A consumer: besides its default message store it holds named message stores, one container
 * each under the consumer's container, and persists one message to several of them in one
 * transaction (publish/subscribe). A consumer made or opened while its endpoint runs is started
 * with its stores.
 */
public class TSConsumer extends TSCommon implements IConsumer {

    private static final String EXCP001 = "BAT.0000.0026";
    private static final String EXCP003 = "BAT.0000.0034";
    private static final String EXCP004 = "BAT.0000.0010";
    private static final String EXCP005 = "BAT.0000.0011";
    private static final String EXCP006 = "BAT.0000.0012";
    private static final String EXCP007 = "BAT.0000.0035";
    private static final String EXCP008 = "BAT.0000.0020";

    public TSConsumer(TSEndPoint endpoint, IData container, String id) throws TSException
    {
	super(endpoint, container, id);
	startIfRunning();
    }

    public TSConsumer(TSEndPoint endpoint, IData container, String id,
       byte ackmode, boolean transacted, long acktimeout, long histlife) throws TSException
    {
       super(endpoint, container, id, ackmode, transacted, acktimeout, histlife);
       startIfRunning();
    }

    public TSConsumer(TSConsumer consumer) throws TSException
    {
       // Unlike the other constructors, the copy is never started here.
       super(consumer);
    }

    private void startIfRunning() throws TSException
    {
	if (_parent.isStarted() && _status != 2)
	    startAll();
    }

    /**
     * Registers with the endpoint and opens the named message stores kept in the container.
     */
    protected void init(ITransaction txn) throws TSException
    {
	// Registration comes before the stored stores are opened within the caller's transaction.
	_parent.addConsumer(this);

	String[] names = storedNames();
	for (int i = 0; i < names.length; i++) {
	    new TSMessageStore(this, _container, names[i], txn);
	}
    }

    /** Names of the message stores kept in the consumer's container, the default one left out. */
    private String[] storedNames() throws TSException
    {
	List l = new ArrayList();
	IDataSharedCursor c = _container.getSharedCursor();
	try {
	    while (c.next()) {
		String key = c.getKey();
		// Only IData values count as stores, and the default store's entry is left out, so it
		// never appears among the named ones.
		if (c.getValue() instanceof IData && !DEF_MSG_STORE_ID.equals(key))
		    l.add(key);
	    }
	} catch (DataException e) {
	    throw new TSException(e);
	} finally {
	    // Destroyed even when next or getValue throws.
	    c.destroy();
	}
	return (String[]) l.toArray(new String[l.size()]);
    }

    public Object clone() throws CloneNotSupportedException
    {
	Object o = null;

	try {
	    o = new TSConsumer(this);
	} catch (TSException e) {
	    // A clone of a valid consumer cannot fail unless there is a logic problem elsewhere.
	    throw new BasisRuntimeException(e);
	}
	return o;
    }

    /**
     * Uses the endpoint's default consumer listener when this consumer has none of its own.
     */
    public IMessageListener getDefaultListener() {
	if (_msgListener == null) {
	    return _parent.getDefaultConsumerListener();
	}

	return _msgListener;
    }

    void checkStatus() throws TSException {
	checkStatus(false);
    }

    /**
     * Passing true checks only for CLOSED (4) and lets a STOPPED (3) consumer through.
     */
    void checkStatus(boolean chkcloseonly) throws TSException {
	if (_status == 4) {
	    String[] parms = new String[] { getId(), "Consumer" };
	    throw new TSClosedException(EXCP001, parms,
				"{2} {3} has been closed");
	}

	if (chkcloseonly) {
	    return;
	}

	if (_status == 3) {
	    String[] parms = new String[] { getId(), "Consumer" };
	    throw new TSStoppedException(EXCP003, parms,
				"{2} {3} has been stopped");
	}
    }

    public String getType() { return "Consumer"; }

    /** True when the default store and every named store are empty. */
    public boolean isEmpty() throws TSException
    {
	if (!super.isEmpty())
	    return false;

	IMessageStore[] stores = currentStores();
	for (int i = 0; i < stores.length; i++) {
	    if (!stores[i].isEmpty())
		return false;
	}
	return true;
    }

    private TSMessageStore[] currentStores()
    {
	// Copied under the lock, so callers can iterate the result without holding it.
	synchronized (_msgStores) {
	    return (TSMessageStore[]) _msgStores.toArray(new TSMessageStore[_msgStores.size()]);
	}
    }

    /**
     * Closing twice throws. The consumer is deregistered from its endpoint before the shared
     * close runs.
     */
    public void close() throws TSException {

	if (_status == 4) {
	    String[] parms = new String[] { getId(), "Consumer" };
	    throw new TSException(EXCP001, parms,
				"{2} {3} has been closed");
	}

	_parent.removeConsumer(this);
	super.close();
    }

    /**
     * Closes a consumer that was not closed explicitly; any failure is swallowed.
     */
    protected void finalize() throws IOException {
	try {
	    // Skipped when already closed, because close throws on a second call.
	    if (_status != 4)
	    {
		close();
	    }
	} catch (Exception e) {
	}
    }

    // -----------------------------------------------------------------
    // Named message stores
    // -----------------------------------------------------------------

    public IMessageStore createMessageStore(String name, byte mode) throws TSException
    {
	checkStatus();
	validateAckMode(mode);
	return createMessageStore(name, mode, false, -1L, -1L);
    }

    public IMessageStore createMessageStore(String name, byte mode, long ackTimeout, long msgHistLifetime)
	throws TSException
    {
	checkStatus();
	validateAckMode(mode);
	validateTimeout(ackTimeout);
	validateTimeout(msgHistLifetime);
	return createMessageStore(name, mode, false, ackTimeout, msgHistLifetime);
    }

    public IMessageStore createMessageStore(String name, boolean isTransacted) throws TSException
    {
	// A transacted store gets ack mode 0 and any other gets 1. The mode is derived, so it is not
	// validated.
	byte ack = isTransacted ? (byte) 0 : (byte) 1;

	checkStatus();
	return createMessageStore(name, ack, isTransacted, -1L, -1L);
    }

    public IMessageStore createMessageStore(String name, boolean isTransacted, long ackTimeout,
	long msgHistLifetime) throws TSException
    {
	byte ack = isTransacted ? (byte) 0 : (byte) 1;

	checkStatus();
	validateTimeout(ackTimeout);
	validateTimeout(msgHistLifetime);
	return createMessageStore(name, ack, isTransacted, ackTimeout, msgHistLifetime);
    }

    /**
     * The duplicate check and the construction happen under the consumer's lock; the new store
     * is started when the consumer runs.
     */
    private synchronized IMessageStore createMessageStore(String name, byte ackmode, boolean transacted,
	long acktimeout, long histlife) throws TSException
    {
	checkStatus();
	// A null name, the default store id and an existing name all get the same duplicate-id
	// exception.
	if (name == null || DEF_MSG_STORE_ID.equals(name) || messageStoreExists(name)) {
	    String[] parms = new String[] { name, getId() };
	    throw new TSException(EXCP004, parms, "duplicate message store id {2} for producer {3}");
	}

	TSMessageStore ms = null;
	IDataSharedCursor c = null;
	ITransaction txn = null;
	try {
	    // The cloned cursor serves only to start the transaction. It is released at once and
	    // nulled, so the catch cannot destroy it a second time.
	    c = _cursor.getCursorClone();
	    txn = c.startTXN();
	    c.destroy();
	    c = null;
	    ms = new TSMessageStore(this, _container, name, ackmode, transacted, acktimeout, histlife, txn);
	    txn.commitTXN();
	    // Nulled after the commit so the catch never aborts a transaction that was already
	    // committed.
	    txn = null;
	} catch (Throwable t) {
	    if (c != null)
		c.destroy();
	    if (txn != null) {
		try {
		    txn.abortTXN();
		} catch (Exception e) {
		}
	    }
	    // ms is set only when construction returned, so the failure was the commit; that store is
	    // taken out of this consumer again.
	    if (ms != null)
		removeMsgStore(ms);
	    if (t instanceof TSException)
		throw (TSException) t;
	    throw new TSException(t);
	}

	// The start happens outside the try: if it fails, the committed store is neither aborted nor
	// removed.
	if (isStarted())
	    ms.start();
	return ms;
    }

    /** The open store of that name, or the stored one opened. */
    public synchronized IMessageStore getMessageStore(String name) throws TSException
    {
	checkStatus();
	// An open store is returned without touching the container or a transaction.
	TSMessageStore ms = findMsgStore(name);
	if (ms != null)
	    return ms;

	if (!messageStoreExists(name)) {
	    String[] parms = new String[] { getId(), name };
	    throw new TSException(EXCP005, parms, "consumer {2} message store id {3} not found.");
	}

	IDataSharedCursor c = null;
	ITransaction txn = null;
	try {
	    c = _cursor.getCursorClone();
	    txn = c.startTXN();
	    c.destroy();
	    c = null;
	    ms = new TSMessageStore(this, _container, name, txn);
	    txn.commitTXN();
	    txn = null;
	} catch (Throwable t) {
	    if (c != null)
		c.destroy();
	    if (txn != null) {
		try {
		    txn.abortTXN();
		} catch (Exception e) {
		}
	    }
	    if (t instanceof TSException)
		throw (TSException) t;
	    throw new TSException(t);
	}

	if (isStarted())
	    ms.start();
	return ms;
    }

    public IMessageStore[] getMessageStores() throws TSException
    {
	checkStatus();
	return currentStores();
    }

    public boolean messageStoreExists(String name) throws TSException
    {
	// Existence can be queried on a stopped consumer; only a closed one throws.
	checkStatus(true);
	if (name == null || DEF_MSG_STORE_ID.equals(name))
	    return false;
	if (findMsgStore(name) != null)
	    return true;

	String[] names = storedNames();
	for (int i = 0; i < names.length; i++) {
	    if (names[i].equals(name))
		return true;
	}
	return false;
    }

    /** Deletes an empty named store with its container. */
    public synchronized void deleteMessageStore(String name) throws TSException
    {
	checkStatus();
	// This also opens a stored but unopened store, so its emptiness can be checked; an unknown
	// name throws here.
	IMessageStore ms = getMessageStore(name);
	if (!ms.isEmpty()) {
	    String[] parms = new String[] { getId(), name };
	    throw new TSException(EXCP006, parms,
		"consumer {2} message store {3} can not deleted, it has active or pending messages.");
	}
	// The store is closed before its container entry is deleted.
	if (!ms.isClosed())
	    ms.close();

	IDataSharedCursor c = null;
	ITransaction txn = null;
	try {
	    c = _cursor.getCursorClone();
	    txn = c.startTXN();
	    // If no entry of that name exists, nothing is deleted and the empty transaction is still
	    // committed.
	    if (c.first(name))
		c.delete();
	    c.destroy();
	    c = null;
	    txn.commitTXN();
	    txn = null;
	} catch (Throwable t) {
	    if (c != null)
		c.destroy();
	    if (txn != null) {
		try {
		    txn.abortTXN();
		} catch (Exception e) {
		}
	    }
	    // Unlike the creating methods, every failure here is wrapped, TSException included.
	    throw new TSException(t);
	}
    }

    public String[] getMessageStoreList() throws TSException
    {
	checkStatus();
	return storedNames();
    }

    // -----------------------------------------------------------------
    // Persisting to several stores
    // -----------------------------------------------------------------

    public void persist(String msgId, long msgSeq, Object msg, IMessageStore msgStore) throws TSException
    {
	persistTo(new String[] { msgId }, new long[] { msgSeq }, new Object[] { msg },
	    new IMessageStore[] { msgStore }, null, true);
    }

    public void persist(String msgId, long msgSeq, Object msg, IMessageStore[] msgStores) throws TSException
    {
	persistTo(new String[] { msgId }, new long[] { msgSeq }, new Object[] { msg }, msgStores, null, true);
    }

    public void persist(String[] msgIds, long[] msgSeqs, Object[] msgs, IMessageStore msgStore)
	throws TSException
    {
	persistTo(msgIds, msgSeqs, msgs, new IMessageStore[] { msgStore }, null, true);
    }

    /** A message whose flag is set has expired and is not stored. */
    public void persist(String[] msgIds, long[] msgSeqs, Object[] msgs, IMessageStore msgStore,
	boolean[] expiredFlags) throws TSException
    {
	persistTo(msgIds, msgSeqs, msgs, new IMessageStore[] { msgStore }, expiredFlags, true);
    }

    public void persist(String[] msgIds, long[] msgSeqs, Object[] msgs, IMessageStore[] msgStores)
	throws TSException
    {
	persistTo(msgIds, msgSeqs, msgs, msgStores, null, true);
    }

    public void persistVolatile(String msgId, long msgSeq, Object msg, IMessageStore msgStore)
	throws TSException
    {
	persistTo(new String[] { msgId }, new long[] { msgSeq }, new Object[] { msg },
	    new IMessageStore[] { msgStore }, null, false);
    }

    public void persistVolatile(String msgId, long msgSeq, Object msg, IMessageStore[] msgStores)
	throws TSException
    {
	persistTo(new String[] { msgId }, new long[] { msgSeq }, new Object[] { msg }, msgStores, null, false);
    }

    public void persistVolatile(String[] msgIds, long[] msgSeqs, Object[] msgs, IMessageStore msgStore)
	throws TSException
    {
	persistTo(msgIds, msgSeqs, msgs, new IMessageStore[] { msgStore }, null, false);
    }

    public void persistVolatile(String[] msgIds, long[] msgSeqs, Object[] msgs, IMessageStore[] msgStores)
	throws TSException
    {
	persistTo(msgIds, msgSeqs, msgs, msgStores, null, false);
    }

    /**
     * Every message goes to every store, all in one transaction: either all stores get them or
     * none does.
     */
    private void persistTo(String[] msgIds, long[] msgSeqs, Object[] msgs, IMessageStore[] stores,
	boolean[] expired, boolean persist) throws TSException
    {
	// Only a closed consumer is refused; persisting on a stopped one goes ahead.
	checkStatus(true);

	// All arrays must have one entry per message; expired may be null, meaning none expired. Three
	// ids, three sequences and two messages throw.
	if (msgIds.length != msgSeqs.length || msgSeqs.length != msgs.length
	    || (expired != null && expired.length != msgIds.length)) {
	    String[] parms = new String[] { _id, _parent.getId() };
	    throw new TSMsgNotFoundException(EXCP008, parms,
		"argument arrays must be same length, message store id {2} for parent container id {3}");
	}

	// A null stores array counts as zero stores: a transaction is still started and ended, but
	// nothing is written.
	TSMessageStore[] ms = new TSMessageStore[stores == null ? 0 : stores.length];
	// Every store and every sequence number is checked before the transaction starts, so a bad
	// argument throws with nothing written.
	for (int i = 0; i < ms.length; i++) {
	    if (stores[i] == null) {
		String[] parms = new String[] { String.valueOf(i) };
		throw new TSException(EXCP007, parms, "Invalid reference: MessageStore[{2}] is null.");
	    }
	    // The cast takes only TSMessageStore instances; any other IMessageStore fails here, still
	    // before the transaction.
	    ms[i] = (TSMessageStore) stores[i];
	    for (int j = 0; j < msgSeqs.length; j++)
		validateSeqNumber(msgSeqs[j], ms[i].getMsgSeqCheck());
	}

	IDataSharedCursor cursor = null;
	ITransaction txn = null;

	try {
	    cursor = _cursor.getCursorClone();
	    txn = _startTXN(cursor);
	    cursor.destroy();
	    cursor = null;

	    // Stores form the outer loop and messages the inner one, so two stores and three messages
	    // make six _persist calls in one transaction.
	    for (int i = 0; i < ms.length; i++) {
		for (int j = 0; j < msgIds.length; j++) {
		    // An expired message is skipped in every store, not just one.
		    if (expired != null && expired[j])
			continue;
		    ms[i]._persist(msgIds[j], msgSeqs[j], msgs[j], txn, persist);
		}
	    }

	    // txn takes the result of _endTXN, and that result decides whether the catch below still
	    // tries to abort.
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

	// Handlers are notified only after the transaction has ended, once per store rather than once
	// per message.
	for (int i = 0; i < ms.length; i++)
	    ms[i]._notifyMsgHandler();
    }
}
