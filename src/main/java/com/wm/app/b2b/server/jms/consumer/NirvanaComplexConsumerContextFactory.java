package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.ResourceUnavailableException;

import javax.jms.MessageConsumer;
import javax.jms.Session;

/**
 * Builds the consumer context of one of the connections of a Universal Messaging trigger. Each
 * connection gets its own session, named after the trigger, the connection ID and the connection
 * index; durable subscribers keep the trigger's name, so the connections share the subscription.
 */
public class NirvanaComplexConsumerContextFactory extends ComplexConsumerContextFactory {

    private final int _index;

    /**
     * The index tells apart the connections of the same trigger and connection ID.
     */
    public NirvanaComplexConsumerContextFactory(ConnectionAlias connectionAlias, JMSTrigger trigger,
                                                String triggerConnectionID, int index) {
        super(connectionAlias, trigger, triggerConnectionID);
        _index = index;
    }

    public int getIndex() {
        return _index;
    }

    @Override
    public ConsumerContext createConsumerContext() throws JMSSubsystemException, ResourceUnavailableException {
        // The session name is the trigger name, the connection ID and the index, for example
        // trigger "T", ID "c1" and index 2 give "Tc1_2", so each connection of the trigger gets
        // its own session name.
        String asset = _trigger.getName() + _triggerConnectionID + "_" + _index;
        Session session;
        // A transacted alias gets a transacted session, and the trigger's acknowledge mode is then
        // not used.
        if (_connectionAlias.isTransacted()) {
            session = _connectionAlias.createTransactedSession(asset);
        } else {
            session = _connectionAlias.createSession(asset, _trigger.getAcknowledgeMode());
        }
        MessageConsumer[] messageConsumer = createMessageConsumerList(session);
        return new ConsumerContext(session, messageConsumer);
    }
}
