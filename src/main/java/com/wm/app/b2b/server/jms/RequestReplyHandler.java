package com.wm.app.b2b.server.jms;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.util.JournalLogger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;

/**
 * Class to handle Request-Reply over a temporary reply queue of a connection alias.
 *
 */

public class RequestReplyHandler {

    /**
     * Each handler owns one map of pending exchanges keyed by correlation ID and one shared
     * listener.
     */
    public RequestReplyHandler(ConnectionAlias alias)
            throws JMSSubsystemException {
        if (alias == null)
            throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "RequestReplyHandler: alias");

        _alias = alias;
        _map = new ConcurrentHashMap<String, BlockingQueue<Message>>();
        _listener = new RequestReplyListener(_alias);
    }

    /**
     * Start a listener for the reply queue of this alias.
     */
    public void startListener() throws JMSSubsystemException {
        JournalLogger.log(998, 134,
                "[REQ_REPLY] Starting Listener for alias: " + _alias.getName());
        // Start and stop share a lock so clearing the map cannot interleave with consumer setup.
        synchronized (_messageListenerStartStopLock) {
            Destination dest = _alias.getTemporaryQueue();
            Session session = _alias.createSession(null, Session.AUTO_ACKNOWLEDGE);
            // A consumer failure is only logged; callers will then simply time out waiting for
            // replies.
            try {
                _consumer = session.createConsumer(dest);
                _consumer.setMessageListener(_listener);
            } catch (JMSException e) {
                Server.logError(e);
            }
        }
    }

    /**
     * Stop the listener by clearing all pending request-reply exchanges.
     */
    public void stopListener() {
        JournalLogger.log(998, 134,
                "[REQ_REPLY] Stopping Listener for alias: " + _alias.getName());
        // The consumer is not closed here; only pending exchanges are dropped, so their waiters
        // time out.
        synchronized (_messageListenerStartStopLock) {
            // Clearing the map to avoid memory leaks.
            _map.clear();
        }
    }

    /**
     * Create an instance of RequestReplyExchange.
     * @param tag - the correlation ID that identifies the reply.
     * @param wait - the amount of time to wait for a reply before
     *         timing out.
     * @return - an instance of RequestReplyExchange.
     */
    public RequestReplyExchange createRequestReplyExchange(String tag, long wait) throws JMSSubsystemException {
        return new RequestReplyExchange(tag, wait);
    }

    private ConnectionAlias _alias = null;

    private ConcurrentHashMap<String, BlockingQueue<Message>> _map;

    private RequestReplyListener _listener;

    private Object _messageListenerStartStopLock = new Object();

    private MessageConsumer _consumer;

    public class RequestReplyExchange {

        BlockingQueue<Message> _replyQueue;
        String _tag;
        long _startTime = 0;
        long _wait;

        RequestReplyExchange(String tag, long wait) throws JMSSubsystemException {
            if (tag == null)
                throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "RequestReplyExchange: tag");

            _tag = tag;
            // A wait of 0 means wait forever and a negative wait becomes 1 ms.
            if (wait < 0)
                _wait = 1;  // negative wait means minimal timeout
            else if (wait == 0)
                _wait = Long.MAX_VALUE;
            else
                _wait = wait;
            // The queue buffers a reply that arrives before the waiter begins polling.
            _replyQueue = new LinkedBlockingQueue<Message>();
            // A duplicate tag replaces the earlier exchange's queue, and that exchange can then no
            // longer receive.
            _map.put(tag,_replyQueue);
        }

        /**
         * Start a timer for the request-reply wait period.  Strictly
         * speaking this is not necessary, but to accurately measure
         * the timeout period it should be called just before
         * sending request message.
         */
        public void startTimer() {
            _startTime = System.currentTimeMillis();
        }

        /**
         * Wait for the reply message.  If the timer has not been
         * started then the full wait period is used.
         * @return reply Message or null if aborted or timed out 
         */
        public Message waitForReply() {
            long timeout;
            if (_startTime == 0) {
                timeout = _wait;
            } else {
                long now = System.currentTimeMillis();
                // Time already used is subtracted; for example, a 5000 ms wait started 1200 ms ago
                // leaves 3800 ms.
                timeout = _wait - (now - _startTime);
            }
            // An overdue wait still polls for 1 ms instead of being rejected.
            if (timeout < 0)
                timeout = 1;
            Message message = null;
            try {
                message = _replyQueue.poll(timeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // On interrupt, null is returned and the interrupt flag stays cleared.
                return message;
            } finally {
                // Avoiding memory leaks.
                _map.remove(_tag);
                // The exchange is single-use; calling this method a second time fails with a
                // NullPointerException.
                _replyQueue = null;
            }
            return message;
        }

        /**
         * Remove this instance from the registry.
         */
        public void close() {
            _map.remove(_tag);
        }
    }

    public class RequestReplyListener implements MessageListener {

        ConnectionAlias _alias = null;

        public RequestReplyListener(ConnectionAlias alias) {
            _alias = alias;
        }

        /**
         * Called by the JMS message delivery mechanism when a
         * message is received.  This implements the MessageListener
         * interface.
         *
         * <p>This method extracts the correlation ID from the
         * message and hands the message to the corresponding
         * RequestReplyExchange, if found.
         */
        public void onMessage(Message message) {

            // Look in HashMap for receiver based on CorrelationID.
            String key = null;
            try {
                key = message.getJMSCorrelationID();
            } catch (JMSException e) {
                Server.logError(e);
            }

            // Messages without a correlation ID, or with no registered waiter, are silently
            // discarded.
            if (key != null) {
                BlockingQueue<Message> messageExchange = _map.get(key);
                if (messageExchange != null) {
                    messageExchange.offer(message);
                }
            }
        }
    }
}
