package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.jca.transactions.WmTransactionManager;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import javax.jms.Message;
import javax.transaction.Transaction;

/**
 * ExecutionTask for the case where the consume occurred on a primary consumer
 * thread and we have a threadPool resource to run the IS client triggerService
 * on. Concrete implementation of abstract class ExecutionTask.
 * 
 */
class ConcurrentExecutionTask extends ExecutionTask implements Runnable {

    private PooledConsumerContext _pooledConsumerContext;
    protected ControlledConsumerThreadPool _threadPool;
    private Transaction _xaTransaction;

    /*
     * True when the task is run directly on the consumer thread instead of
     * on a thread taken from the thread pool.
     */
    private boolean _synchronousInvoke = false;

    /**
     * Defaults to true: transacted sessions are reused rather than refreshed after each task.
     */
    private final static boolean REUSE_TX_SESSION = Config.getBooleanProperty(
        true, "watt.server.jms.trigger.reuseJmsTxSession");

    /**
     * Constructs a ConcurrentExecutionTask object.
     * 
     * @param alias
     * @param msg
     * @param trigger
     * @param destinationIndex
     * @param pooledConsumerContext
     * @param threadPool
     * @throws JMSSubsystemException
     */
    public ConcurrentExecutionTask(ConnectionAlias alias, Message[] msg,
        JMSTrigger trigger, int destinationIndex,
        PooledConsumerContext pooledConsumerContext,
        ControlledConsumerThreadPool threadPool) throws JMSSubsystemException {
        super(alias, msg, trigger, destinationIndex,
            pooledConsumerContext.getConsumerContext().getSession());

        _pooledConsumerContext = pooledConsumerContext;
        _threadPool = threadPool;
    }

    /**
     * Constructor to be used in case of a XA Transaction enabled trigger. This
     * constructor associates a Transaction to the excution task.
     * 
     * @param alias
     * @param msg
     * @param trigger
     * @param destinationIndex
     * @param pooledConsumerContext
     * @param threadPool
     * @param xaTransaction
     * @throws JMSSubsystemException
     */
    public ConcurrentExecutionTask(ConnectionAlias alias, Message[] msg,
        JMSTrigger trigger, int destinationIndex,
        PooledConsumerContext pooledConsumerContext,
        ControlledConsumerThreadPool threadPool, Transaction xaTransaction)
        throws JMSSubsystemException {
        this(alias, msg, trigger, destinationIndex, pooledConsumerContext,
            threadPool);

        _xaTransaction = xaTransaction;

    }

    /**
     * Runs this object, after thread is asssigned to it. Calls the superclass's
     * processMessages() then puts Session resource and thread back where they
     * belong.
     */
    @Override
    public void run() {

        /*
         * Associating the current thread to the transaction. Since we created
         * the transaction in the Consumer Thread and we start afresh a new
         * thread here.
         */
        if (_xaTransaction != null && !_synchronousInvoke) {
            try {
                WmTransactionManager tm = (WmTransactionManager) _isArtBridge
                    .getARTTransactionManager();

                tm.registerThread(Thread.currentThread(), _xaTransaction);
            }
            catch (Throwable t) {
                // A failed registration is logged and processing goes on anyway.
                JournalLogger.logError(999, 134, t);
            }
        }

        try {
            processMessages();
        }
        finally {
            if (_threadPool != null) {
                //do not return thread from the threadpool which was never allocated in the first place, that is if we invoke processMessages as run method
                if (!_synchronousInvoke) {
                    try {
                        _threadPool.onComplete();
                    }
                    catch (Throwable t) {
                        JournalLogger.logError(999, 134,
                            "ConcurrentExecutionTask#run unable to return thread: "
                                + t);
                    }
                }
            }
            // The task's commit or rollback is already done here, so with reuse disabled the
            // transacted session can be replaced before the context goes back.
            if (_alias.isTransacted() && !REUSE_TX_SESSION) {
                // we have already committed or aborted so our
                // Tx session can be refershed.
                _pooledConsumerContext.poolReturnAndRefresh(false);
            }
            else {
                // Returned with the inactive flag false, since this context just did work.
                _pooledConsumerContext.poolReturn(false);
            }
        }
    }

    void setSynchronousInvoke(boolean synchronousInvoke) {
        _synchronousInvoke = synchronousInvoke;
    }

}
