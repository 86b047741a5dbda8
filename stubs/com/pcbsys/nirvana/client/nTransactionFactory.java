package com.pcbsys.nirvana.client;

/**
 * Stand-in for the messaging client library's nTransactionFactory.
 */
public class nTransactionFactory {

    public static nTransaction create(nTransactionAttributes attributes) {
        return new nTransaction(attributes);
    }
}
