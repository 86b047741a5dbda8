package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.control.BrokerSensor;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.store.IMessageStore;
import com.wm.app.store.ISimpleQueue;
import com.wm.app.store.ISimpleQueueConsumer;
import com.wm.app.store.ISimpleQueueProducer;
import com.wm.app.store.TSException;
import com.wm.control.ControlException;
import com.wm.control.IControl;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

/**
 * Publishes the documents that wait in an outbound client side queue (a simple queue) to the
 * Broker: a reader thread takes batches from the queue and hands them to the Broker transports;
 * a batch that cannot be published goes back to the queue, or to the retry queue when one is
 * given. Documents left in a store of an earlier format are moved into the queue at start.
 */
public class OutboundSimpleQueueDocReader extends OutboundBrokerDocHandler implements IControl, Runnable {

    /**
     * Defaults to 25 documents per batch.
     */
    private static final int BATCH_SIZE = Config.getPositiveIntProperty(25, "watt.server.publish.csq.batchSize");
    private static final int WAIT_MS = 1000;

    private final ISimpleQueue _queue;
    private final ISimpleQueue _retryQueue;
    private final IMessageStore _migrateStore;
    private final boolean _useRetryQueue;
    private final String _name;
    private final ISimpleQueueProducer _producer;
    private final ISimpleQueueConsumer _consumer;
    private final ISimpleQueueProducer _retryProducer;
    private final ISimpleQueueConsumer _retryConsumer;

    private volatile boolean _running = false;
    private volatile boolean _suspended = false;
    private Thread _thread;
    private Object[] _current;

    public OutboundSimpleQueueDocReader(BrokerSensor brokerSensor, ISimpleQueue queue, ISimpleQueue retryQueue,
                                        IMessageStore migrateStore, boolean useRetryQueue, String name) throws TSException {
        super(brokerSensor, queue);
        _queue = queue;
        _retryQueue = retryQueue;
        _migrateStore = migrateStore;
        // The retry queue is used only when it is both requested and given, so the later code
        // needs no null check on it.
        _useRetryQueue = useRetryQueue && retryQueue != null;
        _name = name;
        _producer = queue.createSimpleQueueProducer();
        _consumer = queue.createSimpleQueueConsumer();
        _retryProducer = _useRetryQueue ? retryQueue.createSimpleQueueProducer() : null;
        _retryConsumer = _useRetryQueue ? retryQueue.createSimpleQueueConsumer() : null;
    }

    // ------------------------------------------------------------------ store access

    protected void persist(String msgid, long seqid, Object msg) throws TSException {
        _producer.put(msg);
    }

    public boolean storeIsEmpty() throws TSException {
        return _queue.isEmpty() && (!_useRetryQueue || _retryQueue.isEmpty());
    }

    public int getMessageCount() {
        try {
            return _queue.size() + (_useRetryQueue ? _retryQueue.size() : 0);
        } catch (TSException e) {
            // A store error is reported as a count of 0.
            return 0;
        }
    }

    protected Object[] getMessages(int num) throws TSException {
        // Waits at most WAIT_MS, so the reader rechecks _running and _suspended at least once a
        // second.
        return _consumer.getWait(num, WAIT_MS);
    }

    protected void ackMessage(String[] msgIds) throws TSException {
        _consumer.ack();
        // Wakes waiters on the empty latch once both queues have been drained.
        if (storeIsEmpty()) {
            _tsEmptyLatch.semPost();
        }
    }

    /** A failed batch is put on the retry queue when there is one, otherwise back on the queue. */
    protected void nackMessage(String[] msgIds) throws TSException {
        // _current is set only while run is inside handleMessages. The batch is acked on the queue
        // after it is put on the retry queue, so it is not delivered from both.
        if (_useRetryQueue && _current != null) {
            _retryProducer.put(_current);
            _consumer.ack();
        } else {
            _consumer.nack();
        }
    }

    // ------------------------------------------------------------------ life cycle

    public void init() throws CommException {
        super.init();
        migrate();
    }

    /** Moves the documents of a store of the earlier format into the queue. */
    private void migrate() {
        if (_migrateStore == null) {
            return;
        }
        try {
            Object[] msgs;
            // Stops at a null or empty batch. A TSException ends the move and leaves the rest in
            // the earlier store.
            while ((msgs = _migrateStore.getMessages(BATCH_SIZE)) != null && msgs.length > 0) {
                _producer.put(msgs);
                String[] ids = new String[msgs.length];
                for (int i = 0; i < msgs.length; i++) {
                    ids[i] = ((DispatcherMessage) msgs[i]).getMsgID();
                }
                // Acked only after the put, so a failure in between keeps the documents in the
                // earlier store instead of losing them.
                _migrateStore.ackMessage(ids);
            }
        } catch (TSException e) {
            JournalLogger.logError(998, 98, _name + ": unable to move stored documents: " + e);
        }
    }

    public synchronized void start() throws CommException {
        if (_running) {
            return;
        }
        // A second start while running does nothing.
        if (_btf == null) {
            // the transports of its dispatcher manager, which publish and handleMessages need
            init();
        }
        _running = true;
        _thread = new Thread(this, _name);
        _thread.setDaemon(true);
        _thread.start();
    }

    public synchronized void stop() throws CommException {
        _running = false;
        if (_thread != null) {
            Thread old = _thread;
            _thread.interrupt();
            _thread = null;
            // Joining its own thread from the reader would just wait out the timeout.
            if (old != Thread.currentThread()) {
                try {
                    // bounded: a reader held in waitIfNotConnected must not hang the stop
                    old.join(WAIT_MS * 5);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag for the caller.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    public void shutdown() throws CommException {
        stop();
    }

    public void run() {
        // a reader that stop has let go of ends here, even if start runs again
        while (_running && _thread == Thread.currentThread()) {
            try {
                if (_suspended) {
                    // While suspended, nothing is read and the documents stay queued.
                    Thread.sleep(WAIT_MS);
                    continue;
                }
                if (_useRetryQueue && !_retryQueue.isEmpty()) {
                    // Retried documents go back onto the main queue before the next read. The ack
                    // follows the put, so a failed put leaves them unacked.
                    Object[] retry = _retryConsumer.get(BATCH_SIZE);
                    if (retry != null && retry.length > 0) {
                        _producer.put(retry);
                    }
                    _retryConsumer.ack();
                }
                Object[] msgs = getMessages(BATCH_SIZE);
                if (msgs == null || msgs.length == 0) {
                    if (storeIsEmpty()) {
                        _tsEmptyLatch.semPost();
                    }
                    continue;
                }
                // Clearing _current in finally makes a later nack outside handling return the
                // batch to the main queue.
                _current = msgs;
                try {
                    handleMessages(msgs);
                } finally {
                    _current = null;
                }
            } catch (InterruptedException e) {
                // The interrupt from stop ends the reader.
                return;
            } catch (Throwable t) {
                JournalLogger.logError(36, 98, _name, t);
                try {
                    // Pauses after an error so a failing store or transport does not spin the
                    // loop.
                    Thread.sleep(WAIT_MS);
                } catch (InterruptedException ie) {
                    return;
                }
            }
        }
    }

    // ------------------------------------------------------------------ IControl

    public String getIdentity() throws ControlException {
        return _name;
    }

    public void suspend() throws ControlException {
        _suspended = true;
    }

    public void resume() throws ControlException {
        _suspended = false;
    }

    public boolean isSuspended() throws ControlException {
        return _suspended;
    }

    public int getPriority() throws ControlException {
        return 0;
    }

    public void reset() throws ControlException {
        // Only clears the suspension; the queues are left as they are.
        _suspended = false;
    }
}
