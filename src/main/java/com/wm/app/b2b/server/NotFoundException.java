/*
 * An access failure for something that cannot be found, carrying either a fixed default message or
 * a bundle key, with optional substitution values.
 */
package com.wm.app.b2b.server;

public class NotFoundException extends AccessException {

    private static final long serialVersionUID = 1L;

    public NotFoundException() {
        super("Not Found");
    }

    // I18N related
    public NotFoundException(Class bundleClass, String bundleKey, String sourceId) {
        super(bundleClass, bundleKey, sourceId);
    }
    public NotFoundException(Class bundleClass, String bundleKey, String sourceId, Object[] subs) {
        super(bundleClass, bundleKey, sourceId, subs);
    }
}
