package com.wm.app.repo;

import com.wm.app.repov4.IRepoDirectory;
import com.wm.app.repov4.IRepository;
import com.wm.util.RepositoryManager;

/**
 * The server's repository seen as named contexts of values: each context is a directory under
 * CONTEXTS of the default repository, and every change is committed at once.
 */
public class Repository {

    static final String CONTEXTS_DIR = "CONTEXTS";

    /**
     * Made once by getCurrent; every context shares its one session.
     */
    private static Repository gCurrent;

    private final IRepository session;

    private Repository(IRepository session) {
        this.session = session;
    }

    /** The repository of the server, opened on first use. */
    public static synchronized Repository getCurrent() throws RepositoryException {
        // If opening fails gCurrent stays null, so the next call tries again.
        if (gCurrent == null) {
            try {
                gCurrent = new Repository(RepositoryManager.getCurrent().getDefaultRepoLogon());
            } catch (Exception e) {
                throw new RepositoryException(e);
            }
        }
        return gCurrent;
    }

    IRepository getSession() {
        return session;
    }

    private IRepoDirectory contexts() throws com.wm.app.repov4.RepositoryException {
        IRepoDirectory root = session.getRootDirectory();
        // The CONTEXTS directory is made on first use.
        return root.containsKey(CONTEXTS_DIR) ? root.getDirectory(CONTEXTS_DIR) : root.createDirectory(CONTEXTS_DIR);
    }

    /**
     * RepositoryContext also locks this object around its directory calls, so one thread at a time
     * uses the session.
     */
    public synchronized boolean contextExists(String name) throws RepositoryException {
        try {
            return contexts().containsKey(name);
        } catch (com.wm.app.repov4.RepositoryException e) {
            throw new RepositoryException(e);
        }
    }

    public synchronized RepositoryContext getContext(String name) throws RepositoryException {
        try {
            return new RepositoryContext(this, name, contexts().getDirectory(name));
        } catch (com.wm.app.repov4.RepositoryException e) {
            throw new RepositoryException(e);
        }
    }

    public synchronized RepositoryContext createContext(String name) throws RepositoryException {
        try {
            IRepoDirectory d = contexts().createDirectory(name);
            // Committed at once so the context is stored before it is handed out; on failure the
            // rollback drops the half-made directory.
            session.commit();
            return new RepositoryContext(this, name, d);
        } catch (com.wm.app.repov4.RepositoryException e) {
            rollback();
            throw new RepositoryException(e);
        }
    }

    void commit() throws RepositoryException {
        try {
            session.commit();
        } catch (com.wm.app.repov4.RepositoryException e) {
            // Rolling back keeps the failed changes out of the session's next commit.
            rollback();
            throw new RepositoryException(e);
        }
    }

    void rollback() {
        try {
            session.rollback();
        } catch (com.wm.app.repov4.RepositoryException e) {
            // the session is gone; nothing is left to undo
        }
    }
}
