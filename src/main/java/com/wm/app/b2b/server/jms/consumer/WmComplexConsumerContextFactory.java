/*
 * Builds a consumer context for a trigger by opening a new session on the alias, named from the
 * trigger name followed by the connection ID. It then pairs that session with the consumers made
 * by the inherited list helper.
 */
package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.ResourceUnavailableException;

import javax.jms.MessageConsumer;
import javax.jms.Session;

public class WmComplexConsumerContextFactory extends WmConsumerContextFactory {
    /** 
     * Appended to the trigger name when creating the session for this trigger's consumer context.
     */
    private String _triggerConnectionID;

    public WmComplexConsumerContextFactory(ConnectionAlias connectionAlias, JMSTrigger trigger, String triggerConnectionID) {
        super(connectionAlias, trigger);
        _triggerConnectionID = triggerConnectionID;
    }

    public ConsumerContext createConsumerContext() throws JMSSubsystemException, ResourceUnavailableException {
        Session session;
        // Transacted aliases get a transacted session. Otherwise the session uses the trigger's
        // acknowledge mode, and in both cases the same concatenated name is used.
        if (_connectionAlias.isTransacted()) {
            session = _connectionAlias.createTransactedSession(_trigger.getName() + _triggerConnectionID);
        } else {
            session = _connectionAlias.createSession(_trigger.getName() + _triggerConnectionID, _trigger.getAcknowledgeMode());
        }

        MessageConsumer[] messageConsumer = createMessageConsumerList(session);
        return new ConsumerContext(session, messageConsumer);
    }
}
