package com.pcbsys.nirvana.nAdminAPI;

/**
 * Stand-in for the messaging admin API's nBaseAdminException, thrown by the in-process realm
 * administration (see nRealmNode).
 */
public class nBaseAdminException extends Exception {

    public nBaseAdminException(String msg) {
        super(msg);
    }
}
