package com.webmethods.jms.admin;

import javax.jms.JMSException;

/**
 * Stand-in for the JMS provider's admin exception; the linked exception tells the cause, e.g. an
 * InvalidDestinationException for a destination that does not exist.
 */
public class WmJMSAdminException extends JMSException {

    private static final long serialVersionUID = 1L;

    public WmJMSAdminException(String msg, Exception linked) {
        super(msg);
        setLinkedException(linked);
    }
}
