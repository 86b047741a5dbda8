package com.wm.app.b2b.server;

import com.wm.app.b2b.server.cache.CacheManagerUtil;
import com.wm.app.b2b.server.cluster.ClusterManager;
import com.wm.app.b2b.server.event.EventManager;
import com.wm.app.b2b.server.event.SessionEndEvent;
import com.wm.app.b2b.server.event.SessionEvent;
import com.wm.app.b2b.server.event.SessionExpireEvent;
import com.wm.app.b2b.server.event.SessionStartEvent;
import com.wm.app.b2b.server.ilive.ILiveContainerUserManager;
import com.wm.app.b2b.server.ilive.ILiveUserManager;
import com.wm.app.b2b.server.lic.KeyInfo;
import com.wm.app.b2b.server.resources.AccessExceptionBundle;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.data.IData;
import com.wm.util.Config;
import com.wm.util.CronJob;
import com.wm.util.JournalLogger;
import com.wm.util.TimedMap;
import com.wm.util.Values;
import com.wm.util.text.UUID;

import java.io.IOException;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicLong;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.NotificationScope;
import net.sf.ehcache.event.TerracottaCacheEventReplication;

public final class SessionManager implements Runnable {

	// Constants
	private static final String SSN_CACHE_NAME = "SessionStore";

    private static final int	SAVED_SESS = 118;
    private static final int	GOT_SESS = 120;
	private static final int	LOCAL_SESSION_TABLE = 140;

	// removed/added/updated/created strings
	private static final String REMOVED_FROM = "Removed from";
	private static final String ADDED_TO = "Added to";
	private static final String CREATED_IN = "Created in";
	private static final String UPDATED_IN = "Updated in";
	
	private static final int	CANT_SAVE_SESS = 154;
	private static final int	CANT_FORMAT_SESS = 155;

	private static final int MINUTE = 1000*60;

	private static final String SERVER_NAME_KEY = "OriginatingServer";
	
	// Static field
	private static SessionManager gInstance = null;

	// Instance fields
	private Hashtable<String, Session> contexts = new Hashtable<String, Session>(53);
	private long timeout = MINUTE * 10;
	private int clusterTimeToIdle = 3600;
	private CronJob sweepSessionJob;
	private boolean gEnabled;
	private boolean quiesced = false;
	
	//reference to session store
	private Ehcache _ehSessionCache = null;

	private final TimedMap<String,String> _ids;

	// Timestamp that the next warning log message threshold has been reached for the number
	// of stateful sessions that can be created.
	private AtomicLong nextSessionThrottleLogTime = new AtomicLong(System.currentTimeMillis());
	private static final long ONE_MINUTE = 60000L;

	public static final String KEY_SERVER_SESSION_LOCALE_IGNORE = "watt.server.session.locale.ignore";

	// Create and return a SessionManager object
    public static SessionManager create() throws Exception {
        // The instance is created once. If construction fails, the field stays null so a later
        // call can retry.
        if (gInstance == null) {
            try {
                gInstance = new SessionManager();
            } catch (Exception e) {
               gInstance = null;
               throw e;
            }
        }
        return gInstance;
    }

    /*
     * handle the caching stuff for sessions
     */
    public void setSessionCache() throws Exception {
		try {
			//Check to see if we need to register a lister to propagate distributed events
			if (ClusterManager.isClusterAware()) 
			{
				String cacheMgrName = CacheManagerUtil.generateCacheManagerName("Core");
				net.sf.ehcache.CacheManager cm = CacheManagerUtil.getCacheManager(cacheMgrName);
				_ehSessionCache = cm.getEhcache(SSN_CACHE_NAME);

				if (_ehSessionCache != null) {
					//register a listener to the cache so that we can propagate changes to other servers in the cluster.
					_ehSessionCache.getCacheEventNotificationService().registerListener(new TerracottaCacheEventReplication());

					//listener that refreshes local sessions from the cache; registered for REMOTE notifications only.
					_ehSessionCache.getCacheEventNotificationService().registerListener(new SessionCacheEventListener(), NotificationScope.REMOTE);
				}
			}

		} catch (Exception e) {
			// A failure while looking up the cache disables the manager before the error is passed
			// on. The constructor then fails too.
			setEnabled(false);
			throw e;
		}

    }

