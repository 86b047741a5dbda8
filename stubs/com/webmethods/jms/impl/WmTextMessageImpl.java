package com.webmethods.jms.impl;

import javax.jms.JMSException;

import com.pcbsys.nirvana.nJMS.TextMessageImpl;

/**
 * Stand-in for the JMS provider's text message: the realm's text message (see TextMessageImpl) with the
 * provider's own acknowledge and message id hint.
 */
public class WmTextMessageImpl extends TextMessageImpl implements WmMessageImpl {

    private static final long serialVersionUID = 1L;

    public void explicitAcknowledge() throws JMSException {
        acknowledgeThis();
    }

    public void setJMSMessageIDHint(String id) {
        messageIdHint = id;
    }
}
