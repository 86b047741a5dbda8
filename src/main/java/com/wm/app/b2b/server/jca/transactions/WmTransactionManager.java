package com.wm.app.b2b.server.jca.transactions;

import com.wm.app.b2b.server.jca.SCCLogManager;
import com.wm.app.b2b.server.jca.transactions.resources.TranBundle;
import com.wm.app.log.JournalLogProducer;

import java.util.Deque;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

/**
 * The server's JTA transaction manager. Each thread has a stack of transactions (the top one is
 * the current transaction); a transaction can be handed to another thread with
 * {@link #registerThread(Thread, Transaction)}. The recovery id (XRID) set on a thread names the
 * resource of the connections that thread enlists, for recovery.
 */
public class WmTransactionManager implements TransactionManager {

    /**
     * Read and written only inside the synchronized getInstance.
     */
    private static WmTransactionManager _instance;

    private static final ResourceBundle bundle = ResourceBundle.getBundle("com.wm.app.b2b.server.jca.transactions.resources.TranBundle");

    /**
     * One stack per thread; stacks are created only under this object's lock in stack().
     */
    private final Map<Thread, Deque<Tran>> _threads = new ConcurrentHashMap<Thread, Deque<Tran>>();
    /**
     * One wrapper per transaction, so getTransaction and suspend return the same object for it
     * until transactionEnded removes it.
     */
    private final Map<Tran, TransactionImpl> _wrappers = new ConcurrentHashMap<Tran, TransactionImpl>();
    private final ThreadLocal<String> _xrid = new ThreadLocal<String>();
    private final ThreadLocal<Integer> _timeout = new ThreadLocal<Integer>();
    private final JournalLogProducer _logger;
    private final TransactionManagerProperties _props;

    public WmTransactionManager() {
        this(new TransactionManagerProperties());
    }

    public WmTransactionManager(TransactionManagerProperties props) {
        _props = props == null ? new TransactionManagerProperties() : props;
        _logger = new SCCLogManager().createProducer();
    }

    /** The server's transaction manager, registered with the transaction bridge at first use. */
    public static synchronized WmTransactionManager getInstance() {
        if (_instance == null) {
            _instance = new WmTransactionManager();
            ISARTTransactionBridge.getInstance().setARTTransactionManager(_instance);
        }
        return _instance;
    }

    /**
     * Synchronized so two callers for the same thread cannot each create and put a stack.
     */
    private synchronized Deque<Tran> stack(Thread t, boolean create) {
        Deque<Tran> d = _threads.get(t);
        if (d == null && create) {
            d = new ConcurrentLinkedDeque<Tran>();
            _threads.put(t, d);
        }
        return d;
    }

    private Tran current() {
        Deque<Tran> d = stack(Thread.currentThread(), false);
        return d == null ? null : d.peek();
    }

    private TransactionImpl wrap(Tran t) {
        if (t == null) {
            return null;
        }
        TransactionImpl w = _wrappers.get(t);
        if (w == null) {
            w = new TransactionImpl(t);
            _wrappers.put(t, w);
        }
        return w;
    }

    // ------------------------------------------------------------------ TransactionManager

    public void begin() throws NotSupportedException, SystemException {
        Tran cur = current();
        // Only an active current transaction blocks begin; one marked for rollback does not, and
        // the new one is pushed above it.
        if (cur != null && cur.getStatus() == Status.STATUS_ACTIVE) {
            throw new NotSupportedException(bundle.getString(TranBundle.NESTED_TRANS_NOT_SUPPORTED));
        }
        Integer secs = _timeout.get();
        // The thread's own timeout wins over the configured default. Seconds become milliseconds
        // in long arithmetic, so 30 gives 30000 and large values do not overflow int.
        int timeout = secs != null ? secs.intValue() : _props.getTransactionTimeout();
        Tran t = TranFactory.create(this, _logger, timeout * 1000L);
        stack(Thread.currentThread(), true).push(t);
    }

    public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException,
            SecurityException, IllegalStateException, SystemException {
        Tran t = current();
        if (t == null) {
            throw new IllegalStateException(bundle.getString(TranBundle.NO_TRANS_FOR_THREAD));
        }
        try {
            t.commit();
        } finally {
            // Removed even when commit throws, so a failed transaction does not stay current on
            // the thread.
            pop(t);
        }
    }

    public void rollback() throws IllegalStateException, SecurityException, SystemException {
        Tran t = current();
        if (t == null) {
            throw new IllegalStateException(bundle.getString(TranBundle.NO_TRANS_FOR_THREAD));
        }
        try {
            t.rollback();
        } finally {
            pop(t);
        }
    }

    public int getStatus() throws SystemException {
        Tran t = current();
        return t == null ? Status.STATUS_NO_TRANSACTION : t.getStatus();
    }

    public Transaction getTransaction() throws SystemException {
        return wrap(current());
    }