    // Constructor 
    private SessionManager() throws Exception {
        // Old-to-new session ID mappings are dropped after one hour (3600000 ms).
        _ids = new TimedMap(Scheduler.getCron(),3600000L); // 1 hour timeout
        
        setSessionCache();
        init();
        scheduleSessionSweeper();

        // time to idle in the cluster cache, in seconds
        clusterTimeToIdle = 60 * Integer.getInteger("watt.server.cluster.SessTimeout",60).intValue() ;
        setEnabled(true);
	}

	private void init() {
		String warningStr = Config.getProperty("25", "watt.server.session.stateful.warning");
		if (warningStr == null || warningStr.trim().length() == 0)
			warningStr = "25";
	}

    // Cache the session.
    // Returns true if the session was stored in the shared cache.
    // The server node name is put into the session values.
    private boolean cacheSession(Session sess) {
    	
		// Only sessions with a user and the keep-session flag are shared. Anything else is skipped
		// without touching the cache.
		if ( isDisabled() || (sess == null) || (sess.getUser() == null) || (!sess.isKeepSession()) ) { 
			return false; 
		}
		
		if (_ehSessionCache == null) {
			throw new IllegalStateException("Session cache has not been initialized.");
		}

		try {
			// The version is incremented before the values are captured, so the stored copy
			// carries the new version. Other nodes compare versions through isMoreCurrent.
			sess.incrVersion();
			SessionValues ssnVals = new SessionValues(sess);
			Values vals= ssnVals.getValuesPreCoded();

			//pre-process so that Remote Connection can be serialized and stored
			//if session has remote exec data, convert rConns to IData so that they can be serialized
			if ( vals.containsKey("$rcSession") ) {
				// A RemoteConnection is stored as IData so the values can be serialized.
				// sessionFromValues reverses this step.
				remoteConnectionToIData(vals);
			}

			//put this servers node name in the session
			vals.put(SERVER_NAME_KEY, ClusterManager.getNodeName());

			//store the values in the cache
			String ssnid = sess.getSessionID();
	        Element elmnt = new Element(ssnid, vals);
            // The entry idles out of the shared cache after clusterTimeToIdle seconds without
            // access.
            elmnt.setTimeToIdle(clusterTimeToIdle);
			_ehSessionCache.put(elmnt);
			
			sess.setInSharedCache(true);
			JournalLogger.logDebugPlus(5, SAVED_SESS, 33, sess.getSessionID());
			return true;	

		} catch (Exception e) {
				Object[] args =  new Object[] { sess.getSessionID(), e.getMessage() };
				JournalLogger.logError(CANT_SAVE_SESS, 33, args); 
				return false;
		}
			
    }


    // Returns the session with session Id or null if the not in the cache.
    private Session getCachedSession(String sessionId) {

    	// While disabled or given a null ID, the cache is not consulted and null is returned.
    	if ( isDisabled() || (sessionId == null) ) { 
			return null; 
		}
    	
    	if (_ehSessionCache == null) {
			throw new IllegalStateException("Session cache has not been initialized.");
		}
    	
    	//Get the Values sent to the store
    	Values val = null;
    	try {
    		Element elmnt = _ehSessionCache.get(sessionId);
    		if (elmnt != null) {
    			// A missing entry leaves the values null, so sessionFromValues returns null.
    			val = (Values) elmnt.getObjectValue();
    		}
    	} catch (Exception ex) {
    		Object[] args =  new Object[] { sessionId, ex.getMessage() };
    		JournalLogger.logError( CANT_FORMAT_SESS, 33, args);
			return null;
    	}
    	
    	Session ssn = null;
    	try {
    		ssn = sessionFromValues(val);

    		if (ssn != null) {
            	JournalLogger.logDebugPlus(5, GOT_SESS, 33,  sessionId); 
	        }
    	} catch (Exception e) {
    		Object[] args =  new Object[] { sessionId, e.getMessage() };
    		JournalLogger.logError( CANT_FORMAT_SESS, 33, args);
    		return null;
    	} 

        return ssn;
    }
    
