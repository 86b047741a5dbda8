package com.wm.broker.coder;

/**
 * Thrown, unchecked, when event data does not hold a document of the expected kind.
 */
public class BrokerCoderRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public BrokerCoderRuntimeException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause so it shows in the stack trace.
     */
    public BrokerCoderRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
