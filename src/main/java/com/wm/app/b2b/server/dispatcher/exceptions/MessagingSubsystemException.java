/*
 * Messaging-subsystem failure whose String constructors look messages up in MessagingBundle with a
 * null registry key. It adds no state, so severity comes from CommException.
 */
package com.wm.app.b2b.server.dispatcher.exceptions;

import com.wm.app.b2b.server.resources.MessagingBundle;

public class MessagingSubsystemException extends CommException {
    private static final long serialVersionUID = 1L;

    public MessagingSubsystemException() {
    }

    /**
     * Unlike CommException(String), this treats the string as a bundle key; a literal sentence
     * passed here becomes the lookup key.
     */
    public MessagingSubsystemException(String bundleKey) {
        super(MessagingBundle.class, bundleKey, null);
    }

    public MessagingSubsystemException(String bundleKey, String substitution) {
        super(MessagingBundle.class, bundleKey, null, substitution);
    }

    public MessagingSubsystemException(String bundleKey, Object[] substitutions) {
        super(MessagingBundle.class, bundleKey, null, substitutions);
    }


    public MessagingSubsystemException(Throwable t) {
        super(t);
    }

    public MessagingSubsystemException(Class bundleClass, String bundleKey,
                                       String registryKey, String objName) {
        super(bundleClass, bundleKey, registryKey, objName);
    }


    /**
     * Overrides only to delegate; the text is whatever LocalizedException produces.
     */
    public String getLocalizedMessage() {
        return super.getLocalizedMessage();
    }
}