    /*
     * 
     * build a Session object from the values passed in
     * 
     */
    private Session sessionFromValues(Values val) throws Exception {
    	
		if ( val == null )
    		return null;
		
        //If there is an IData inside a remote exec packet, need to convert it
        //to a RemoteConnection for best results so that it can operate properly
        //when reconstitutes in session object
		if( val.containsKey("$rcSession") ) {
			idataToRemoteConnection(val);
		}				
			
		// create the session from the ssnVals
		SessionValues sessVals = new SessionValues(val);

		// if session has timed out, it is returned as null
		if ( sessVals.hasTimedOut() ) {
			// A session past its timeout is treated as absent, and callers see null.
			return null;
		}
		
		Session retSess = sessVals.getSession();
        // The modified flag is cleared because the restored state matches the cache.
        retSess.clearModified();	
        
        return retSess;	
    }

    /***
	 * Helper functions for caching things to session cache that cannot be 
	 * serialized cleanly.
	 * 
	 */
	private void remoteConnectionToIData(Values val) throws Exception {
		
		RemoteConnection rc = null;
		Values rcVals = val.getValues("$rcSession");
		Enumeration<String> e = rcVals.keys();
		// Only the first alias under $rcSession is converted. The whole map is then replaced by
		// that one connection's IData.
		if ( e.hasMoreElements() ) {
			String alias = e.nextElement();
			rc = (RemoteConnection) rcVals.get(alias);
		}
		
		if (rc != null) {
			IData data = rc.getIData();
			val.put("$rcSession", data);
		}

	}

	private void idataToRemoteConnection(Values val) {
		
		Values data = val.getValues("$rcSession");
		RemoteConnection rc = new RemoteConnection();
		// A copy of the cached IData is handed to the connection, so the cached values are not
		// shared with it.
		rc.setIData(data.copy());
		val.put("$rcSession", rc);

	}  

    //set the referece to null, set flag appropriately to avoid further operations
    public void closeSessionStore() {
    	// Calling this a second time does nothing because the manager is already disabled.
    	if (isDisabled()) {
    		return;
    	}
    	//instance references will be freed by GC
    	_ehSessionCache = null;
    	// Clearing the singleton lets create build a new manager after close.
    	gInstance = null;	
    	setEnabled(false);        
    }

    public boolean isSessionStoreAvailable() {
    	return ((_ehSessionCache != null) && !_ehSessionCache.isDisabled());
    }
    
    //Convenience
    private boolean isDisabled() {
    	return !gEnabled;
    }

    private void setEnabled(boolean val) {
    	gEnabled = val;
    }

    // Shuts down the session manager.
    public void shutdown() {
        Scheduler.cancelTask(sweepSessionJob);
		closeSessionStore();
    }

	public long getTimeout() {
		return timeout;
    }

    // Sets the session timeout (in minutes)
    public void setTimeout(long tm) {

    	//convert the timeout to milliseconds.
        timeout = tm * MINUTE;
        
        if (sweepSessionJob != null) {
			sweepSessionJob.setInterval(timeout);
	    }

    }

    public void setQuiesced(boolean b) {
        quiesced = b;
    }
    
    public boolean isQuiesced() {
        return quiesced;
    }

	// Returns the number of contexts
	public int getNumContexts() {
		return contexts.size();
	}

    // Return the session with the specified session ID.
    public Session getSession(String ssnid) {
		if (ssnid == null || ssnid.length() == 0) {
			return null;
		}
        
        Session session = contexts.get(ssnid);

        //session can be null if cluster aware and another server has updated the 
        //cache with a session that does not exist on this server. Try and find
        //and load the cached version
        if ( session == null && ClusterManager.isCurrentlyClustered() ) {
        	session = getCachedSession(ssnid);
        	if (session != null) {
            	// Restored sessions are marked, and stats and a start event are produced as for a
            	// new session.
            	session.setRestored(true);
            	contexts.put(ssnid, session);
            	
            	JournalLogger.logDebugPlus(5, LOCAL_SESSION_TABLE, 33, ssnid, ADDED_TO );
            	
            	User user = session.getUser();
            	// A session restored from the cluster takes a license seat here unless its user is
            	// an administrator or it already holds one. This mirrors createContext.
            	if (!session.isUsingLicenseSeat() && (user == null || (user != null && !user.isAdministrator()))) {
						LicenseManager.addSeat();
						session.setUsingLicenseSeat(true);
				}
            	
            	//add stat stuff
            	beginStatsForContext(ssnid, session.getName());

            	session.update();
            } 
        }
	
        return session;
    }

    public Enumeration<String> getSessionIDs() {
        return contexts.keys();
    }

