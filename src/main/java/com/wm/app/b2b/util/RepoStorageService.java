package com.wm.app.b2b.util;

import com.wm.app.repov4.IRepoDirectory;
import com.wm.app.repov4.IRepository;
import com.wm.app.repov4.RepositoryConnFailedException;
import com.wm.app.repov4.RepositoryException;
import com.wm.util.RepositoryManager;

/**
 * Keeps values by key in one store (a directory under STORAGE in the server's repository),
 * through a session of its own: changes become lasting with commit and are undone by rollback.
 */
public class RepoStorageService {

    static final String STORAGE_DIR = "STORAGE";

    private final IRepository session;
    private final IRepoDirectory store;

    public RepoStorageService(String storeName) throws RepositoryException {
        IRepository s;
        try {
            // A failure other than a RepositoryException is wrapped, so callers handle only
            // repository exceptions.
            s = RepositoryManager.getCurrent().getDefaultRepoLogon();
        } catch (Exception e) {
            if (e instanceof RepositoryException)
                throw (RepositoryException) e;
            throw new RepositoryConnFailedException("Cannot open the repository: " + e.getMessage(), e);
        }
        session = s;
        IRepoDirectory root = session.getRootDirectory();
        // The store lives at STORAGE/<storeName>, e.g. STORAGE/orders. A storeName containing "/"
        // gives a deeper path.
        store = root.createDirectories(STORAGE_DIR + "/" + storeName);
        // The root handle is only needed to reach the store. The store handle is kept for the life
        // of this object.
        root.destroy();
    }

    /** The value; RepositoryNoEntryException when there is none. */
    public Object get(String key) throws RepositoryException {
        return store.get(key);
    }

    public void put(String key, Object value) throws RepositoryException {
        store.put(key, value);
    }

    public Object remove(String key) throws RepositoryException {
        return store.remove(key);
    }

    public String[] keys() throws RepositoryException {
        return store.getAllEntryKeys();
    }

    public void commit() throws RepositoryException {
        session.commit();
    }

    /** Undoes the changes since the last commit; with close, the session ends too. */
    public void rollback(boolean close) {
        // Logoff runs only after a successful rollback. A failing rollback is swallowed and leaves
        // the session open.
        try {
            session.rollback();
            if (close)
                session.logoff();
        } catch (RepositoryException e) {
            // the session is gone; nothing is left to undo
        }
    }
}