    public void setRollbackOnly() throws IllegalStateException, SystemException {
        Tran t = current();
        if (t == null) {
            throw new IllegalStateException(bundle.getString(TranBundle.NO_TRANS_FOR_THREAD));
        }
        t.setRollbackOnly();
    }

    public void setTransactionTimeout(int seconds) throws SystemException {
        // 0 or a negative value clears the thread's setting, so later begins use the configured
        // default. Affects only transactions this thread begins afterwards.
        _timeout.set(seconds <= 0 ? null : Integer.valueOf(seconds));
    }

    public Transaction suspend() throws SystemException {
        Tran t = current();
        if (t == null) {
            return null;
        }
        // Taken off the thread but its wrapper is kept, so resume gets the same transaction back.
        pop(t);
        return wrap(t);
    }

    public void resume(Transaction tobj) throws InvalidTransactionException, IllegalStateException, SystemException {
        if (!(tobj instanceof TransactionImpl)) {
            throw new InvalidTransactionException(bundle.getString(TranBundle.TRAN_NOT_WMTRAN));
        }
        // Resume only on a thread with no current transaction; the resumed one becomes its only
        // transaction.
        if (current() != null) {
            throw new IllegalStateException(bundle.getString(TranBundle.THREAD_WITH_ANOTHER_TX));
        }
        stack(Thread.currentThread(), true).push(((TransactionImpl) tobj).getTran());
    }

    // ------------------------------------------------------------------ thread association

    private synchronized void pop(Tran t) {
        // Removes t wherever it sits in the calling thread's stack, and drops an empty stack so
        // the thread has no entry left.
        Deque<Tran> d = stack(Thread.currentThread(), false);
        if (d != null) {
            d.remove(t);
            if (d.isEmpty()) {
                _threads.remove(Thread.currentThread());
            }
        }
    }

    /** Makes the transaction the current one of another thread, which goes on with its work. */
    public void registerThread(Thread thread, Transaction tx) throws InvalidTransactionException {
        if (!(tx instanceof TransactionImpl)) {
            throw new InvalidTransactionException(bundle.getString(TranBundle.TRAN_NOT_WMTRAN));
        }
        Tran t = ((TransactionImpl) tx).getTran();
        synchronized (this) {
            Deque<Tran> d = stack(thread, true);
            // Registering the same transaction twice does not push it twice.
            if (!d.contains(t)) {
                d.push(t);
            }
        }
    }

    /** Removes the thread's transactions from it without completing them. */
    public void dissociateThread(Thread thread) {
        // Nothing is rolled back here; the transactions stay open and keep their wrappers.
        _threads.remove(thread);
    }

    /** Rolls back and removes the current transaction of the thread if it has not completed. */
    public void cleanTopTransaction() {
        Tran t = current();
        if (t == null) {
            return;
        }
        rollbackIfOpen(t);
        pop(t);
    }

    /**
     * Called when a service of the thread completes: commits the thread's active transactions, rolls
     * back those marked for rollback (a failed service marks them when it delists) and clears the
     * thread's recovery id and timeout.
     */
    public void cleanup() {
        Deque<Tran> d;
        synchronized (this) {
            // The stack is detached under the lock first; anything registered for this thread
            // afterwards goes to a new stack that this loop does not see.
            d = _threads.remove(Thread.currentThread());
        }
        if (d != null) {
            // push adds at the front, so this visits the newest transaction first.
            for (Tran t : d) {
                if (t.getStatus() == Status.STATUS_ACTIVE) {
                    try {
                        t.commit();
                    } catch (Exception e) {
                        // A failed commit is only logged; rollbackIfOpen below rolls it back if it
                        // is still open.
                        _logger.logEntry(TranBase.LOGBUNDLE, "SCC", 121, 10, 1, "", new Object[] { e, t.toString(), "" });
                    }
                }
                // Runs for every transaction, so one marked for rollback, or still open after a
                // failed commit, is rolled back.
                rollbackIfOpen(t);
            }
        }
        // Cleared so a reused thread does not carry this service's recovery id or timeout into the
        // next one.
        _xrid.remove();
        _timeout.remove();
    }

    private void rollbackIfOpen(Tran t) {
        int s = t.getStatus();
        // Prepared counts as open: a transaction left between prepare and commit is rolled back.
        if (s == Status.STATUS_ACTIVE || s == Status.STATUS_MARKED_ROLLBACK || s == Status.STATUS_PREPARED) {
            try {
                t.rollback();
            } catch (Exception e) {
                _logger.logEntry(TranBase.LOGBUNDLE, "SCC", 121, 53, 1, "", new Object[] { t.toString(), e });
            }
        }
    }

    /** Called by a transaction when it has completed. */
    void transactionEnded(Tran t) {
        // Keeps the wrapper map from holding transactions that have completed.
        _wrappers.remove(t);
    }

    /** Names the resource that the thread's next enlistments belong to (for recovery). */
    public void setXRID(String xrid) {
        _xrid.set(xrid);
    }

    public String getXRID() {
        return _xrid.get();
    }

    public TransactionManagerProperties getProperties() {
        return _props;
    }
}
