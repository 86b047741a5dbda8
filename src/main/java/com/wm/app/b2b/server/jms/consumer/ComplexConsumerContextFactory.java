/*
 * Builds the session and message consumers a JMS trigger needs for one consumer. Each session is
 * named from the trigger name followed by the connection ID passed in. The connection alias
 * decides whether that session is transacted. The finished session and its consumers are packed
 * into a ConsumerContext.
 */
package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.ResourceUnavailableException;

import javax.jms.MessageConsumer;
import javax.jms.Session;

public class ComplexConsumerContextFactory extends ConsumerContextFactory {
    /**
     * The triggerConnectionID is appended to the trigger name
     * to identify the session created for the trigger.
     */
    protected String _triggerConnectionID;

    public ComplexConsumerContextFactory(ConnectionAlias connectionAlias, JMSTrigger trigger, String triggerConnectionID) {
        super(connectionAlias, trigger);
        _triggerConnectionID = triggerConnectionID;
    }

    @Override
    public ConsumerContext createConsumerContext() throws JMSSubsystemException, ResourceUnavailableException {
        // create session
        Session session;
        // A transacted session takes no acknowledge mode. Only the non-transacted branch passes
        // the trigger's acknowledge mode.
        if (_connectionAlias.isTransacted()) {
            session = _connectionAlias.createTransactedSession(_trigger.getName() + _triggerConnectionID);
        } else {
            session = _connectionAlias.createSession(_trigger.getName() + _triggerConnectionID, _trigger.getAcknowledgeMode());
        }

        // The consumers are created on the same session, so they share its transaction or
        // acknowledgement behaviour.
        MessageConsumer[] messageConsumer = createMessageConsumerList(session);
        return new ConsumerContext(session, messageConsumer);
    }
}
