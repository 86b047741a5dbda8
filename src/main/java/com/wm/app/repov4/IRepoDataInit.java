package com.wm.app.repov4;

import com.wm.data.IData;

/**
 * Supplies a repository server with its data: the document tree it serves and the store
 * object that keeps it on disk.
 */
public interface IRepoDataInit {

    /** The root document of the repository. */
    public IData init() throws RepositoryException;

    /** The store that saves the document (an FSData), or null for a repository kept in memory. */
    public Object getStoreImpl() throws RepositoryException;
}