    // Determine if there are any sessions of non-administrator users with a time out value.
    // If none, then we are idle.
    public boolean isIdle()
    {
        boolean idle = true;
        UGClass adminGroup = UserManager.getGroup("Administrators");

        Enumeration<String> e = contexts.keys();
        while (e.hasMoreElements()) {
            String ssnid = e.nextElement();
            Session next = contexts.get(ssnid);
            User user = next.getUser();

            // Only sessions of users outside the Administrators group with a nonzero timeout make
            // the server busy.
            if (!adminGroup.hasMember(user) && next.getTimeout() > 0) 
            {
                idle = false;
                break;
            }
        }

        return idle;
    }

    public void scheduleSessionSweeper() {
        String sweeperName = "Session Sweeper";

        // cancel the job if it is running, then re-schedule it.
        CronJob[] jobs = Scheduler.getTaskList();
        for (int i = 0; i < jobs.length; i++) {
            if (sweeperName.equals(jobs[i].getName())) {
   
                // Any existing sweeper is cancelled first so rescheduling never leaves two
                // sweepers running.
                Scheduler.cancelTask(sweepSessionJob);
            }
        }

		// get the client time out value
		try {
			// If the property is missing or not a number, the current timeout is kept.
			long tmout = Long.valueOf(Config.getProperty("watt.server.clientTimeout")).longValue();
			setTimeout(tmout);
		} catch (Exception e ) {
			// (watt.server.clientTimeout) is invalid
			// just leave the current timeout value
		}

        // The sweep interval equals the session timeout and the sweep starts immediately.
        sweepSessionJob = new CronJob(sweeperName, this, 0, timeout);
		Scheduler.scheduleTask(sweepSessionJob);
    }

    /**
     * Clean internal tables for expired contexts.
     *
     */
    public void run() {

        Session next;
        User user;
        String ssnid;
        Enumeration<String> e = contexts.keys();
        while (e.hasMoreElements()) {
            ssnid = e.nextElement();
            next = contexts.get(ssnid);
			if ( next != null ) {
		
	            // check for session timeout
				String username = null;

	            user = next.getUser();
                if (user != null) {
	                username = user.getName();
	            }

				if ( next.hasExpired()) {

	                // the user has exceeded the user Inactivity timer
	            	// so remove the session.
					AuditLogManager.sessionLog(64, ssnid, username, next.getName(), next.getCalls(), next.getAge());

                    // Session expire will be generated whenever a session has expired due to idle time.
                    if (EventManager.hasSubscribers("com.wm.app.b2b.server.event.SessionExpireEvent")) {
                        SessionExpireEvent exevent = new SessionExpireEvent(ssnid, next.getCalls(), next.getAge());
                        EventManager.sendEvent(exevent);
                    }
					
					// An expired session is written to the shared cache before local deletion, so
					// its final version is stored.
					if ( ClusterManager.isCurrentlyClustered() ) {
						cacheSession(next);
					}

					// Update ILive data load
					ILiveUserManager.removeUser(user);
					// Deletion runs while keys are being enumerated. Hashtable key enumerations
					// tolerate this without failing.
					deleteContext(ssnid);
				}
            }
        }
    }

	// Return true if this is a current context
	public boolean isCurrent(String ssnid) {
		if (ssnid == null || ssnid.length() == 0) {
			return false;
	}

		return contexts.containsKey(ssnid);
		
	}

	// Store the session in the shared cache when the server is clustered.
    public void saveSession(Session session) {
		if ( ClusterManager.isCurrentlyClustered() )
			cacheSession(session);
	}
    
    /**
     * A session ID not held locally is ignored.
     */
    public void saveSession(String ssnid) {
		if ( ClusterManager.isCurrentlyClustered() ) {
 			Session sess = contexts.get(ssnid);

 			if ( sess != null )
	     		cacheSession(sess);
		}
	}

	public Session findSession(String oldSsnID) {
		if (oldSsnID == null) return null;
		// An old ID resolves only through a mapping made by mapSessionIDs within the last hour and
		// to a session still held locally.
		String newSsnID = _ids.get(oldSsnID);
		if (newSsnID == null) return null;
		return contexts.get(newSsnID);
	}

	public void mapSessionIDs(String oldSsnID, String newSsnID) {
		_ids.put(oldSsnID,newSsnID);
	}

	// Create and return a new Session with the specified name.
	public Session createContext(String name) {
		return createContext(timeout, name, null);
	}

