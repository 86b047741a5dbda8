package com.wm.app.b2b.server.ostore;

import com.wm.app.repov4.IRepoDirectory;
import com.wm.app.repov4.IRepository;
import com.wm.app.repov4.RepositoryException;
import com.wm.util.JournalLogger;
import com.wm.util.RepositoryManager;
import com.wm.util.Values;

import java.io.IOException;

/**
 * The <code>RepoStore</code> implements a Service Result Cache whose entries
 * can be persisted in a Central Repository Directory Object.
 */
public class RepoStore extends CacheStoreImpl {

	private String fileName;
	private IRepository repo;
	private IRepoDirectory store;

	/**
	 * Non persistent cache implementation.
	 */
	public RepoStore() throws OStoreException {
	}

	/**
	 * Persistent cache implementation.  This constructor will attempt to open
	 * the repository directory and throw an exception if necessary.
	 * @param fileName the repository directory name, or null for a non-persistent cache
	 */
	public RepoStore(String fileName) throws OStoreException {
		this.fileName = fileName;
		if (this.fileName != null) {
			try {
				// Each persistent store logs on with its own repository connection, so its commits
				// and rollbacks do not touch other callers' transactions.
				this.repo = RepositoryManager.getCurrent().getDefaultRepoLogon(); // get a new conn for this store
				IRepoDirectory root = this.repo.getRootDirectory();
				String dirpath = "SYSTEM/SERVER/ServiceCache/" + fileName;
				try {
					this.store = root.getDirectory(dirpath);
				} catch(RepositoryException e) {
					this.store = root.createDirectories(dirpath);
				}
				// Only the root handle is released; the store directory stays open until shutdown.
				root.destroy();
				this.repo.commit();
			} catch (Exception e) {
				// On any failure the open transaction is rolled back before the exception is
				// rethrown as an OStoreException.
				this.repoCleanup();
				JournalLogger.logDebugPlus(3, 9998, 16, e);
				throw new OStoreException(e.getMessage());
			}
		}
	}

	/**
	 * Clears the stored entries.  This should be called by the invoker when the
	 * cache entries have been loaded.
	 */
	public synchronized void reopen() {
		try {
			// Every key is deleted and the deletes are committed together, so a failure part way
			// rolls back the whole clear.
			String[] keys = this.store.getAllEntryKeys();
			for (int i=0; i< keys.length; i++) {
				this.store.delete(keys[i]);
			}
			this.repo.commit();
		} catch (Exception e) {
			this.repoCleanup();
			JournalLogger.logDebugPlus(3, 9998, 16, e);
		}
	}

	/**
	 * Returns a String array of the repository keys to be restored by
	 * the invoker. This method is a no-op for a non-persistent cache.
	 * @return the array of keys in storage
	 */
	public synchronized String[] restore() {
		String keys[] = null;
		if (this.fileName == null) {
			return null;
		}
		try {
			// On a repository error the keys stay null, so a failed read looks the same as a
			// non-persistent store to the caller.
			keys = this.store.getAllEntryKeys();
			this.repo.commit();
		} catch (RepositoryException e) {
			this.repoCleanup();
		}
		return keys;
	}

	/**
	 * Saves cache entry data to the repository. This method is a no-op for a
	 * non-persistent cache.
	 * @param key the entry key
	 * @param data the cache data
	 */
	public synchronized void store(String key, Values data) {
		if (this.fileName == null) {
			return;
		}
		try {
			this.store.put(key, data);
			this.repo.commit();
		} catch (RepositoryException e) {
			this.repoCleanup();
			JournalLogger.logDebugPlus(3, 9998, 16, e);
		}
	}

	/**
	 * Loads the entry from the repository. This method is a no-op for a
	 * non-persistent cache.
	 * @param key the entry key
	 * @return the cache data
	 */
	public synchronized Values load(String key) {
		Values val = null;
		if (this.fileName == null) {
			return null;
		}
		try {
			// Returns null both when the key is absent and when the read failed and was rolled
			// back.
			val = (Values) this.store.get(key);
			this.repo.commit();
		} catch (RepositoryException e) {
			this.repoCleanup();
			JournalLogger.logDebugPlus(3, 9998, 16, e);
		}
		return val;
	}

	/**
	 * Deletes an entry from the repository. This method is a no-op for a
	 * non-persistent cache.
	 * @param key the entry key
	 */
	public synchronized void delete(String key) {
		if (this.fileName == null) {
			return;
		}
		try {
			this.store.delete(key);
			this.repo.commit();
		} catch (RepositoryException e) {
			this.repoCleanup();
			JournalLogger.logDebugPlus(3, 9998, 16, e);
		}
	}

	/**
	 * Return whether this cache is persistent to disk
	 * @return if the cache is persistent
	 */
	public boolean isPersistent() {
		return this.fileName != null;
	}

	/**
	 * Return whether this cache is distributed across nodes
	 * @return if the cache is distributed
	 */
	public boolean isDistributed() {
		return false;
	}

	/**
	 * Return if given entry exists the cache.
	 * @param key the entry key
	 * @return true if entry exists otherwise false
	 */
	public boolean cacheExists(String key) {
		// A non-persistent store has no directory, so no entry exists in it.
		if (this.fileName == null) {
			return false;
		}
		try {
			return this.store.containsKey(key);
		} catch (RepositoryException ex) {	}
		return false;
	}

	/**
	 * Cleans up resources and destroys the repository. This method is a no-op
	 * for a non-persistent cache.
	 */
	public synchronized void shutdown() {
		super.shutdown();
		if (this.fileName != null) {
			try {
				// The fields are cleared only after a clean destroy and logoff; on error the store
				// still counts as persistent.
				this.store.destroy();
				this.repo.logoff();
				this.store = null;
				this.repo = null;
				this.fileName = null;
			} catch (RepositoryException e) {
				try {
					this.repo.logoff();
				} catch (Exception ex) { }
				JournalLogger.logDebugPlus(3, 9998, 16, e);
			}
		}
	}

	/**
	 * This method is a no-op for a repository based cache.
	 */
	public void release() {
	}

	/**
	 * This method is a no-op for a repository based cache.
	 */
	public void gc() {
	}

	/**
	 * This method is a no-op for a repository based cache.
	 */
	public void commit() {
	}

	/**
	 * This method is a no-op for a repository based cache.
	 */
	public void checkCapacity() {
	}

	/**
	 * Rollback errors are swallowed, because cleanup runs while a failure is already being
	 * handled.
	 */
	private void repoCleanup() {
		try {
			this.repo.rollback();
		} catch (Exception e) {}
	}

	/**
	 * A store dropped without an explicit shutdown still has its directory destroyed and its
	 * connection logged off.
	 */
	protected void finalize() throws IOException  {
		this.shutdown();
	}
}
