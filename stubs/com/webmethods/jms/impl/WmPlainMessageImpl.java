package com.webmethods.jms.impl;

import javax.jms.JMSException;

import com.pcbsys.nirvana.nJMS.MessageImpl;

/**
 * Stand-in for the JMS provider's plain message: the realm's plain message (see MessageImpl) with the
 * provider's own acknowledge and message id hint.
 */
public class WmPlainMessageImpl extends MessageImpl implements WmMessageImpl {

    private static final long serialVersionUID = 1L;

    public void explicitAcknowledge() throws JMSException {
        acknowledgeThis();
    }

    public void setJMSMessageIDHint(String id) {
        messageIdHint = id;
    }
}