	// Create and return a new Session with the specified name, socket, and client auth.
	public Session createContext(String name, Socket socket, String clientAuth) {
		return createContext(timeout, name, null, socket, clientAuth);
	}

	// Create and return a new Session with the specified name and user.
	public Session createContext(String name, User sessionUser) {
		return createContext(timeout, name, sessionUser);
	}

	// Create and return a new Session with the specified timeout.
	public Session createContext(long timeout, String name) {
		return createContext(timeout, name, null);
	}

	// Create and return a new Session with the specified timeout, name, user, socket, and client auth.
	public Session createContext(long timeout, String name, User sessionUser, Socket socket, String clientAuth) {
		return createContext(timeout, name, sessionUser, socket, clientAuth, true);
	}


	// Create and return a new Session with the specified timeout, name, user, socket, clientAuth and generateEvent flag.
	public Session createContext(long timeout, String name, User sessionUser, Socket socket, String clientAuth, boolean generateEvent) {

		User user = (sessionUser != null) ? sessionUser : InvokeState.getCurrentUser();
		if (user == null) {
			user = UserManager.getUser(null);
		}

		boolean isUsingLicenseSeat = false; 
		// Administrators bypass both the quiesce check and the license seat limit.
		if (!user.isAdministrator()) {
			// quiesced
			if (isQuiesced()) {
				JournalLogger.logCritical(57,14);
				return null;
			}

			// If no seat is available, no session is created and null is returned.
			if (!LicenseManager.addSeat()) {
				JournalLogger.logCritical(58,14);
				return null;
			}

			isUsingLicenseSeat = true;
		}

		// Create a unique identifier for this session
		String ssnid = UUID.generate();

		// Create the session
		Session newContext = new Session(ssnid, timeout, name, socket, clientAuth);
		newContext.setUsingLicenseSeat(isUsingLicenseSeat);
		contexts.put(ssnid, newContext);

		JournalLogger.logDebugPlus(5, LOCAL_SESSION_TABLE, 33, ssnid, CREATED_IN );
		
		//Start stats for this context
        Statistics.startSession();

		AuditLogManager.sessionLog(1, ssnid, user.getName(), name, 0, 0);

        if (generateEvent) {
            if (EventManager.hasSubscribers("com.wm.app.b2b.server.event.SessionStartEvent")) {
                SessionStartEvent sevent = new SessionStartEvent(ssnid, user.toString(), name);
                EventManager.sendEvent(sevent);
            }
        }

		// The new session becomes the current session of the calling thread.
		InvokeState.setCurrentSession(newContext);

		return newContext;
	}

	public Session createContext(long timeout, String name, User sessionUser) {
	    return createContext(timeout, name, sessionUser, true);
	}

    public Session createContext(long timeout, String name, User sessionUser, boolean generateEvent) {
        return createContext(timeout, name, sessionUser, null, null, generateEvent);
    }

    public void deleteContext(String ssnid) {

        if (ssnid == null) {
            return;
        }

        Session sess = contexts.get(ssnid);
        // Sessions with a timeout of 0 are never removed here, so they also survive the sweeper.
        if (sess == null || sess.getTimeout() == 0)
            return;

        // The remove result is checked separately from the earlier get. If another thread removed
        // the entry in between, the event is still sent, but seat, stats and audit cleanup are
        // skipped.
        Session deletedSess = contexts.remove(ssnid);

        EventManager.sendEvent(new SessionEvent(sess, 3));

        if (deletedSess == null) {
            return;
        }

        JournalLogger.logDebugPlus(5, LOCAL_SESSION_TABLE, 33,  ssnid, REMOVED_FROM );

        User user = sess.getUser();
        // A seat is released only if this session took one, so administrators and restored
        // sessions stay balanced.
        if (sess.isUsingLicenseSeat()) {
            LicenseManager.releaseSeat();
            sess.setUsingLicenseSeat(false);
        }

        // Tell ILive that the user's container must release any resources associated with the user.
        ILiveContainerUserManager.removeUser(user);

        // request reauthentication for the removed session
        try {
            sess.requestReauthentication();
        } catch (IOException ioe) {
            JournalLogger.log(9998, 33, ioe);
        }

        //End stats of this session
        Statistics.endSession(sess.getStart().getTime());
        if (sess.isStateful() && !sess.isDiagnostic()) {
            Statistics.endStatefulSession(sess.getStart().getTime());
        }

        String username = null;
        if (user != null) {
            username = user.getName();
        }

        AuditLogManager.sessionLog(2, ssnid, username, sess.getName(), sess.getCalls(), sess.getAge());

        // Session end will be generated whenever any session is terminated for any reason.
        if (EventManager.hasSubscribers("com.wm.app.b2b.server.event.SessionEndEvent")) {
            SessionEndEvent eevent = new SessionEndEvent(sess, ssnid, sess.getCalls(), sess.getAge());
            EventManager.sendEvent(eevent);
        }

        // un-register the session from the remote HTTP event handler
        // if there are shutdown event subscribers
        if (EventManager.hasSubscribers("com.wm.app.b2b.server.event.ShutDownEvent")) {
            HTTPMessageHandler.getRemoteHTTPEventHandler().unregisterShutdownEvent(ssnid);
        }
    }

