package com.wm.app.repov4;

/**
 * A session with a repository: changes made through its directories take effect at once for
 * every session and are written to disk by commit; rollback undoes this session's changes
 * since its last commit.
 */
public interface IRepository {

    public IRepoDirectory getRootDirectory() throws RepositoryException;

    /**
     * Saves the tree and drops this session's undo notes, so a later rollback cannot go back past
     * this point.
     */
    public void commit() throws RepositoryException;

    /**
     * Puts back, newest first, every value this session replaced since its last commit.
     */
    public void rollback() throws RepositoryException;

    /** Ends the session; uncommitted changes are rolled back. */
    public void logoff() throws RepositoryException;
}
