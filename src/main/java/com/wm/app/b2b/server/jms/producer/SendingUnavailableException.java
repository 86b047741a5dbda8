/*
 * Subtype of ResourceUnavailableException that Producer throws when the error resolver judges a
 * failure transient for sending only.
 */
package com.wm.app.b2b.server.jms.producer;

import com.wm.app.b2b.server.jms.ResourceUnavailableException;

public class SendingUnavailableException extends ResourceUnavailableException {

    public SendingUnavailableException() {}
    public SendingUnavailableException(Throwable t) {super(t);}
}
