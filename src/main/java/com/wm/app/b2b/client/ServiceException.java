package com.wm.app.b2b.client;

/**
 * A client-side failure: a remote service or the client's own machinery (connection,
 * guaranteed-delivery job manager) could not do what was asked.
 */
public class ServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServiceException(String msg) {
        super(msg);
    }

    public ServiceException(Throwable t) {
        // The cause's message becomes this exception's message, so callers see the wrapped
        // failure's text. A null cause gives a null message.
        super(t == null ? null : t.getMessage(), t);
    }
}
