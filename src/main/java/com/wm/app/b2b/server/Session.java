package com.wm.app.b2b.server;

import com.zallador.g11n.util.JavaLocale;
import com.zallador.g11n.util.iContext;
import com.wm.app.b2b.server.cluster.ClusterManager;
import com.wm.lang.ns.NSName;
import com.wm.net.HttpContext;
import com.wm.util.Values;

import iaik.security.ssl.SSLSocket;

import java.io.IOException;
import java.net.Socket;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;

import javax.security.auth.Subject;

/**
 * The session class. Represents a session as seen internally by
 * Integration Server.  Also defines the interface between public and
 * private versions of StateManager.
 */
public class Session extends Values implements Cloneable
{
    public static final String STATEFUL_SESSIONS_CURRENT = "connStatefulSessionsCurrent";
    public static final String STATEFUL_SESSIONS_PEAK    = "connStatefulSessionsPeak";
    public static final String STATEFUL_SESSIONS_LIMIT   = "connStatefulSessionsLimit";
    
    static final long serialVersionUID = 1L;
    
    // session fate values definition
    public static final int FATE_NO_SESSION = -1;
    public static final int FATE_NEW_NO_SID = 0;        // new session provided (no sid)
    public static final int FATE_NEW_BAD_SID = 10;      // new session provided (bad sid presented)
    public static final int FATE_EXISTING = 20;         // existing session matching sid found
    public static final int FATE_RESTORED = 30;         // session restored from cluster state manager
    
    /**
     * The key name which holds session Locale.
     */
    public static final String ENVELOPE_LOCALE_KEY = "locale";

    public static Locale locale = null;
    /**
     * The default locale is set only when watt.server.defaultLanguage is present; then a missing
     * watt.server.defaultCountry falls back to "US". Without the language property, locale stays
     * null and sessions get a plain iContext.
     */
    static
    {
        Properties p;

        p = System.getProperties();
        if(p.getProperty("watt.server.defaultLanguage") != null)
        {
            locale = new Locale(p.getProperty("watt.server.defaultLanguage", "en"),
                                p.getProperty("watt.server.defaultCountry",  "US"));
        }
    }

    /**
     * This is read once per instance at construction, so a later change in cluster awareness has
     * no effect on sessions that already exist.
     */
    boolean clusterAware = ClusterManager.isClusterAware();
    
    /**
     * Enum defining the three possible session types for triggers.
     */
    public enum TriggerSessionType
    {
        /** Not a trigger session type, session isn't for trigger */
        NotForTrigger,
        /** Session reused across executions */
        Reusable,
        /** Separate session for each execution */
        PerExecution
    };
    
    /**
     * Authentication mode being used.  May be "none", "request", or "require"
     */
    String clientAuth;
    
    /**
     * Whether the last authentication has failed for this session.
     */
    boolean lastAuthFailed = false;
    
    Socket socket;
    javax.security.auth.Subject jaasSubject;

    /**
     * Has this session been created by 'reverseInvoke' service?
     */
    boolean fromReverseInvoke = false;
    /**
     * Hot Deploy - Is this session statefull?
     */
    boolean isStateful = false;
    
    /**
     * Is this session used to support diagnostic log?
     */
    boolean isDiagnostic		= false;
    
    /**
     * The name of this session.
     */
    String name;

    /**
     * This is the external session ID (really called session key).
     */
    String ssnid;

    /**
     * The start time: the time this session was created or restored.
     */
    Date start;

    /**
     * The current user representing this session.
     */
    User user;

    /**
     * The last time this session was accessed.
     * Set equal to 'start' when this session is created.
     */
    long lastCall;

    /**
     * Maximum session lifetime in milliseconds. e.g 360000 (6 minutes)
     * timeout only makes sense in relation to the last time the session was accessed.
     */
    long timeout;

    /**
     * The number of times this session has been used to identify a connection to the server.
     */
    int calls;

    /**
     * Represents an internal iContext to represent locale. 
     */
    private iContext ic;

    // Time after which an unchanged session is marked modified again so that
    // it gets replicated to the cluster.
    private long clusterUpdate;

    /* if this session object is just created (and never used) */
    private boolean firstTimeUsed = true;

    /* if this session object is shared between threads (from an earlier webapp call) */
    private boolean inSharedCache = false;
    
