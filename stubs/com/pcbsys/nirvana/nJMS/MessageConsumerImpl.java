package com.pcbsys.nirvana.nJMS;

import java.util.LinkedList;

import javax.jms.IllegalStateException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

import com.pcbsys.nirvana.client.nBaseClientException;
import com.pcbsys.nirvana.client.nChannel;
import com.pcbsys.nirvana.client.nConsumeEvent;
import com.pcbsys.nirvana.client.nEventListener;
import com.pcbsys.nirvana.client.nNamedObject;

/**
 * Stand-in for the messaging client library's JMS message consumer: a realm subscriber that keeps
 * up to WINDOW received events waiting for receive or hands them to its message listener while
 * the connection is started. Closing it gives the waiting events back to the realm. By default it
 * holds one event waiting, so the next event of a queue goes to a receiver that is free; an event
 * taken by receive leaves the window.
 */
public class MessageConsumerImpl implements QueueReceiver, TopicSubscriber, nEventListener {

    static final int WINDOW = 1;

    private int window = WINDOW;

    protected final SessionImpl session;
    private final DestinationImpl destination;
    private final nChannel channel;
    private final nNamedObject named;
    private final String selector;
    private final LinkedList<nConsumeEvent> waiting = new LinkedList<nConsumeEvent>();
    private volatile MessageListener listener;
    private volatile boolean closed;

    protected MessageConsumerImpl(SessionImpl session, DestinationImpl destination, nChannel channel,
                                  nNamedObject named, String selector) {
        this.session = session;
        this.destination = destination;
        this.channel = channel;
        this.named = named;
        this.selector = selector;
    }

    void subscribe() throws JMSException {
        try {
            channel.addSubscriber(this, named, selector, window);
        } catch (com.pcbsys.nirvana.client.nIllegalArgumentException e) {
            javax.jms.InvalidSelectorException ise = new javax.jms.InvalidSelectorException(e.getMessage());
            ise.setLinkedException(e);
            throw ise;
        } catch (nBaseClientException e) {
            throw ConnectionImpl.jms("Cannot subscribe to " + destination, e);
        }
    }

    /** Changes how many events the consumer may hold unacknowledged, subscribing again. */
    protected void setWindow(int size) throws JMSException {
        check();
        window = Math.max(1, size);
        synchronized (this) {
            waiting.clear();
        }
        try {
            channel.removeSubscriber(this);
        } catch (nBaseClientException e) {
            throw ConnectionImpl.jms("Cannot change the window of " + destination, e);
        }
        subscribe();
    }

    /** Called by the realm on the connection's delivery thread. */
    public void go(nConsumeEvent event) {
        synchronized (this) {
            if (closed) {
                return;
            }
            waiting.add(event);
            notifyAll();
        }
        if (listener != null) {
            dispatch();
        }
    }

    /** Hands waiting events to the listener while the connection is started. */
    private void dispatch() {
        while (true) {
            MessageListener l = listener;
            nConsumeEvent e;
            synchronized (this) {
                if (l == null || closed || !session.connection().isStarted() || waiting.isEmpty()) {
                    return;
                }
                e = waiting.removeFirst();
            }
            try {
                MessageImpl m = Codec.decode(e, destination, session.connection());
                m.received(session, e);
                if (session.autoAcknowledge()) {
                    l.onMessage(m);
                    session.delivered(e);
                } else {
                    session.delivered(e);
                    l.onMessage(m);
                }
            } catch (JMSException | RuntimeException ex) {
                try {
                    e.rollback(true, true);
                } catch (NoSuchMethodException cannotHappen) {
                    return;
                }
            }
        }
    }

    void connectionStarted() {
        synchronized (this) {
            notifyAll();
        }
        dispatch();
    }

    public String getMessageSelector() throws JMSException {
        check();
        return selector;
    }

    public MessageListener getMessageListener() throws JMSException {
        check();
        return listener;
    }

    public void setMessageListener(MessageListener l) throws JMSException {
        check();
        listener = l;
        dispatch();
    }

    private void check() throws JMSException {
        if (closed) {
            throw new IllegalStateException("Consumer is closed");
        }
        session.check();
    }

    /** Waits up to timeout ms (0 = without limit, negative = not at all) for a message. */
    private Message take(long timeout) throws JMSException {
        check();
        if (listener != null) {
            throw new IllegalStateException("Consumer has a message listener");
        }
        long deadline = timeout == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + Math.max(0, timeout);
        nConsumeEvent e;
        synchronized (this) {
            while (true) {
                if (closed) {
                    return null;
                }
                if (!waiting.isEmpty() && session.connection().isStarted()) {
                    e = waiting.removeFirst();
                    break;
                }
                long wait = deadline - System.currentTimeMillis();
                if (wait <= 0) {
                    return null;
                }
                try {
                    wait(Math.min(wait, 1000));
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
        e.taken();
        MessageImpl m = Codec.decode(e, destination, session.connection());
        m.received(session, e);
        session.delivered(e);
        return m;
    }

    public Message receive() throws JMSException {
        return take(0);
    }

    public Message receive(long timeout) throws JMSException {
        return take(timeout <= 0 ? 0 : timeout);
    }

    public Message receiveNoWait() throws JMSException {
        return take(-1);
    }

    public void close() throws JMSException {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            waiting.clear();
            notifyAll();
        }
        try {
            channel.removeSubscriber(this);
        } catch (nBaseClientException e) {
            throw ConnectionImpl.jms("Cannot close consumer", e);
        }
        session.consumerClosed(this);
    }

    public Queue getQueue() throws JMSException {
        check();
        return (Queue) destination;
    }

    public Topic getTopic() throws JMSException {
        check();
        return (Topic) destination;
    }

    public boolean getNoLocal() throws JMSException {
        check();
        // Always false in this stub. Under JMS it reports the noLocal flag the subscriber was
        // created with.
        return false;
    }
}
