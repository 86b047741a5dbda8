package com.wm.control;

import com.wm.util.LocalizedException;

/**
 * Thrown when a control object, strategy or controller cannot carry out a request. The message
 * is either given as text, taken from a cause, or looked up by key in a resource bundle and
 * filled in with the arguments.
 */
public class ControlException extends LocalizedException {

    private static final long serialVersionUID = 1L;

    public ControlException() {
        super();
    }

    public ControlException(String message) {
        super(message);
    }

    public ControlException(Throwable cause) {
        super(cause);
    }

    /**
     * @param key the message key in the bundle
     * @param bundle the class name of the resource bundle holding the key
     * @param args the values put into the message's {0}, {1}, ... places
     */
    public ControlException(String key, String bundle, Object... args) {
        // The superclass takes the bundle before the key, the reverse of this constructor's order;
        // this class's loader is passed along with them.
        super(bundle, key, args, ControlException.class.getClassLoader());
    }
}
