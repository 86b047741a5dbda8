package com.wm.app.b2b.broker.sync;

import com.wm.app.b2b.broker.TypeSynchronizer;
import com.wm.app.repov4.IRepoDirectory;
import com.wm.app.repov4.IRepository;
import com.wm.app.repov4.RepositoryConnFailedException;
import com.wm.app.repov4.RepositoryException;
import com.wm.lang.ns.NSName;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.util.ResourceBundle;

/**
 * Wm server brokerdoc sync state. It maintain a state of sync between flowservice(document type) between wm
 * server and broker. The state is saved in repository as pair(key,value). 
 * 
 */
public class SyncState {

	private static final boolean debug = TypeSynchronizer.verbose();
	/**
	 * Number of put attempts on an existing entry before giving up; overridable at class load by
	 * the LockRetries system property.
	 */
	private static int numLockRetries = 5;
	/* The name of the bundle for Sync server messages. */
	private static final String BUNDLE_NAME = "com.wm.app.b2b.broker.sync.resources.SyncBundle";
	private static final ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME);

	static {
		String retries = System.getProperty("watt.server.BrokerDocSync.LockRetries");
		if(retries != null) {
			try {
				// A non-numeric value is ignored and the default of 5 stays; zero or a negative
				// value means the loop in save() never tries the put at all.
				numLockRetries = Integer.parseInt(retries);
			} catch (Exception e){}
		}
	}

	/** Indicating that the sync state is created locally on IS.
	 */
	int _status = 5;
	
	/** Indicating that the sync state originated on IS or on Broker. 
	 */
	int _stateSrc = 6;

	//key
	private String KEY_SYNC_STATUS =  "key_sync_status";
	
	private String KEY_SYNC_SOURCE = "key_sync_source";
	
	private IRepository _session;
	private IRepoDirectory _rootCtx;
	private NSName _nsname;

	SyncState(NSName nsname, IRepository session, IRepoDirectory rootCtx) {
		_session = session;
		_rootCtx = rootCtx;
		_nsname = nsname;
		
		Values values = null;
		try {
			// An entry already stored under this name wins over the field defaults; otherwise a
			// fresh entry is written with the defaults 5 and 6.
			if (_rootCtx.containsKey(_nsname.toString())) {
				
				values = (Values) _rootCtx.get(_nsname.toString());
				
				_session.commit();
				int status = values.getInt(KEY_SYNC_STATUS);
				// A stored value of -1 is treated as absent and keeps the current default.
				if(status != -1) {
					_status = status;
				}
				
				int source = values.getInt(KEY_SYNC_SOURCE);
				if(source != -1) {
					_stateSrc = source;
				}
			
			} else { // need to make one
				save();
				_session.commit();
			}

		} catch (RepositoryException rex) {
			// On any repository failure the session is rolled back and the object keeps whatever
			// fields it had already set.
			cleanup();
			JournalLogger.logError(1, 97, rex.toString());
		}
	}
	
	/**
	 * Save the sync state to repository.
	 * 
	 */
	void save() {

		if (debug) {
			System.out.println("  SyncState.save");
		}
		
		Values values = new Values();
		values.put(KEY_SYNC_STATUS, _status);
		values.put(KEY_SYNC_SOURCE, _stateSrc);

		String nameStr = _nsname.toString();
		// All SyncState objects from one manager share this session, so the lock serialises their
		// writes and commits.
		synchronized(_session) {
			try {
				if (_rootCtx.containsKey(nameStr)) {
					int retries = 0;
					// Only a connection failure is retried; any other RepositoryException leaves
					// the loop and goes to the rollback below.
					while(retries < numLockRetries) {
						try {
							_rootCtx.put(nameStr, values);
						} catch (RepositoryConnFailedException rcfe) {
							retries += 1;
							continue;
						}
						break;
					}
					// Reached only when every attempt failed; the commit below still runs for the
					// unchanged entry.
					if(retries >= numLockRetries) {
						JournalLogger.logError(4, 97, nameStr );
					}
				} else {
					_rootCtx.insert(nameStr, values);
				}
				_session.commit();
			} catch (RepositoryException rex) {
				cleanup();
				JournalLogger.logError(1, 97, rex.toString());
			}
		}
	}

	/**
	 * This should nuke the nsname state mapping from the _sessin.
	 */
	public void destroy() {
		if (debug) {
			System.out.println("  SyncState.destroy");
		}
		
		boolean ret = false;
		
		String nameStr = _nsname.toString();
		synchronized(_session) {
			try {
				_rootCtx.delete(nameStr);
		    	// The entry still being present right after the delete is logged as a failure to
		    	// remove it.
		    	if(_rootCtx.containsKey(nameStr)) {
					JournalLogger.logError(1, 97, bundle.getString("13")+" "+_nsname);
		    	}
 				_session.commit();
			} catch (RepositoryException rex) {
				cleanup();
				JournalLogger.logError(1, 97, rex.toString());
			}
		}
	}
	
	/**
	 * 
	 * @return status
	 */
	public int getStatus() {
		return _status;
	}
	
	/**
	 * 
	 * @return source
	 */
	public int getSource() {
		return _stateSrc;
	}
	
	/**
	 * Resets the flowservice sync state to a clean status with no source, so a new instance of this
	 * flowservice can be synced without our sync code getting confused.
	 */
	public void reset() {
		if (debug) {
			System.out.println("  EventDescription.reset");
		}
		_status = 2;
		_stateSrc = 6;
		save();
	}
	
	/**
	 * Set flowservice status and source to deleted on Broker. 
	 */
	public void setDeletedOnBroker() {
		if (debug) {
			System.out.println("  EventDescription.setUpdatedOnBroker");
		}

		_status = 4;
		_stateSrc = 8;
		save();
	}
	
	public void setUpdatedOnBroker() {
		if (debug) {
			System.out.println("  EventDescription.setUpdatedOnBroker");
		}
		// setStateSource may also change the status; the save writes both fields.
		setStateSource(8);
		save();
	}

	public void setUpdatedOnIS() {
		if (debug) {
			System.out.println("  EventDescription.setUpdatedOnIS");
		}
		
		// A state still marked as created locally keeps both status and source unchanged on an
		// update on IS.
		if(_status == 5) {
			return;
		}
		
		setStateSource(7);
		save();
	}
	
	public void setCreatedOnIS() {
		if (debug) {
			System.out.println("  EventDescription.setCreatedOnIS");
		}
		
		_status = 5;
		_stateSrc = 7;
		save();
	}
	
	private void setStateSource(int stateSrc) {
		if (debug) {
			System.out.println("  EventDescription.setStateSource newSrc: " + stateSrc );
		}

		if (debug) {
			System.out.println("  EventDescription.setStateSource prevSrc: " + _stateSrc );
		}
		
		// Only a state with no source yet (6) takes the new source and moves to status 3.
		switch (_stateSrc) { // prevSrc
		case 6:
			if (debug) {
				System.out.println("  EventDescription.setStateSource case src NA");
			}
			_stateSrc = stateSrc;
			_status = 3;
			break;
		default:
			break;
		}

		if (debug) {
			System.out.println("  EventDescription.setStateSource case default");
		}

		// A source that differs from the new one, for example 7 followed by 8, becomes 9; the same
		// source again leaves it unchanged.
		if (_stateSrc != stateSrc) {
			_stateSrc = 9;
		}
		if (debug) {
			System.out.println("  EventDescription.setStateSource stateSrc: " + _stateSrc  + " status: " + _status);
		}
	}
	
	private void cleanup() {
		try {
			if (_session != null)
				_session.rollback();
		} catch (Exception ignore) {
		}
	}

}
