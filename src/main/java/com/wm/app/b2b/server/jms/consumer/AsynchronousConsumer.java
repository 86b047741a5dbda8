package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.ServerThread;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.ResourceUnavailableException;
import com.wm.util.lifecycle.LifecycleManager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;

/**
 * Consumer driven by a JMS message listener; messages pass to the polling thread one at a time
 * through a synchronous handoff.
 */
class AsynchronousConsumer extends Consumer {

    private ConsumerContext _consumerContext;
    private MessageConsumer[] _messageConsumers;

    private boolean _isProcessing = false;
    /**
     * A SynchronousQueue holds no messages, so the listener blocks until the polling thread takes
     * each one.
     */
    private BlockingQueue<Message> _queue = new SynchronousQueue<Message>();

    /**
     * Constructor for AsynchronousConsumer
     *
     * @param alias              Connection alias that holds resources the consumer will access.
     * @param trigger            JMS trigger associated with the consumer.
     * @param threadPool         Thread pool used to execute the consumer.
     * @param contextFactory     ConsumerContextFactory that returns the objects necessary to process messages
     *
     * @throws JMSSubsystemException       Unable to instantiate a session or message consumer.
     * @throws ResourceUnavailableException The connection alias that the consumer provided is currently in a failed, locked, or broken state.
     */
    protected AsynchronousConsumer(ConnectionAlias alias, JMSTrigger trigger, ControlledConsumerThreadPool threadPool, ConsumerContextFactory contextFactory)
            throws JMSSubsystemException, ResourceUnavailableException {
        super(alias, trigger, threadPool, contextFactory);

        // obtain consumer context and set listener
        _consumerContext = _contextFactory.createConsumerContext();
        _messageConsumers = _consumerContext.getMessageConsumers();
        // Only one message consumer is supported, because a single listener is attached to the
        // first one only.
        if (_messageConsumers.length > 1) {
            throw new JMSSubsystemException("IS-JMS AsynchronousConsumer does not support joins");
        }
        try {
            _messageConsumers[0].setMessageListener(new Listener());
        } catch (JMSException e) {
            throw new JMSSubsystemException(e);
        }
    }

    @Override
    protected void receiveMessages() throws Exception {
        // The short timeout lets the receive loop return regularly even when no message arrives.
        Message msg = _queue.poll(100L, TimeUnit.MILLISECONDS);
        if (msg != null) {
            try {
                // only a single message is processed at a time; the thread pool
                // is not used, so no maximum thread count is enforced
                _isProcessing = true;

                Message[] messages = {msg};
                // create and execute task
                ExecutionTask task = new ExecutionTask(_alias, messages, _trigger, 0, _consumerContext.getSession());
                task.processMessages();

            } catch (Throwable t) {
                // Failures are rethrown only while the state is 0; in any other state they are
                // dropped quietly.
                if (_state == 0) {
                    throw new Exception(t);
                }

            } finally {
                // mark task as not processing and perform cleanup, if necessary
                if (_isProcessing) {
                    _isProcessing = false;
                    if (!LifecycleManager.getLifecycleHandler().isKilled() && Thread.currentThread() instanceof ServerThread) {
                        ServerThread t = (ServerThread) Thread.currentThread();
                        t.cleanup();
                    }
                }
            }
        }
    }

    @Override
    protected int getCurrentThreadCount() {
        // Reports at most one thread, because messages are processed on the calling thread one at
        // a time.
        return _isProcessing ? 1 : 0;
    }

    @Override
    protected void notifyThrottleChange() {
        // noop. asynchronous receivers do not honor the max thread count.
    }

    @Override
    protected void destroy() {
        // destroying the consumer context closes the session and with it
        // the message consumer and its listener
        _consumerContext.destroy();
        // Clearing the handoff queue discards any message not yet taken.
        _queue.clear();
    }

    @Override
    protected void destroyIfInactive() {
        // noop
    }

    @Override
    protected boolean hasOutstandingTransactions() {
        return false;
    }

    class Listener implements MessageListener {
        public void onMessage(Message msg) {
            boolean isQueued = false;
            // hand the message over while the consumer is running
            while (!isQueued && _state == 0) {
                try {
                    isQueued = _queue.offer(msg, 100L, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    // error state not currently considered
                }
            }
        }
    }

}
