package com.wm.app.repov4.server;

import com.wm.app.repov4.RepositoryException;
import com.wm.data.IData;

/**
 * A repository server: the document tree it serves, the lock its sessions share, and saving
 * the tree to its store.
 */
public interface IRemoteRepoServer {

    /** The root directory node of the tree. */
    public IData getRoot() throws RepositoryException;

    /** The object sessions synchronize their changes on. */
    public Object getLock();

    /** Writes the tree to the store (nothing for a tree kept in memory). */
    public void save() throws RepositoryException;

    /** True for a server several server processes may share. */
    public boolean isShared();

    /**
     * False after shutdown. RepoClient then refuses logon, and every session operation fails.
     */
    public boolean isOpen();

    public void shutdown() throws RepositoryException;
}