    // kill the session with the ssnid, to prevent session reuse!
    public void killContext(Session ssn) {
        if (ssn != null) {
            String ssnid = ssn.getSessionID();
            deleteContext(ssnid);

            if (ssn.isInSharedCache()) {
                // The shared cache entry is removed only if this session was stored there; the
                // String overload always tries.
                removeFromCache(ssnid);
            }
        }
    }

    // kill the session with the ssnid, to prevent session reuse!
    public void killContext(String ssnid) {
        if ((ssnid != null) && !ssnid.isEmpty()) {
            deleteContext(ssnid);
            removeFromCache(ssnid);
        }
    }

    private void removeFromCache(String ssnid) {
        try {
            // Removal is skipped when the store has been closed. Cache errors are logged, not
            // thrown.
            if (_ehSessionCache != null) {
                // remove the context from the shared cache
                _ehSessionCache.remove(ssnid);
            }
        } catch (Exception ex) {
            JournalLogger.log(9998, 33, ex);
        }
    }

    /*
     * Update stats, audit log and start event for a session restored from the cache.
     */
	private void beginStatsForContext(String ssnid, String sessionName) {

		// The audit log and event use the thread's current user, or the default user, not the
		// restored session's user.
		User user = InvokeState.getCurrentUser();
		if ( user == null) {
			user = UserManager.getUser(null);
		}

		//Start stats for this context
        Statistics.startSession();
		// log audit msg
		AuditLogManager.sessionLog(1, ssnid, user.getName(), sessionName, 0, 0);
		if (EventManager.hasSubscribers("com.wm.app.b2b.server.event.SessionStartEvent")) {
			SessionStartEvent sevent = new SessionStartEvent(ssnid, user.getName(), sessionName);
			EventManager.sendEvent(sevent);		
		}
	}


    /**
     * Method returns the percentage value entered in the config for warning the user that they are near
     * the limit of how many stateful sessions they can have running at any particular time.  If the value
     * is not a proper entry or not in the config, then the default of 25% is returned.
     * @return int
     */
    private int getStatefulSessionWarningPercentage() {
        return Integer.getInteger("watt.server.session.stateful.warning", 25).intValue();
    }

    // Determine the number of stateful sessions allowed to be running before we start displaying warning
    // messages to the log that the user is running close to the maximum number of stateful sessions, and will
    // soon be denied further stateful sessions.  The default warning percentage is 25%.
    private long getStatefulSessionWarning() {
        long max = getStatefulSessionMax();
        float percentage = (float)getStatefulSessionWarningPercentage() / 100.0f;
        // The warning threshold is the maximum minus the warning percentage of it. For example, a
        // maximum of 1000 and 25% gives 1000 - 250 = 750 running stateful sessions before warnings
        // start.
        return Math.round((max - (max * percentage)));
    }
    
    /**
     * Method gets the maximum number of stateful sessions allowed.
     *     
     * @return long the maximum number of stateful sessions allowed.
     */
    public static long getStatefulSessionMax()
    {
        long limit = Long.getLong("watt.server.session.stateful.max", 0).longValue();
        boolean limitEnabled = Boolean.getBoolean("watt.server.session.stateful.enableLimit");
        // A zero limit or a disabled limit both fall back to the number of licenses in the key.
        if (limit == 0 || !limitEnabled) {            
            // no limit, use license limit
            limit = KeyInfo.getLicenses();            
        } 
        return limit;
    }
    