    /** Does this session's user currently occupy a license seat? */
    private boolean isUsingLicenseSeat = false;

    private String authorizationData;

    /**
     * Defines the session's trigger type.
     */
    private TriggerSessionType triggerSessionType = TriggerSessionType.NotForTrigger;
    
    /**
     * This flag is set if this Session object has been modified and should be replicated.
     */
    private boolean dirty;

    // allow this session ID to be sent back to Client (1=no, 2=yes, 0=JMS)
    private int allowRedir;

    /*
     * Internal flag that indicates that this session has been restored
     * from the Cluster State Manager.
     */
    boolean restored;

    private int sessionFate;

    /** Keep session on current server */
    private boolean keepSession;
    
    public Session(String ssn)
    {
        this(null, 0, ssn);
    }

    public Session(String ssn, long tmout, String name, Socket s, String ca)
    {
        Date now;

        this.user    = InvokeState.getCurrentUser();
        this.ssnid   = ssn;
        this.timeout = tmout;
        this.name    = name;
        this.socket  = s;
        this.clientAuth = ca; // may be "none", "request", or "require"

        this.start   = now = new Date();
        this.lastCall = now.getTime();
        this.calls   = 0;
        this.ic      =
                locale == null ?
                new iContext() :
                    new iContext(locale);
                this.restored=false;
                this.keepSession = false;
                this.allowRedir = 2;
                // A new session starts at version 0; isMoreCurrent compares only this number, so
                // each replicated change must bump it through incrVersion.
                this.version = 0;
                if (clusterAware) setNextClusterUpdate();
                // A new session is marked dirty so the first save replicates it to the cluster.
                setModified();
    }

    public Session(String ssn, long tmout, String name)
    {
        this(ssn, tmout, name, null, null);
    }
    /**
     * Return the current locale for this Session, taken from the iContext.
     *
     * @return locale Locale Object representing session locale
     */
    public Locale getLocale()
    {
        return ic.getJavaLocale(true);
    }
    
    /**
     * Computes the next update for the cluster.
     */
    private void setNextClusterUpdate()
    {
		// The values are minutes turned into milliseconds. With the defaults, 60 and 10, delta is
		// 50 minutes: an unchanged session is saved again well before the cluster copy times out.
		// When the cluster timeout is not larger but still over 1 minute, delta is that timeout
		// less 1 minute, e.g. 5 becomes 4. Otherwise delta stays 1 minute.
		long clusterTimeoutMillis = 1000L * 60 * Long.getLong("watt.server.cluster.SessTimeout", 60L).longValue();
		long localTimeoutMillis = 1000L * 60 * Long.getLong("watt.server.clientTimeout", 10L).longValue();
		long delta = 1000 * 60;  //1 minute
		
		if (clusterTimeoutMillis > localTimeoutMillis) {
			delta = clusterTimeoutMillis - localTimeoutMillis;
		}
		else if (clusterTimeoutMillis > 60000) {
			delta = clusterTimeoutMillis - 60000;
		}
    	
    	clusterUpdate = System.currentTimeMillis() + delta;
    }
    
    /**
     * Set the locale of the session.
     *
     * @param l the locale
     */
    public void setLocale(Locale l)
    {
        iContext tmp;

        tmp = JavaLocale.toIContext(l);
        if(!ic.matches(tmp))
        {
            dirty = true;
            ic = tmp;
        }
    }
    
    
    /**
     * Returns the iContext of the session holds.
     */
    public iContext getIContext()
    {
        return ic;
    }
    
    /**
     * Sets the iContext of the session with specified change.
     */
    public void setIContext(iContext change)
    {
        // A null context is replaced by a default iContext so getLocale and toString never
        // dereference null.
        if(change == null)
        {
            ic = new iContext();
        } else
        {
            ic = change;
        }
    }
    
    /**
     * Sets this context's iContext with specified locale string.
     */
    public void setIContext(String l)
    {
        iContext tmp;

        tmp = new iContext(l);
        if(!tmp.matches(ic))
        {
            dirty = true;
        }
        // ic is always replaced, even when it matches; only a real change marks the session dirty.
        ic    = tmp;
    }

    /**
     * Return the Session name.
     *
     * @return name the name of the session.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Return the ssnid for internal use.
     *
     * @return the unique ID of the session
     */
    public String getSessionID()
    {
        return ssnid;
    }

