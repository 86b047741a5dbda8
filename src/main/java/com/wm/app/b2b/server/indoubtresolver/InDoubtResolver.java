package com.wm.app.b2b.server.indoubtresolver;

import com.wm.app.b2b.server.indoubtresolver.exceptions.InDoubtException;
import com.wm.msg.IMessage;

import java.sql.SQLException;
import java.util.HashMap;

/**
 * An in doubt resolver resolves whether or not to persist a document to the database.
 *
 */
public abstract class InDoubtResolver {

    //STATUSES

    /**
     * Indicates the current document is new and should be persisted.
     */
    public static int NEW = 0;

    /**
     * Indicates the current document is duplicate and should not be persisted.
     */
    public static int DUPLICATE = 1;

    /**
     * Indicates if the status in doubt should the message be persisted or not.
     */
    public static int IN_DOUBT = 2;


    /**
     * Resolves if the UUID and protocol should be persisted or not.
     *
     * @param msg IMessage the message object of the current document processing
     * @param context HashMap the context object containing information about the current document processing
     * @return boolean true if the message should be persisted, false if the message should be discarded
     */
    public abstract boolean resolveDocument(IMessage msg,HashMap context);


    /**
     * Called after processing finishes; failures are reported as InDoubtException.
     */
    public abstract void markComplete(IMessage msg, HashMap context) throws InDoubtException;

    /**
     * The uuid and protocol pair identify the record to remove.
     */
    public abstract void deleteUUID(String uuid, String protocol) throws SQLException,InDoubtException;
}
