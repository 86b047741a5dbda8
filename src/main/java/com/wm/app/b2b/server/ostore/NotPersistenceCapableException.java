package com.wm.app.b2b.server.ostore;

/**
 * An object could not be prepared for storage in the cache store.
 */
public class NotPersistenceCapableException extends OStoreException
{

    public NotPersistenceCapableException()
    {
    }

    public NotPersistenceCapableException(String msg)
    {
        super(msg);
        // The message is kept in msg as well, because OStoreException.getMessage returns that
        // field.
        this.msg = msg;
    }
}
