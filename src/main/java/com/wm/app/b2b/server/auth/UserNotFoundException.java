package com.wm.app.b2b.server.auth;

import com.wm.app.b2b.server.AccessException;

/**
*
* Thrown when a user cannot be found.
*/
public class UserNotFoundException extends AccessException {
    /**
     * Creates an <code>UserNotFoundException</code> with a reference to the class bundle,
     * the message key and the source identifier.
     * @param bundleClass
     *      the bundle class
     * @param bundleKey
     *      the message key in the bundle
     * @param sourceId
     *      the source identifier
     */
    public UserNotFoundException (Class bundleClass, String bundleKey, String sourceId) {
        // The message is resolved from the bundle class using bundleKey.
        super(bundleClass, bundleKey, sourceId);
    }
}
