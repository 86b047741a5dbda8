package com.webmethods.jms.impl;

import javax.jms.JMSException;

import com.pcbsys.nirvana.nJMS.BytesMessageImpl;

/**
 * Stand-in for the JMS provider's bytes message: the realm's bytes message (see BytesMessageImpl) with the
 * provider's own acknowledge and message id hint.
 */
public class WmBytesMessageImpl extends BytesMessageImpl implements WmMessageImpl {

    private static final long serialVersionUID = 1L;

    public void explicitAcknowledge() throws JMSException {
        acknowledgeThis();
    }

    public void setJMSMessageIDHint(String id) {
        messageIdHint = id;
    }
}
