/*
 * Joins a JMS session to a transaction by enlisting one or more XAResource objects for it. A plain
 * session gets a single local resource whose commit and rollback call back into this session. An
 * XA session supplies its own resource, or the caller passes a prepared list. enlist binds the
 * session to a transaction and enlists every non-null resource; delist releases them and clears
 * the binding, so calls must alternate enlist then delist per transaction.
 */
package com.wm.app.b2b.server.jms;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.jca.transactions.TransactionImpl;
import com.wm.app.b2b.server.jca.transactions.WmLocalXAResource;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.Iterator;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.XASession;
import javax.resource.ResourceException;
import javax.resource.spi.LocalTransaction;
import javax.transaction.Status;
import javax.transaction.Transaction;
import javax.transaction.xa.XAResource;

public class TransactedSession extends SessionDecorator {

    /**
     * The transaction this session is currently bound to, or null when none. It is set by enlist
     * and cleared in the finally block of delist.
     */
    Transaction _transaction;
    /**
     * The resources enlisted with each transaction. It is built once by the constructors and then
     * only read.
     */
    ArrayList<XAResource> _xarAry;
    public static final String _bundleBaseName = "com.wm.app.b2b.server.jms.resources.JMSBundle";

    TransactedSession(Session session) {
        super(session);
        // For a non-XA session the local transaction is built over this decorator, so a commit
        // from the transaction manager reaches the wrapped session through
        // SessionDecorator.commit.
        XAResource xar = new WmLocalXAResource(new LocalTransactionImpl(this));
        _xarAry = new ArrayList<XAResource>();
        _xarAry.add(xar);
    }

    TransactedSession(XASession session) {
        super(session);
        XAResource xar = session.getXAResource();
        _xarAry = new ArrayList<XAResource>();
        _xarAry.add(xar);
    }

    TransactedSession(XASession session, ArrayList<XAResource> xarAry) {
        super(session);
        // Stores the caller's list itself, so later changes the caller makes to it alter what gets
        // enlisted.
        _xarAry = xarAry;
    }

    /**
     * Ending the unit of work closes the session outright instead of returning it for reuse.
     */
    public void onComplete() throws JMSException {
        close();
    }

    /**
     * Transactions are told apart by hashCode only. A transaction with the same hash code as the
     * bound one is taken as a repeat enlist and changes nothing.
     */
    public void enlist(Transaction transaction) throws Exception {
        if (_transaction == null) {
            _transaction = transaction;
            enlistResource();
        } else if (_transaction.hashCode() != transaction.hashCode()) {
            // a different transaction may only take over once the previous one has committed or rolled back
            if (_transaction.getStatus() == Status.STATUS_COMMITTED || _transaction.getStatus() == Status.STATUS_ROLLEDBACK) {
                _transaction = transaction;
                enlistResource();
            } else {
                throw new JMSSubsystemException(JMSBundle.SESSION_ALREADY_ENLISTED);
            }
        }

        // nothing to do for repeat enlist
    }

    /**
     * Runs only while a transaction is bound and not yet finished. A false success first marks it
     * rollback-only, then every resource is delisted with TMSUCCESS. ISRuntimeException is logged
     * and rethrown, any other exception is logged and swallowed, and in all cases the binding is
     * cleared.
     */
    public void delist(boolean success) throws ISRuntimeException {
        try {
            if (_xarAry != null && _xarAry.size() > 0 && _transaction != null && _transaction.getStatus() != Status.STATUS_COMMITTED && _transaction.getStatus() != Status.STATUS_ROLLEDBACK) {
                if (!success) {
                    _transaction.setRollbackOnly();
                }

                Iterator<XAResource> it = _xarAry.iterator();
                while(it.hasNext()){
                    _transaction.delistResource(it.next(), XAResource.TMSUCCESS);
                }
            }
        } catch (ISRuntimeException rte) {
            JournalLogger.logError(21, 134, rte.toString());
            throw rte;
        } catch (Exception e) {
            JournalLogger.logError(21, 134, e.toString());
        } finally {
            _transaction = null;
        }
    }

    /**
     * Requires _transaction to be set beforehand, as enlist does. A null entry in the list is
     * logged and skipped. Success means at least one enlistResource call returned true, so with
     * two resources one failure is tolerated.
     */
    void enlistResource() throws Exception {
        // whether at least one resource was enlisted
        boolean enlisted = false;
        
        Iterator<XAResource> it = _xarAry.iterator();
        while(it.hasNext()){
            XAResource xar = it.next();
            if(xar == null){
                JournalLogger.logCritical(999, 134, "XA resource array has null element. Cannot enlist resource");
                continue;
            }
            if (_transaction.enlistResource(xar)) {
                enlisted = true;
            }
        }

        // fail if no resource could be enlisted
        if (!enlisted) {
            ISRuntimeException iex = new ISRuntimeException(JMSBundle.UNABLE_TO_ENLIST_RESOURCE, _bundleBaseName);
            // Assumes the bound transaction is a TransactionImpl, since the cast needs its
            // enlisted resource count.
            if (((TransactionImpl)_transaction).enlistedResources() == 0) {
                // no resources enlisted at all: roll back so the caller does not attempt to use it
                _transaction.rollback();
            }
            throw iex;
        }
    }

    /**
     * Adapts this session's commit and rollback to the connector LocalTransaction contract, so
     * WmLocalXAResource can drive a session that is not XA.
     */
    private class LocalTransactionImpl implements LocalTransaction {
        private Session _localSession;

        LocalTransactionImpl(Session localSession) {
            _localSession = localSession;
        }

        public void begin() throws ResourceException {
            // no-op for local
        }

        public void commit() throws ResourceException {
            try {
                _localSession.commit();
            } catch (JMSException jex) {
                // Only the localized message is carried over. The JMS exception itself is not
                // attached to the ResourceException.
                throw new ResourceException(jex.getLocalizedMessage());
            }
        }

        public void rollback() throws ResourceException {
            try {
                _localSession.rollback();
            } catch (JMSException jex) {
                throw new ResourceException(jex.getLocalizedMessage());
            }
        }
    }
}
