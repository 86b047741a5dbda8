package com.wm.util.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages of the guaranteed-delivery transaction (TX job) manager.
 */
public class TXJobExceptionBundle extends B2BListResourceBundle {
    /**
     * Keys are the message numbers as strings. getContents pairs each key with its text.
     */
    public static final String TXJOB_TXMGR_CREATE_DUPTRANSID  = String.valueOf(3001);
    public static final String TXJOB_TXMGR_DUP_REQ            = String.valueOf(3002);
    public static final String TXJOB_TXMGR_RESTART_ACTIVEJOB  = String.valueOf(3003);
    public static final String TXJOB_TXMGR_CLEANUP            = String.valueOf(3004);
    public static final String TXJOB_TXMGR_CLEAN_RESTART      = String.valueOf(3005);

    public String getProdComponent() {
        return "U";
    }

    public int getFacility() {
        return 3;
    }

    public Object[][] getContents() {
        // Returns the shared array itself, so a change made by a caller changes the messages for
        // every user.
        return contents;
    }

    /**
     * {0} is filled with the caller's first argument, here the transaction id.
     */
    static final Object[][] contents = {
        { TXJOB_TXMGR_CREATE_DUPTRANSID, "[Tx] Unable to create transaction: the transaction id {0} is already in use." },
        { TXJOB_TXMGR_DUP_REQ,           "[Tx] The transaction is already being executed by another request." },
        { TXJOB_TXMGR_RESTART_ACTIVEJOB, "[Tx] Unable to restart the transaction: it is still active." },
        { TXJOB_TXMGR_CLEANUP,           "[Tx] Failure while removing expired transactions." },
        { TXJOB_TXMGR_CLEAN_RESTART,     "[Tx] Failure while recovering pending transactions at startup." },
    };
}
