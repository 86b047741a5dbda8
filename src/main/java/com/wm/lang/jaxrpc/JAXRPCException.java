package com.wm.lang.jaxrpc;

/**
 * JAXRPCException.
 */
public class JAXRPCException extends Exception {

    public JAXRPCException() {
        super();
    }

    public JAXRPCException(String msg) {
        super(msg);
    }

    public JAXRPCException(Throwable cause) {
        super(cause);
    }
}
