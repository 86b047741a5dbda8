package com.wm.app.repo;

import com.wm.app.repov4.IRepoDirectory;
import com.wm.app.repov4.RepositoryNoEntryException;
import com.wm.util.Values;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * A named context of values in the repository. A read with mode LOCK (2) also locks the entry
 * for the calling thread until unlockEntry; other threads wait for the lock before they change
 * or lock it.
 */
public class RepositoryContext {

    public static final int READ = 1;
    public static final int LOCK = 2;

    private final Repository repo;
    private final String name;
    private final IRepoDirectory dir;
    /**
     * Entry key to owning thread. Locks live in this object only; another RepositoryContext for
     * the same name keeps its own.
     */
    private final Map<String, Thread> entryLocks = new HashMap<String, Thread>();

    RepositoryContext(Repository repo, String name, IRepoDirectory dir) {
        this.repo = repo;
        this.name = name;
        this.dir = dir;
    }

    public String getName() {
        return name;
    }

    public Enumeration keys() throws RepositoryException {
        synchronized (repo) {
            try {
                return dir.keys();
            } catch (com.wm.app.repov4.RepositoryException e) {
                throw new RepositoryException(e);
            }
        }
    }

    public boolean containsKey(String key) throws RepositoryException {
        synchronized (repo) {
            try {
                return dir.containsKey(key);
            } catch (com.wm.app.repov4.RepositoryException e) {
                throw new RepositoryException(e);
            }
        }
    }

    /** The value, or null when there is none. */
    public Values get(String key) throws RepositoryException {
        return get(key, READ);
    }

    /**
     * Plain reads never wait for entry locks; only LOCK reads, add and remove do.
     */
    public Values get(String key, int mode) throws RepositoryException {
        // Locked before the read and held until unlockEntry even if the read fails; the owner can
        // lock again without waiting.
        if (mode == LOCK)
            lockEntry(key);
        synchronized (repo) {
            try {
                Object o = dir.get(key);
                return o instanceof Values ? (Values) o : (o == null ? null : Values.use((com.wm.data.IData) o));
            } catch (RepositoryNoEntryException e) {
                return null;
            } catch (com.wm.app.repov4.RepositoryException e) {
                throw new RepositoryException(e);
            }
        }
    }

    /** Adds the value unless the key is taken; returns whether it was added. */
    public synchronized boolean add(String key, Values value) throws RepositoryException {
        // Waits holding this monitor, which wait releases so unlockEntry can get in. Where both
        // are held, this is taken before repo.
        waitForEntry(key);
        synchronized (repo) {
            try {
                // Check and insert under the repo monitor, so no other caller of this repository
                // adds the key in between.
                if (dir.containsKey(key))
                    return false;
                dir.insert(key, value);
            } catch (com.wm.app.repov4.RepositoryException e) {
                repo.rollback();
                throw new RepositoryException(e);
            }
            // Outside the try: commit rolls back by itself when it fails.
            repo.commit();
            return true;
        }
    }

    public synchronized void remove(String key) throws RepositoryException {
        waitForEntry(key);
        synchronized (repo) {
            try {
                dir.remove(key);
            } catch (com.wm.app.repov4.RepositoryException e) {
                repo.rollback();
                throw new RepositoryException(e);
            }
            repo.commit();
        }
    }

    public synchronized boolean isEntryLocked(String key) {
        return entryLocks.containsKey(key);
    }

    public synchronized void unlockEntry(String key) {
        // Only the owner unlocks; a call from another thread does nothing. One call frees the
        // entry however often it was locked.
        if (entryLocks.get(key) == Thread.currentThread()) {
            entryLocks.remove(key);
            notifyAll();
        }
    }

    private synchronized void lockEntry(String key) throws RepositoryException {
        waitForEntry(key);
        entryLocks.put(key, Thread.currentThread());
    }

    private synchronized void waitForEntry(String key) throws RepositoryException {
        Thread owner;
        while ((owner = entryLocks.get(key)) != null && owner != Thread.currentThread()) {
            if (!owner.isAlive()) {
                entryLocks.remove(key);
                break;
            }
            try {
                // A timed wait, so a lock whose owner died without unlocking is noticed and
                // dropped within about a second.
                wait(1000);
            } catch (InterruptedException e) {
                // The interrupt status is restored before failing, so the caller still sees it.
                Thread.currentThread().interrupt();
                throw new RepositoryException("Interrupted while waiting for the lock of " + key);
            }
        }
    }
}