    /**
     * Return the age of the Session.
     *
     * @return age the age of the Session
     */
    public long getAge()
    {
        return System.currentTimeMillis() - start.getTime();
    }

    /**
     * Return the start Date of the Session.
     *
     * @return date the data of the session start time.
     */
    public Date getStart()
    {
        return start;
    }

    /**
     * Set the starting Date.
     *
     * @param val the time the session was started
     */
    public void setStart(Date val)
    {
        this.start = val;
    }

    /**
     * Return the User of the Session.
     *
     * @return user the user the session is using
     */
    public User getUser()
    {
        return user;
    }

    /**
     * Set the User.
     *
     * @param user the user object to set.
     */
    public void setUser(User user)
    {
        // The user is replaced only when none is set or the new non-null user has a different
        // name, compared without case. Passing null never clears an existing user, and a same-name
        // user object is not swapped in.
        if (this.user == null || user != null && !user.getName().equalsIgnoreCase(this.user.getName()))
        {
            this.user = user;
            dirty = true;
        }
    }

    /**
     * Return the last time this Session was used.
     *
     * @return lastCall the last time used by the Session
     */
    public long getLast()
    {
        return lastCall;
    }

    /**
     * Set the last time of use for the Session.
     *
     * @param val the time value
     */
    public void setLast(long val)
    {
        // lastCall and calls do not set dirty; access tracking alone does not force cluster
        // replication. update relies on the clusterUpdate deadline for that.
        if (val != lastCall) 
        {
            lastCall = val;
        }
    }

    /**
     * Return the Session timeout in milliseconds.
     *
     * @return timeout in milliseconds
     */
    public long getTimeout()
    {
        return timeout;
    }

    /**
     * Set the timeout for this Session.
     *
     * @param tmout the timeout value of the Session
     */
    public void setTimeout(long tmout)
    {
        if (tmout != timeout) 
        {
            dirty = true;
        }
        timeout = tmout;
    }

    /**
     * Return the number of calls in this Session.
     *
     * @return calls the calls so far
     */
    public int getCalls()
    {
        return calls;
    }

    /**
     * Set the number of calls.
     *
     * @param val numder of calls
     */
    public void setCalls(int val)
    {
        if (calls != val) 
        {
            calls = val;
        }
    }

    // Hot Deployment
    public boolean isStateful()
    {
    	return isStateful;
    }

    public boolean isDiagnostic()
    {
        return isDiagnostic;
    }

    public void setStateful(boolean statefulFlag)
    {
        isStateful = statefulFlag;
    }
	
	public void setDiagnostic(boolean diagnosticFlag)
	{
		isDiagnostic = diagnosticFlag;
	}
	
    public boolean isInSharedCache()
    {
    	return inSharedCache;
    }
    
    public void setInSharedCache(boolean shared)
    {
    	inSharedCache = shared;
    }
    
    /** Does this session's user currently occupy a license seat? */
    public boolean isUsingLicenseSeat()
    {
        return this.isUsingLicenseSeat;
    }
    
    /** Mark/unmark this session as one which uses a license seat. */
    public void setUsingLicenseSeat(boolean isUsingLicenseSeat)
    {
        this.isUsingLicenseSeat = isUsingLicenseSeat;
    }
    // Hot Deployment - end

    /**
     * Update the Session.
     */
    public void update()
    {
        calls++;
        long now = System.currentTimeMillis();
        lastCall = now;
        if (clusterAware)
        {
			// Past the deadline an unchanged session is marked modified, so the next save
			// refreshes its cluster copy before it expires there.
			if (now > clusterUpdate) {
				setModified();
			}
        }
    }

    /**
     * A deep copy of this session context.
     *
     * @return a deep copy of this context.
     */
    public synchronized Object clone()
    {
        Session ctx;
        // The name is passed as the single argument, which that constructor takes as the session
        // ID; the real ssnid is copied below. Nested Session and Values entries are cloned, other
        // entries are shared, and ic, user and jaasSubject are shared references. The clone also
        // gets a fresh dirty flag and version 0, which are not copied.
        ctx = new Session(name);
        {
            String k;
            Object o;
            Enumeration e;
    
            e = keys();
            while(e.hasMoreElements())
            {
                k = (String)e.nextElement();
                o = get(k);
                if(o instanceof Session)
                {
                    ctx.put(k, ((Session)o).clone());
                } else
                if(o instanceof Values)
                {
                    ctx.put(k, ((Values)o).clone());
                } else
                {
                    ctx.put(k, o);
                }
            }
        }
        ctx.ssnid = ssnid;
        ctx.start = start;
        ctx.user  = user;
        ctx.lastCall = lastCall;
        ctx.timeout = timeout;
        ctx.calls = calls;
        ctx.ic = ic;
        ctx.jaasSubject = jaasSubject;
        return ctx;
    }

