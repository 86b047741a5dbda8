package com.webmethods.jms.impl;

import javax.jms.JMSException;

import com.pcbsys.nirvana.nJMS.StreamMessageImpl;

/**
 * Stand-in for the JMS provider's stream message: the realm's stream message (see StreamMessageImpl) with the
 * provider's own acknowledge and message id hint.
 */
public class WmStreamMessageImpl extends StreamMessageImpl implements WmMessageImpl {

    private static final long serialVersionUID = 1L;

    public void explicitAcknowledge() throws JMSException {
        acknowledgeThis();
    }

    public void setJMSMessageIDHint(String id) {
        messageIdHint = id;
    }
}
