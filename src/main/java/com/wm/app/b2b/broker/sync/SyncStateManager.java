package com.wm.app.b2b.broker.sync;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.repov4.IRepoDirectory;
import com.wm.app.repov4.IRepository;
import com.wm.app.repov4.RepositoryException;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.util.JournalLogger;
import com.wm.util.RepositoryManager;

import java.util.ResourceBundle;

/**
 * Wm server brokerdoc sync state manager. It is responsible for loading and creating SyncState objects
 * from the repository. 
 * 
 */
public class SyncStateManager {
	/* The name of the bundle for Sync server messages. */
	private static final String BUNDLE_NAME = "com.wm.app.b2b.broker.sync.resources.SyncBundle";
	private static final ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME);

	public static final String KEY_ROOT_CONTEXT = "WMSERVER_SYNC_STATE";
	
	private IRepository _session;
	private IRepoDirectory _rootCtx;

	/**
	 * Single shared instance, built lazily by current() under the class lock.
	 */
	private static SyncStateManager current = null;
	
	/**
	 * private constructor
	 * 
	 */
	private SyncStateManager() {
		// The root directory is looked up or created once and committed, so every SyncState shares
		// one session and one directory.
		try {
			_session = RepositoryManager.getCurrent().getDefaultRepoLogon();	
			
			IRepoDirectory root = _session.getRootDirectory();

			if(root.containsKey(KEY_ROOT_CONTEXT)) {
				_rootCtx = root.getDirectory(KEY_ROOT_CONTEXT);
			} else {
				_rootCtx = root.createDirectory(KEY_ROOT_CONTEXT);
			}
			
			_session.commit();
		} catch (RepositoryException rex) {
			// On failure _rootCtx stays null and every SyncState later built from this manager
			// fails on its first repository call.
			try {
				_session.rollback();
			} catch (Exception e) {}
			JournalLogger.logError(1, 97, bundle.getString("12"));
		}
	}

	/**
	 * implement singleton pattern
	 * 
	 * @return SyncStateManager
	 */

	public static synchronized SyncStateManager current() {
		if (current == null) {
			current = new SyncStateManager();
		}
		return current;
	}

	/**
	 * Creates a new SyncState object mapped to the given flowservice
	 * 
	 * @param nsname name of flowservice
	 * @return sync object, or null if the node is not a publishable document type
	 */
	public SyncState getSyncState(NSName nsname) {
		NSNode node = Namespace.current().getNode(nsname);
		// Only publishable document types get a sync state, and the SyncState constructor writes
		// an entry for a name that has none yet.
		if(node != null && node instanceof NSRecord && ((NSRecord)node).isPublishable()) {
			return new SyncState(nsname, _session, _rootCtx); 
		}
		return null;
	}
	
	/**
	 * Copy sync state data from the source sync state to the destination sync state.  This
	 * results in a commit to the repo.
	 * 
	 * @param src sync state from which sync data is copied
	 * @param dst sync state to which sync data is written
	 */
	public static void copy(SyncState src, SyncState dst) {
		// The fields are copied directly, bypassing the state rules in setStateSource, and then
		// persisted with dst's own name.
		dst._status = src._status;
		dst._stateSrc = src._stateSrc;
		dst.save();
	}
}