    /** Keep session on current server */
    public final boolean isKeepSession()
    {
    	return keepSession;
    }

    public final void setKeepSession()
    {
    	keepSession = true;
    }

    /**
     * Check if this session was just created at server side.
     *
     * @return true this session was just created
     */
    public final boolean isNewSession()
    {
        return (sessionFate == FATE_NEW_NO_SID) || (sessionFate == FATE_NEW_BAD_SID);
	}

    /**
     * Check if this session's Session Key was provided by client but session not found.
     *
     * @return true this session was created since client presented a bad session key
     */
    public final boolean badSidPresented()
    {
        // A restored session also counts as a bad SID, since the client's key was not found
        // locally.
        return (sessionFate == FATE_NEW_BAD_SID) || (sessionFate == FATE_RESTORED);
	}

    /**
     * Check if this session has been restored "from cluster state manager" since it was not found locally.
     *
     * @return true this session was restored from cluster
     */
    public final boolean isRestoredSession()
    {
        return sessionFate == FATE_RESTORED;
    }
    
    /**
     * Get session fate value.
     * 
     * @return session fate value.
     */
    public int getSessionFate()
    {
    	return sessionFate;
    }
    
    /**
     * Set trigger session's type.
     * 
     * @param type new type
     */
    public void setTriggerSessionType(TriggerSessionType type)
    {
        triggerSessionType = type;
    }
    
    /**
     * Get trigger session's type.
     * 
     * @return trigger session's type
     */
    public TriggerSessionType getTriggerSessionType()
    {
        return triggerSessionType;
    }
    
    /**
     * Set session fate.
     * 
     * @param fate The session fate.
     */
    public void setSessionFate(int fate)
    {
    	sessionFate = fate;
    }
    
    /**
     * Return a printable String representation of the context and Values.
     *
     * @return a String describing the Session
     */
    public String toString()
    {
        StringBuilder buff;

        try
        {
            buff = new StringBuilder();
             buff.append("Name: ").append(name).append(" ");
             buff.append("ID: ").append(ssnid).append(" ");
             buff.append("Date: ").append(start).append(" ");
             buff.append("User: ").append(user != null ? user.toString() : "<none>").append(" ");
             buff.append("lastCall: ").append(lastCall).append(" ");
             buff.append("timeout: ").append(timeout).append(" ");
             buff.append("Calls: ").append(calls).append(" ");
             // No separator follows the locale text, so it runs into "Values:". Any exception
             // while building the text makes this return null.
             buff.append("iContext(Locale): ").append(ic.getRfc3066()); 
             buff.append("Values: ").append(super.toString()).append(" ");	
             buff.append("Session fate: ").append(getSessionFate()); 
            return buff.toString();
        }
        catch (Exception e)
        {
            return null;
        }
    }
    

    /**
     * Add a new value to this context's Values.
     *
     * @param anyd the value to add
     */
    public synchronized Object put(Object anyd)
    {
        dirty = true;
        return super.put(anyd);
    }

    /**
     * Add a new string value to this context's Values.
     *
     * @param val the value to add
     * @param key the key to use
     */
    public synchronized Object put(String key, Object val)
    {
        dirty = true;
        return super.put(key, val);
    }
    
    /**
     * Stores a value without setting dirty, for server bookkeeping that should not by itself
     * trigger replication.
     */
    public synchronized Object putClean(String key, Object val)
    {
        return super.put(key, val);
    }
    
    /**
     * Add a new int value to this context's Values.
     *
     * @param val the value to add
     * @param key the key to use
     */
    public Object put(String key, int val)
    {
        dirty = true;
        return super.put(key, val);
    }

    /**
     * Add a new long value to this context's Values.
     *
     * @param val the value to add
     * @param key the key to use
     */
    public Object put(String key, long val)
    {
        dirty = true;
        return super.put(key, val);
    }

