/*
 * Wraps one JMS MessageConsumer, created on a session supplied by the caller, so that messages can
 * be pulled on demand and returned as IData. The factory method picks the class from the session
 * type. The constructor rejects XA multisend aliases and then chooses between a durable subscriber
 * and an ordinary consumer. receive polls and decodes a single message, and close releases the
 * consumer and then the session, so an instance takes ownership of the session it was given.
 */
package com.wm.app.b2b.server.jms.consumer;

import com.webmethods.jms.WmSession;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.ResourceUnavailableException;
import com.wm.app.b2b.server.jms.message.DefaultMessageCoder;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.data.IData;

import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.Topic;

public class OnDemandConsumer {

    protected ConnectionAlias _alias;
    protected MessageConsumer _consumer;
    protected Session _session;

    private static DefaultMessageCoder _decoder = new DefaultMessageCoder();

    /**
     * Sessions that are a WmSession get the WmOnDemandConsumer subclass, and any other session
     * gets this base class, with the same arguments in both cases.
     */
    public static OnDemandConsumer createInstance(ConnectionAlias alias,
                                                  Session session,
                                                  Destination dest,
                                                  String msgSelector,
                                                  String durSubName,
                                                  boolean noLocal) throws JMSSubsystemException,
                                                                          ResourceUnavailableException {
        if (session instanceof WmSession)
            return new WmOnDemandConsumer(alias, session, dest, msgSelector, durSubName, noLocal);
        else
            return new OnDemandConsumer(alias, session, dest, msgSelector, durSubName, noLocal);
    }

    protected OnDemandConsumer(ConnectionAlias alias,
                               Session session,
                               Destination dest,
                               String msgSelector,
                               String durSubName,
                               boolean noLocal) throws JMSSubsystemException, ResourceUnavailableException {
        _alias = alias;
        _session = session;

        // This check runs before any consumer is created, so an XA multisend alias fails without
        // opening anything on the session.
        if (_alias.isXAMultisend())
            throw new JMSSubsystemException(JMSBundle.GUARANTEED_MULTISEND_UNSUPPORTED_WITH_ODC);

        // A durable subscriber needs both a Topic and a non-empty subscription name, and an empty
        // name is treated the same as null. Queues and unnamed topics fall through to an ordinary
        // consumer.
        if ((dest instanceof Topic) &&
            (durSubName != null) && (durSubName.length() > 0))
            _consumer = createDurableSubscriber(session, (Topic)dest, msgSelector,
                                                durSubName, noLocal);
        else
            _consumer = createMessageConsumer(session, dest, msgSelector, noLocal);
    }

    private MessageConsumer createMessageConsumer(Session session,
                                                          Destination dest,
                                                          String msgSelector,
                                                          boolean noLocal) throws JMSSubsystemException {
        try {
            // noLocal applies only to topics, so queues use the two-argument form, which has no
            // such flag.
            return ((dest instanceof Topic)
                    ? session.createConsumer(dest, msgSelector, noLocal)
                    : session.createConsumer(dest, msgSelector));
        } catch (InvalidDestinationException ide) {
            // An invalid destination is rethrown as JMSSubsystemException, while any other
            // JMSException is reported as ResourceUnavailableException.
            throw new JMSSubsystemException(ide);
        } catch (JMSException jmse) {
            throw new ResourceUnavailableException(jmse);
        }
    }

    private MessageConsumer createDurableSubscriber(Session session,
                                                    Topic topic,
                                                    String msgSelector,
                                                    String durSubName,
                                                    boolean noLocal) throws JMSSubsystemException {
        try {
            return session.createDurableSubscriber(topic, durSubName, msgSelector,
                                                           noLocal);
        } catch (InvalidDestinationException ide) {
            throw new JMSSubsystemException(ide);
        } catch (JMSException jmse) {
            throw new ResourceUnavailableException(jmse);
        }
    }

    public IData receive(long timeout) throws JMSSubsystemException, JMSException {
        Message msg;

        // A timeout of zero or less becomes 1 ms, because JMS receive(0) would block until a
        // message arrives. For example, receive(0) or receive(-5) waits about 1 ms and may return
        // null.
        if (timeout < 1)
            msg = _consumer.receive(1);
        else
            msg = _consumer.receive(timeout);

        // A null here means no message arrived within the wait, and it is passed straight back to
        // the caller.
        if (msg == null)
            return null;

        // One static decoder is shared by every instance to turn the JMS message into IData.
        return _decoder.fromMessage(msg, true).getIData();
    }

    public Session getSession() {
        return _session;
    }

    public ConnectionAlias getConnectionAlias() {
        return _alias;
    }

    /**
     * Each close swallows its own JMSException, so a failure while closing the consumer still lets
     * the session be closed.
     */
    public void close() {
        if (_consumer != null) {
            try {
                _consumer.close();
            } catch (JMSException ex) {}
        }

        if (_session != null) {
            try {
                _session.close();
            } catch (JMSException ex) {}
        }
    }
}
