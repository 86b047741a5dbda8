package com.wm.util.tx;

import com.wm.util.ServerException;

/**
 * Thrown by the guaranteed-delivery transaction manager and its job store.
 */
public class TXJobException extends ServerException {

    private static final long serialVersionUID = 1L;

    /**
     * A message used as given, with no bundle lookup.
     */
    public TXJobException(String msg) {
        super(msg);
    }

    /**
     * The message is looked up under bundleKey in bundleClass. The next two forms add one argument
     * or a cause.
     */
    public TXJobException(Class bundleClass, String bundleKey, String sourceId) {
        super(bundleClass, bundleKey, sourceId);
    }

    public TXJobException(Class bundleClass, String bundleKey, String sourceId, String arg) {
        super(bundleClass, bundleKey, sourceId, arg);
    }

    public TXJobException(Class bundleClass, String bundleKey, String sourceId, Throwable t) {
        super(bundleClass, bundleKey, sourceId, t);
    }
}
