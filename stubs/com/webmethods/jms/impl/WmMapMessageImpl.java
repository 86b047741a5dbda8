package com.webmethods.jms.impl;

import javax.jms.JMSException;

import com.pcbsys.nirvana.nJMS.MapMessageImpl;

/**
 * Stand-in for the JMS provider's map message: the realm's map message (see MapMessageImpl) with the
 * provider's own acknowledge and message id hint.
 */
public class WmMapMessageImpl extends MapMessageImpl implements WmMessageImpl {

    private static final long serialVersionUID = 1L;

    public void explicitAcknowledge() throws JMSException {
        acknowledgeThis();
    }

    public void setJMSMessageIDHint(String id) {
        messageIdHint = id;
    }
}
