package com.wm.lang.ns;

/**
 * The service namespace: the tree of folders and nodes, looked up by name. The server's
 * namespace implements the storage; this is what the node classes need of it.
 */
public abstract class Namespace
{
    /** The node with this name; null when there is none. */
    public abstract NSNode getNode(NSName name);

    /** Adds a node, replacing one of the same name. */
    public abstract void putNode(NSNode node);

    /** Removes a node. */
    public abstract void deleteNode(NSNode node) throws NSException;

    public boolean nodeExists(NSName name)
    {
        return getNode(name) != null;
    }

    /**
     * Registers a document type made outside a package load: a publishable one goes to the
     * event type registry. Returns false when the record must still be put into the namespace
     * by the caller (the namespace does not hold it yet).
     */
    public boolean registerRecord(NSRecord record)
    {
        if (record == null)
            return false;
        if (record.isPublishable())
            record.register();
        // True only when the namespace already holds this very object under the record's name; a
        // different node under that name still gives false.
        return getNode(record.getNSName()) == record;
    }
}
