package com.wm.app.b2b.server.dispatcher.wmmessaging;

import com.pcbsys.nirvana.client.nChannel;
import com.pcbsys.nirvana.client.nConsumeEvent;
import com.pcbsys.nirvana.client.nEventListener;
import com.pcbsys.nirvana.client.nEventProperties;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.app.b2b.server.resources.MessagingBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.JournalLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Receives the replies to the requests an alias publishes and waits for: it subscribes to the
 * alias's request-reply channel and hands each reply to the exchange whose tag the reply carries.
 */
public class RequestReplyHandler {

    private final UMConnectionAlias _alias;
    private final Map<String, RequestReplyExchange> _exchanges = new ConcurrentHashMap<String, RequestReplyExchange>();
    private final DefaultMessageCoder _coder = new DefaultMessageCoder();
    /**
     * A marker compared by identity. It is a private, fresh instance, so no decoded reply can be
     * the same object.
     */
    private static final IData STOPPED = IDataFactory.create();
    private nChannel _channel;

    private final nEventListener _listener = new nEventListener() {
        public void go(nConsumeEvent event) {
            deliver(event);
        }
    };

    public RequestReplyHandler(UMConnectionAlias alias) {
        _alias = alias;
    }

    /** Subscribes to the alias's request-reply channel, created first when the realm lacks it. */
    public synchronized void startListener() throws MessagingSubsystemException {
        JournalLogger.logDebug(998, 153, "[REQ_REPLY] Starting listener for alias " + _alias.getName());
        try {
            _alias.createChannel(_alias.getRequestReplyChannelName(), 0L);
            _channel = _alias.lookupChannel(_alias.getRequestReplyChannelName());
            _channel.addSubscriber(_listener, null, null, true);
        } catch (MessagingSubsystemException e) {
            throw e;
        } catch (Exception e) {
            throw new MessagingSubsystemException(e);
        }
    }

    /** Stops the subscription and drops the pending exchanges, whose waiters then get no reply. */
    public synchronized void stopListener() {
        JournalLogger.logDebug(998, 153, "[REQ_REPLY] Stopping listener for alias " + _alias.getName());
        if (_channel != null) {
            try {
                _channel.removeSubscriber(_listener);
            } catch (Exception e) {
                JournalLogger.logDebug(998, 153, e.toString());
            }
            _channel = null;
        }
        for (RequestReplyExchange ex : _exchanges.values()) {
            // Wakes each waiter at once instead of leaving it blocked until its wait time runs
            // out.
            ex._replies.offer(STOPPED);
        }
        _exchanges.clear();
    }

    /**
     * Registers an exchange for the given tag; wait is the time in ms to wait for the reply, 0 for
     * ever.
     */
    public RequestReplyExchange createRequestReplyExchange(String tag, long wait) throws MessagingSubsystemException {
        if (tag == null) {
            throw new MessagingSubsystemException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "RequestReplyExchange: tag");
        }
        RequestReplyExchange ex = new RequestReplyExchange(tag, wait);
        // A second exchange with the same tag replaces the first, which then receives no more
        // replies.
        _exchanges.put(tag, ex);
        return ex;
    }

    private void deliver(nConsumeEvent event) {
        try {
            String tag = null;
            nEventProperties props = event.getProperties();
            Object t = props == null ? null : props.get("tag");
            // The body is decoded even when the property already carries the tag, because the
            // decoded document is what gets delivered.
            IData data = _coder.decodeToIData(event);
            if (t == null && data != null) {
                IDataCursor c = data.getCursor();
                IData env = IDataUtil.getIData(c, "_env");
                c.destroy();
                if (env != null) {
                    IDataCursor ec = env.getCursor();
                    Object et = IDataUtil.get(ec, "tag");
                    ec.destroy();
                    t = et;
                }
            }
            // String.valueOf lets an int property 42 match the tag "42".
            tag = t == null ? null : String.valueOf(t);
            RequestReplyExchange ex = tag == null ? null : _exchanges.get(tag);
            // A reply whose tag has no registered exchange is dropped after the log line.
            if (ex != null) {
                ex._replies.offer(data);
            } else {
                JournalLogger.logDebug(998, 153, "[REQ_REPLY] No waiting request for reply tag " + tag);
            }
        } catch (Exception e) {
            // Errors are logged, not thrown, so one bad reply does not escape the listener
            // callback.
            JournalLogger.logError(998, 153, "[REQ_REPLY] Unable to decode reply: " + e);
        }
    }

    /** One request waiting for its replies. */
    public class RequestReplyExchange {

        private final String _tag;
        private final long _wait;
        private final LinkedBlockingQueue<IData> _replies = new LinkedBlockingQueue<IData>();

        RequestReplyExchange(String tag, long wait) {
            _tag = tag;
            // 0 means wait for ever (Long.MAX_VALUE ms); a negative wait becomes 1 ms.
            _wait = wait == 0 ? Long.MAX_VALUE : (wait < 0 ? 1 : wait);
        }

        public String getTag() {
            return _tag;
        }

        /** The next reply, or null when none came within the wait time or the listener stopped. */
        public IData getReply() throws InterruptedException {
            IData reply = _replies.poll(_wait, TimeUnit.MILLISECONDS);
            if (reply == STOPPED) {
                // The marker is put back so every later call also returns null at once.
                _replies.offer(STOPPED);
                return null;
            }
            return reply;
        }

        /** Stops waiting for replies to this request. */
        public void close() {
            _exchanges.remove(_tag);
            // Replies already queued are discarded.
            _replies.clear();
        }
    }
}