    /**
     * Remove a key/value pair from this context's Values.
     *
     * @param key the key to remove
     * @return key/value the value of the removed key
     */
    public synchronized Object remove(String key)
    {
        dirty = true;
        return super.remove(key);
    }

    /**
     * Rename a key of Values.
     *
     * @param key the key name to change
     * @param new_key the key name to replace the key name with
     */
    public synchronized void renameKey(String key, String new_key)
    {
        dirty = true;
        super.renameKey(key, new_key);
    }

	/**
	 * Insert contents of another instance of Values into this instance.
	 *
	 * @param v2 the source Values object
	 * @return this instance of Values with contents of v2
	 */
    public Values copyFrom(Values v2)
    {
        dirty = true;
        return super.copyFrom(v2);
    }

	/**
	 * Insert contents of a hashtable into this instance.
	 *
	 * @param v2 the source hashtable object
	 * @return this instance of Values with contents of v2
	 */
    public Values copyFrom(Hashtable v2)
    {
        dirty = true;
        return super.copyFrom(v2);
    }

    protected void requestReauthentication() throws IOException
	{
		// don't force termination of this session if it was created from an
		// inbound invoke.
		if (fromReverseInvoke == true) {
			return;
		}
		
		// For the time being at least only SSL supports authentication of clients
		
		boolean closeSocket = false;
		if (socket != null && usingSSL())
		{
			if ("require".equals(clientAuth))
			{
				// force termination of this session, because once the first request
				// has been made from the client, no further requests will be allowed
				closeSocket = true;
			}
			else if ("request".equals(clientAuth))
			{
				// force termination of this session if authentication was performed using username/password,
				// as opposed to client certificates.
				if (UserManager.getDefaultUser() != getUser())
				{
					closeSocket = true;
				}
			}
		}
		if (closeSocket)
		{
			InvokeState state = InvokeState.getCurrentState();
			if (state != null)
			{
				state.setCloseSocket(true);
			}
		}
	}


	/**
	 * Determine if this session's socket connection should be terminated.
	 * This method might be called before a user is associated with the session
	 *
	 * @return True if this session's socket connection should be terminated.
	 * @see Session#requestReauthentication
	 */
	public boolean shouldSocketConnectionBeClosed()
	{
		// For the time being at least only SSL supports authentication of clients

		if (socket != null && usingSSL())
		{
			if ("require".equals(clientAuth))
			{
				// force termination of this session, because once the first request
				// has been made from the client, no further requests will be allowed
				return true;
			}
			else if ("request".equals(clientAuth))
			{
				// force termination of this session if authentication was performed using username/password,
				// as opposed to client certificates.
				if (UserManager.getDefaultUser() != getUser())
				{
					return true;
				}
			}
		}
		return false;
	}


    public synchronized void clearModified()
    {
        dirty = false;
    }

	// Returns true only when changes have actually been made to this session,
	// so that it is saved to the cluster only then.
    public synchronized boolean isModified()
    {
        return dirty;
    }
    
    public synchronized void setModified()
    {
        dirty = true;
    }

    public synchronized void save()
    {
        if (clusterAware && isModified())
        {
			// The deadline is reset and dirty cleared only after a successful save; if saveContext
			// throws, the session stays dirty and is tried again next time.
			StateManager.saveContext(this);
			setNextClusterUpdate();
            clearModified();
        }
    }
    
    /*
     * Determine if our session is more recent then the cached one.
     * This comparison only using version number.
     */
    public boolean isMoreCurrent(Session oldsession)
    {
        return version > oldsession.getVersion();
    }

    /*
     * The session version number
     */
    int version; // not synchronized

    public int getVersion()
    {
        return version;
    }

    public void setVersion(int vers)
    {
        this.version = vers;
    }

    public synchronized void incrVersion()
    {
        this.version++;
    }

    public boolean getRestored()
    {
        return restored;
    }

    public void setRestored(boolean isRestored)
    {
        restored = isRestored;
    }

    public boolean hasExpired()
    {
        long last = getLast();
        long tmout = getTimeout();

        // A timeout of zero or less means the session never expires.
        return tmout > 0 && (System.currentTimeMillis() - last) >= tmout;
    }

