package com.wm.app.b2b.server;

import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.util.Enumeration;

/**
* A static wrapper for SessionManager.
*/
public class StateManager
{
	/**
	 * Null until init succeeds; every delegate below throws NullPointerException if it is called
	 * before that or after a failed create.
	 */
	private static SessionManager sessionmgr = null;

	/**
	* Initialize the static class
	*/
	public static void init()
	{
		try
		{
			// A failure is logged but not rethrown, so startup carries on with no session manager.
			sessionmgr = SessionManager.create();
		}
		catch (Exception e)
		{
			JournalLogger.logCritical( 9998, 25, e.getMessage());
			AuditLogManager.errorLog(e);
		}

		// Logged even when creation failed.
		JournalLogger.logInfo(8, 25);
	}

	/**
	* Terminate the static class
	*/
	public static void terminate()
	{
		sessionmgr.shutdown();
	}

	/**
	* Get the default session timeout in milliseconds.
	*
	* @return	the timeout value in milliseconds.
	*/
	public static long getTimeout()
	{
		return sessionmgr.getTimeout();
	}

	/**
	* Set the default session timeout in milliseconds.
	*
	* @param	tm	Session timeout.
	*/
	public static void setTimeout( long tm )
	{
		sessionmgr.setTimeout( tm );
	}


	/**
	* Set the quiesced attribute.
	*
	* @param	b 	true to disable session creations
	*/
	public static void setQuiesced( boolean b )
	{
		sessionmgr.setQuiesced( b );
	}

	/**
	* Determine whether the session manager is quiesced.
	*
	* @returns	true - if the session manager is quiesced
	*			false - otherwise
	*/
	public static boolean isQuiesced()
	{
		return sessionmgr.isQuiesced();
	}

	/**
	* Returns the number of sessions in the state manager.
	*
	* @returns	the number of sessions in the state manager.
	*/
	public static int getNumContexts()
	{
		return sessionmgr.getNumContexts();
	}

	/**
	* Get the session for the given session identifier.
	*
	* @param	ssnid	The session id.
	*
	* @returns	The session or null if there is no session.
	*/
	public static Session getSession( String ssnid )
	{
		return sessionmgr.getSession( ssnid );
	}

	/**
	* Returns the session IDs of all the sessions in the state manager.
	*
	* @returns	session IDs of all the sessions in the state manager.
	*/
	public static Enumeration getSessionIDs()
	{
		return sessionmgr.getSessionIDs();
	}

	/**
	* Determines whether the session manager is idle.
	*
	* @return	true, if the session manager is idle, otherwise, false.
	*/
	public static boolean isIdle()
	{
		return sessionmgr.isIdle();
	}
	/**
	* 
	* This method is used to determine whether there is a session with a
	* given sessionid
	*
	* @param	ssnid	The session id to check
	*
	* @return	true if the session is current.
	*/
	public static boolean isCurrent(String ssnid)
	{
		return sessionmgr.isCurrent( ssnid );
	}

	/**
	* Creates a context for the session.
	*
	* @param	name 	Session name.
	*
	* @returns	session created.
	*/
	public static Session createContext( String name )
	{
		return sessionmgr.createContext( name );
	}

	/**
	* Creates a context for the session.
	*
	* @param	name		Session name.
	* @param	sessionUser			User or null.
	*
	* @returns	session created.
	*/
	public static Session createContext( String name, User sessionUser )
	{
		return sessionmgr.createContext( name, sessionUser );
	}

	/**
	* Creates a context for the session.
	*
	* @param	timeout		Session timeout in milliseconds.
	* @param	name 	Session name.
	*
	* @returns	session created.
	*/
	public static Session createContext( long timeout, String name )
	{
		return sessionmgr.createContext( timeout, name );
	}

	/**
	* Creates a context for the session.
	*
	* @param	timeout		Session timeout in milliseconds.
	* @param	name		Session name.
	* @param	sessionUser			User or null.
	*
	* @returns	session created.
	*/
	public static Session createContext( long timeout, String name, User sessionUser )
	{
		return sessionmgr.createContext( timeout, name, sessionUser );
	}

	/**
	* Creates a context for the session, with an option to generate
	* a session created event.
	*
	* @param	timeout		Session timeout in milliseconds.
	* @param	name		Session name.
	* @param	sessionUser			User or null.
	* @param	generateEvent	true if a session created event should be fired.
	*
	* @returns	session created.
	*/
	public static Session createContext( long timeout, String name, User sessionUser,
		boolean generateEvent )
	{
		return sessionmgr.createContext( timeout, name, sessionUser, generateEvent );
	}

	/**
    * Saves the given session.
     */
	public static void saveContext( Session sess )
	{
		sessionmgr.saveSession( sess );
	}

	/**
    * Saves the session with the given session identifier.
     */
	public static void saveContext( String ssnid )
	{
		sessionmgr.saveSession( ssnid );
	}

	/**
	* Delete session for the given session identifier.
	*
	* @param	ssnid	The session id.
	*/
	public static void deleteContext( String ssnid )
	{
		sessionmgr.deleteContext( ssnid );
	}

	/**
	* Kill the context for the given session identifier.
	*
	* @param	ssnid	The session id.
	*/
	public static void killContext( String ssnid )
	{
		sessionmgr.killContext( ssnid );
	}

	/**
	* Notifies the session manager that the given session values were updated.
    */
	public static void entryUpdated(Values ssnVals)
	{
		sessionmgr.entryUpdated(ssnVals);
	}

	/**
	* Logs session start.
    *
	* @param	ssnid	The session identifier.
	* @param	userid	string - userid or null
	* @param	sesnm	Session name.
	*/
	public static void oldStartSessionLogger(String ssnid, String userid, String sesnm)
	{
		AuditLogManager.sessionLog(1, ssnid, userid, sesnm, 0, 0L);
	}

	/**
	* Logs session end.
    *
	* @param	ssnid	The session identifier.
	* @param	proc	string - number of calls
	* @param	age		string - age of the session
	*/
	public static void oldEndSessionLogger(String ssnid, String proc, String age)
	{
		// Defaults of 0 are kept for unparsable input; if proc parses but age does not, proc keeps
		// its parsed value.
		int proci = 0;
		long agei = 0;

		try
		{
			proci = Integer.parseInt(proc);
			agei = Long.parseLong(age);
		}
		catch(NumberFormatException nfe) { }

		// Event code 2 marks session end; the user and name are not known here, so single spaces
		// stand in for them.
		AuditLogManager.sessionLog(2, ssnid, " ", " ", proci, agei);
	}

	/**
	* Logs session expiration.
    *
	* @param	ssnid	The session identifier.
	* @param	proc	string - number of calls
	* @param	age		string - age of the session
	*/
	public static void oldExpireSessionLogger(String ssnid, String proc, String age)
	{
		// Same parsing rules as oldEndSessionLogger.
		int proci = 0;
		long agei = 0;

		try
		{
			proci = Integer.parseInt(proc);
			agei = Long.parseLong(age);
		}
		catch(NumberFormatException nfe) { }

		// Event code 64 marks expiry; the placeholders are the same as for session end.
		AuditLogManager.sessionLog(64, ssnid, " ", " ", proci, agei);
	}
}
