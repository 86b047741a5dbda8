/*
 * Narrows which JMS send failures count as transient, using the exception's provider error code.
 */
package com.wm.app.b2b.server.jms;

import javax.jms.JMSException;

public class WmErrorResolver extends DefaultErrorResolver {

    private static final String PUBLISH_PAUSE_ERROR_CODE = "4048";

    @Override
    public boolean isTransientSendOnly(JMSException jmse) {
        // A null exception, a null code or any other code is not transient.
        if (jmse != null) {
            if (PUBLISH_PAUSE_ERROR_CODE.equals(jmse.getErrorCode())) {
                return true;
            }
        }
        return false;
    }
}
