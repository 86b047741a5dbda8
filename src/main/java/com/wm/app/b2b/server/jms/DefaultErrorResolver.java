package com.wm.app.b2b.server.jms;

import javax.jms.JMSException;

/**
 * ErrorResolver that treats no JMS exception as fatal or transient.
 */
public class DefaultErrorResolver implements ErrorResolver {
    /**
     * No error counts as fatal, so callers treat every JMS failure as a resource outage that can
     * be retried.
     */
    @Override
    public boolean isFatal(JMSException jmse) {
        return false;
    }
    /**
     * Is this a transient exception that affects connection?
     * @param jmse The JMS Exception we are checking
     * @return boolean True if this is a transient connection error, false if not.
     */
    @Override
    public boolean isTransient(JMSException jmse) {
        return false;
    }
    /**
     * Always false, so no error is treated as affecting only sending or only receiving.
     */
    @Override
    public boolean isTransientSendOnly(JMSException jmse) {
        return false;
    }
    @Override
    public boolean isTransientReceiveOnly(JMSException jmse) {
        return false;
    }

}
