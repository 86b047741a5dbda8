/*
 * Coder error in the messaging subsystem; each constructor delegates to
 * MessagingSubsystemException, so string arguments are MessagingBundle keys.
 */
package com.wm.app.b2b.server.dispatcher.exceptions;

/**
 * Exception thrown when there is an error in a message coder
 */
public class MessagingCoderException
    extends MessagingSubsystemException {
    private static final long serialVersionUID = 1L;

    public MessagingCoderException() {
    }


    public MessagingCoderException(Throwable t) {
        super(t);
    }

    /**
     * The argument is a MessagingBundle key, not literal message text, because the superclass
     * passes it on as the bundle key.
     */
    public MessagingCoderException(String bundleKey) {
        super(bundleKey);
    }

    public MessagingCoderException(String bundleKey, String substitution) {
        super(bundleKey, substitution);
    }

    public MessagingCoderException(String bundleKey, Object[] substitutions) {
        super(bundleKey, substitutions);
    }


}