    /**
     Method determines if stateful sessions are exceeded and a warning message should be logged or
     stateful sessions have reached the limit, and we should therefore throw an exception to the 
     client so that they are aware of this situation.
     */
    public void validateNumberOfStatefulSessions(boolean serviceIsStateful) throws AccessException
    {
        if (serviceIsStateful) {
            // This is a stateful service, so check to see if we have not
            // exceeded the number of allowed stateful sessions.
            long runningStatefulSessions = Statistics.getConnsStateful();
            
            // Get the enableLimit property.
            boolean statefulThrottleEnabled = Config.getBooleanProperty(true, "watt.server.session.stateful.enableLimit");
            if (statefulThrottleEnabled) {
                // check the warning level for throttling warning messages
                long warningLevel = getStatefulSessionWarning();
                if (runningStatefulSessions >= warningLevel) {
                    // calculate number of available stateful sessions.
                    long availableSessions = getStatefulSessionMax() - runningStatefulSessions - 1;
                    if (availableSessions < 0 )
                        availableSessions = 0; // out of stateful sessions

                    // The logged figure is the used share that triggers the warning, so a warning
                    // percentage of 25 logs 75.
                    Object[] args = new Object[] {Integer.valueOf(100 - getStatefulSessionWarningPercentage()), Long.valueOf(availableSessions)};

                    // log it! Unless level 5 logging is enabled, log this warning at most once a minute.
                    if (JournalLogger.isLogEnabled(12, 5)) {
                        JournalLogger.log(27, 12, 5, args);
                    } else {
                        // Once no sessions are left the message is raised to level 1; otherwise it
                        // is logged at level 2.
                        int logLevel = (availableSessions < 1) ? 1 : 2;
                        long currentTime = System.currentTimeMillis();
                        // Without level 5 logging, at most one warning is written per minute. The
                        // next allowed time is pushed one minute past the current one.
                        if (currentTime > nextSessionThrottleLogTime.get()) {
                            nextSessionThrottleLogTime.set(currentTime + ONE_MINUTE);
                            JournalLogger.log(27, 12, logLevel, args);
                        }
                    }
                    
                    
                }
            }
            
            // This limit check runs even when throttling is disabled. In that case the maximum
            // comes from the license count.
            if (runningStatefulSessions >= getStatefulSessionMax())
            {                
                JournalLogger.log(26, 12, 5);
                throw new AccessException(AccessExceptionBundle.class, AccessExceptionBundle.NOT_ACCEPT_REQS, "");                
            }            
        }
    }
    
    // called by the session cache event listener to inform this session manager
    // that someone has updated the session cache.
     public void entryUpdated(Values ssnVals) {

    	 // node name is stored in the session data (SERVER_NAME_KEY). Ignore
    	 // the changes this server made itself
    	String originatingServer = ssnVals.getString(SERVER_NAME_KEY);
		// Cache updates carry the node name of the writer. Updates this node made itself are
		// ignored, so they are not applied twice.
		if ( originatingServer != null && originatingServer.equals(ClusterManager.getNodeName())) {
			return;
		}

    	Session ssn = null;
    	try {
    		//load the cached session just to refresh from the system
    		ssn = sessionFromValues(ssnVals);
    		// Only sessions already present locally are replaced. A cached session unknown here is
    		// not added by this path; getSession loads those on demand.
    		refreshSession(ssn);
    	} catch (Exception e) {
    		if ( ssn != null ) {
	    		Object[] args =  new Object[] { ssn.getSessionID(), e.getMessage() };
	    		JournalLogger.logError( CANT_FORMAT_SESS, 33, args);
    		}
    	} 
    }
	
    // Update the memory table with the cached session if it is more current than the local one.
    // Returns the session that is in effect.
    private Session refreshSession(Session cachedSsn) {

		Session localSsn = contexts.get(cachedSsn.getSessionID());

		// return the more up-to-date session info. 
		if ( localSsn != null && cachedSsn != null ) {
			// The cached copy wins only when it is more current than the local one.
			if ( cachedSsn.isMoreCurrent(localSsn)) {
				localSsn = cachedSsn;
				contexts.put(localSsn.getSessionID(), localSsn); 
				JournalLogger.logDebugPlus(5, LOCAL_SESSION_TABLE, 33, localSsn.getSessionID(), UPDATED_IN );
			}
		}		

		return localSsn;
    }


}