    /*
     * Allow this session id to be sent back to Client?
     * (1=no, 2=yes, 0=inhibit for redirect but allow for JMS)
     */
    public int getAllowRedir() { return allowRedir; }
	public void setAllowRedir(int level)
    {
        allowRedir = level;
		// Level 1 removes the $CMSTICKY entry with putClean so turning off stickiness does not
		// mark the session modified.
		if (level == 1) putClean("$CMSTICKY", null); // no sticky
    }
	public void setAllowRedir(boolean allow)
    {
        // false maps to 0, not 1: the ID is withheld from redirects but still allowed for JMS.
        allowRedir = (allow? 2: 0);
    }

    /**
     * Are we using SSL?
     */
    public boolean usingSSL() {
    	if (socket instanceof SSLSocket || socket instanceof javax.net.ssl.SSLSocket) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
    /**
     * Set the last known authentication result of this session.
     * Used for reauthentication purposes.
     */
    public void setLastAuthFailed(boolean failed) {
    	lastAuthFailed = failed;
    }
    
    /**
     * Was the last request to pass the reauthentication fail?
     */
    public boolean lastAuthFailed() {
    	return lastAuthFailed;
    }
    
    public void setJaasSubject(javax.security.auth.Subject subject) {
    	this.jaasSubject = subject;
    }
    
    /**
     * Lookup the subject object which represents the current caller's identity.
     * Uses the subject set in the authentication process, if none has been set,
     * then we generate it in AuthenticationManager.createJaasSubject(User).
     * @return javax.security.auth.Subject
     */
    public javax.security.auth.Subject getJaasSubject() {
    	
		// A subject is built lazily from the current user and cached; with no user this returns
		// null and nothing is cached.
		if (this.jaasSubject == null && getUser() != null) {
			this.jaasSubject = AuthenticationManager.createJaasSubject(getUser());
		}
		
		return this.jaasSubject;
    }

    public void setAuthorizationData(String authData)
    {
        this.authorizationData = authData;
    }

    public String getAuthorizationData()
    {
        return this.authorizationData;
    }
    
    /**
     * Perform a service call as a specific user impersonating this context.
     *
     * @param user the user to run as
     * @param svcName the service to perform
     * @param in the input values to the service
     * @return the output values of the service
     * @exception Exception if the service fails somehow
     */
    public Values invoke(User user, NSName svcName, Values in)
        throws Exception
    {
        SessionInvoke t = new SessionInvoke(this, user, svcName, in);
        return invoke(t);
    }

    public Values invoke(SessionInvoke sessInv)
    	        throws Exception
    {
        synchronized(sessInv)
        {
            // The target starts while this thread holds the monitor of sessInv; its notify cannot
            // run until wait releases that monitor, so the signal cannot be lost. A spurious
            // wakeup would still return early, with out possibly null.
            ThreadManager.runTarget(sessInv);
            try
            {
                sessInv.wait();
            }
            catch(Exception e)
            {
                Server.logError(e);
            }
        }
        if(sessInv.error != null)
        {
            throw sessInv.error;
        } 
        else
        {
            return sessInv.out;
        }
    }
    
    /**
     * Set variable indicating if this session is first time used (brand new) or not.
     */
    public void setFirstTimeUsed(boolean firstTimeUsed)
    {
        this.firstTimeUsed = firstTimeUsed;
    }
    
    /**
     * Return variable indicating if this session is first time used (brand new) or not.
     */
    public boolean isFirstTimeUsed()
    {
        return this.firstTimeUsed;
    }

    public boolean isFromReverseInvoke()
    {
        return this.fromReverseInvoke;
    }
    
    public void setFromReverseInvoke(boolean fromReverseInvoke)
    {
        this.fromReverseInvoke = fromReverseInvoke;
    }

    public static HttpContext getHttpContext(boolean createNew, String jsess)
    {
        Session ssn = null;
        if (!createNew)
            ssn = InvokeState.getCurrentSession();
        if (ssn == null)
            ssn = StateManager.createContext(jsess);

        // A new HttpContext is stored through put, which marks the session dirty. Callers always
        // get a clone, so their changes never reach the stored context.
        HttpContext ctx = (HttpContext)ssn.get("http-ctx");
        if (ctx == null) {
            ctx = new HttpContext();
            ssn.put("http-ctx", ctx);
        }
        return ctx.getClone();
    }

    public void setSocket(Socket socket)
    {
        this.socket = socket;
    }
    
    public void setDirty(boolean isDirty)
    {
        this.dirty = isDirty;
    }
}
