package com.webmethods.jms.impl;

import javax.jms.JMSException;

import com.pcbsys.nirvana.nJMS.ObjectMessageImpl;

/**
 * Stand-in for the JMS provider's object message: the realm's object message (see ObjectMessageImpl) with the
 * provider's own acknowledge and message id hint.
 */
public class WmObjectMessageImpl extends ObjectMessageImpl implements WmMessageImpl {

    private static final long serialVersionUID = 1L;

    public void explicitAcknowledge() throws JMSException {
        acknowledgeThis();
    }

    public void setJMSMessageIDHint(String id) {
        messageIdHint = id;
    }
}
