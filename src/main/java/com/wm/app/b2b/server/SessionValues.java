package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Values;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.coder.RPCBinCoder2;

import java.io.IOException;
import java.util.Date;

/**
* This class holds the persistable form of a session.
*
* The in-memory session data are converted to pre-defined keyed values
* so that they can be saved and restored again as a Session.
*/

public class SessionValues {

	// the key to the session id
	protected static final String SessionIDKey = "SessionIDKey123";

	// the key to the session name
	protected static final String NameKey = "NameKey123";

	// the key to the start time
	protected static final String StartKey = "StartKey123";

	// the key to the user name
	protected static final String UserKey = "UserKey123";

	// the key to the last call time
	protected static final String LastCallKey = "LastCallKey123";

	// the key to the timeout 
	protected static final String TimeoutKey = "TimeoutKey123";

	// the key to the call count
	protected static final String CallsKey = "CallsKey123";

	// the key to the encoded session data
	protected static final String EncodedKey = "EncodedKey123";

	// the key to version
	protected static final String VersionKey = "Version123";

	// sessionID (SessionIDKey)
	private String sessionID;

	// session name (NameKey)
	private String name;

	// time of session start (StartKey)
	private long start;

	// user name (UserKey)
	private String user;

	// time of last service invocation (LastCallKey)
	private long lastCall;

	// session timeout (TimeoutKey)
	private long timeout;

	// number of service invocations (CallsKey)
	private int calls;

	// the version
	private int version;

	// the encoding of session data (optional)
	private byte[] encoding;

	// any values stored in the session by in-memory sessions (optional)
	private Values values;

	/**
	* Constructs a SessionValues object.
	*
	* @param	ssn	The in-memory session object.
	*/
	public SessionValues( Session ssn ) throws NullPointerException
	{
		// if there is no session throw an exception
		if ( ssn == null )
			throw new NullPointerException();

		// copy the session data to the object
		values = new Values();
		// The copy is taken first so the reserved keys put below overwrite any session entries
		// that share their names.
		values.copyFrom( ssn );

		// copy values for saving in the session
		// SessionIDKey
		values.put( SessionIDKey, ssn.getSessionID() );
		// Each field is stored twice, once in values for persisting and once in the matching field
		// for the getters; the two must be kept in step.
		setSessionID( ssn.getSessionID() );

		// NameKey
		values.put( NameKey, ssn.getName() );
		setName( ssn.getName() );

		// StartKey
		if ( ssn.getStart() != null )
		{
			// A null start leaves StartKey absent and the start field at 0, which getSession later
			// turns into a Date at the epoch.
			values.put( StartKey, Long.valueOf( ssn.getStart().getTime() ) );	
			setStart( ssn.getStart().getTime() );
		}

		// UserKey
		if ( ssn.getUser() != null )
		{
			// Only the user name is kept; getSession looks the User up again by that name.
			values.put( UserKey, ssn.getUser().getName() );
			setUser( ssn.getUser().getName() );
		}

		// LastCallKey
		values.put( LastCallKey, Long.valueOf( ssn.getLast() ) );
		setLastCall( ssn.getLast() );

		// TimeoutKey
		values.put( TimeoutKey, Long.valueOf( ssn.getTimeout() ) );
		setTimeout( ssn.getTimeout() );

		// CallsKey
		values.put( CallsKey, Integer.valueOf( ssn.getCalls() ) );
		setCalls( ssn.getCalls() );

		// VersionKey
		values.put( VersionKey, Integer.valueOf( ssn.getVersion() ) );
		setVersion( ssn.getVersion() );
	}

	/**
	* Constructs a SessionValues object.
	*
	* @param 	sessionData	encoded data.
	*/
	public SessionValues( byte[] sessionData ) throws Exception
	{
		// A null array fails here with a NullPointerException before the explicit check can run.
		if ( sessionData.length == 0 )
			throw new Exception( "SessionValues(byte[]): Invalid argument" );

		// decode the session data
		try
		{
			// The decoder needs a ServerReferenceManager so references in the stream can be
			// resolved on the server.
			RPCBinCoder2 rpc = new RPCBinCoder2(
				new ServerReferenceManager() );

			// do not treat unknown types as strings
			rpc.setEncodeUnkAsString( false );

			// The decoded result replaces values wholesale; restoreFields then reads the reserved
			// keys from it.
			this.values = rpc.decodeFromBytes( sessionData );
		}
		catch ( Exception e )
		{
			throw e;
		}

		// restore the fields
		restoreFields();
	}

	/**
	* Constructs a SessionValues object.
	*
	* @param 	vals	Values object containing session info.
	*/
	public SessionValues( Values vals ) throws Exception
	{
		// An empty Values is refused because there would be no session id to restore.
		if ( vals == null || vals.isEmpty() )
			throw new Exception( "SessionValues(Values): Invalid argument" );

		// check whether the session data has been encoded
		if ( vals.containsKey( EncodedKey ) )
		{

			try
			{
				// A value under EncodedKey that is not a byte array throws ClassCastException,
				// which the catch below handles.
				byte[] enc = (byte[])vals.get( EncodedKey );

				// decode the session data
				IDataBinCoder idbc = new IDataBinCoder();
				// The encoded blob holds the whole session data, reserved keys included, so it
				// supersedes the outer fields.
				IData idt = idbc.decodeFromBytes( enc );

				// copy decoded data into the Values object
				this.values = Values.use( idt );
			}
			// could not decode or cast to a byte array
			catch ( Throwable t )
			{
				// Any decode or cast failure falls back to the plain fields in vals, so user data
				// in the blob is dropped silently.
				this.values = vals;
			}			
		}
		else
		{
			this.values = vals;
		}

		// restore the fields
		restoreFields();
	}

	/**
	* Restores the session data fields.
	*/
	private void restoreFields()
	{
		// SessionIDKey
		setSessionID( values.getString( SessionIDKey ) );

		// NameKey
		setName( values.getString( NameKey ) );

		// StartKey
		Long l = (Long)values.get( StartKey );
		// A missing key leaves the field at its default of 0; a value of another type throws
		// ClassCastException.
		if ( l != null )
			setStart( l.longValue() );

		// UserKey
		setUser( values.getString( UserKey ) );

		// LastCallKey
		l = (Long)values.get( LastCallKey );
		if ( l != null )
			setLastCall( l.longValue() );

		// TimeoutKey
		l = (Long)values.get( TimeoutKey );
		if ( l != null )
			setTimeout( l.longValue() );

		// CallsKey
		Integer i = (Integer)values.get( CallsKey );
		if ( i != null )
			setCalls( i.intValue() );

		// VersionKey
		i = (Integer)values.get( VersionKey );
		if ( i != null )
			setVersion( i.intValue() );
	}

	/**
    * Sets the session version.
    *     
    * @param 	vers the session version
	*/
	public void setVersion( int vers )
	{
		version = vers;
	}

	/**
    * Returns the session version.
    *
    * @return 	the session version
	*/
	public int getVersion()
	{
		return version;
	}

	/**
	* Constructs a Session object.
	*
	* @return 	The in-memory session object.
	*/
	public Session getSession()
	{
		// Returns null rather than throwing if the session cannot be built or its fields cannot be
		// set.
		Session sess = null;

		try
		{
			sess = new Session( getSessionID(), getTimeout(), getName() );

			// set the values
			try
			{
				// A copy failure is swallowed, so the session still comes back with its fields but
				// may lack user values.
				sess.copyFrom( this.values );

				// remove the keys that were set in the constructor
				sess.remove( SessionIDKey );
				sess.remove( NameKey );
				sess.remove( StartKey );
				sess.remove( UserKey );
				sess.remove( LastCallKey );
				sess.remove( TimeoutKey );
				sess.remove( CallsKey );
				sess.remove( VersionKey );
			}
			// catch exceptions
			catch ( Exception e )
			{
			}

			// set the fields
			sess.setUser( UserManager.getUser( getUser() ) );
			// getStart() is 0 when no start time was stored, giving a Date at the epoch.
			sess.setStart( new Date( getStart() ) );
			sess.setLast( getLastCall() );
			sess.setCalls( getCalls() );
			sess.setVersion( getVersion() );
			// Marked clean because the state was just loaded and should not count as an unsaved
			// change.
			sess.setDirty( false );
		}
		// could not create session or set fields
		catch ( Exception e )
		{
			sess = null;
		}

		return sess;
	}

	/**
    * Determines whether the session has timed out in a cluster.
    */
	public boolean hasTimedOut()
	{
		// The cutoff is the last call plus the session timeout plus the cluster property.
		return System.currentTimeMillis() > getLastCall() + getTimeout() + getClusterSessionTimeout();
	}

	/**
    * Returns the cluster session timeout.
    */
	private static long getClusterSessionTimeout()
	{
		// get timeout property
		long pTimeout = Long.getLong( "watt.server.cluster.SessTimeout", 60 );
		// The property is read on every call and defaults to 60; it is in minutes, returned in
		// milliseconds.
		return pTimeout * 60 * 1000;
	}


	/**
    * Returns the session identifier.
    *
    * @return 	sessionID
	*/
	public String getSessionID()
	{
		return sessionID;
	}

	public String getID()
	{
		return getSessionID();
	}

	/**
	* Sets the sessionID.
	*
	* @param 	the session identifier
	*/
	public void setSessionID( String val )
	{
		this.sessionID = val;	
	}

	/**
	* Returns the session name.
	*/
	public String getName()
	{
		return this.name;
	}

	/**
	* Sets the session name.
	*
	* @param 	string - the session name
	*/
	public void setName( String val )
	{
		this.name = val;
	}

	/**
	* Returns the time the session was started in milliseconds since midnite
	* of January 1, 1970.
	*/
	public long getStart()
	{
		return this.start;
	}

	/**
	* Sets the time the session was started in milliseconds since midnite
	* of January 1, 1970
	*
	* @param	long - the time the session was started
	*/
	public void setStart( long val )
	{
		this.start = val;
	}

	/**
	* Returns user name.
	*/
	public String getUser()
	{
		return this.user;
	}

	/**
	* Sets the user name.
	*
	* @param 	string - user name
	*/
	public void setUser( String val )
	{
		this.user = val;
	}

	/**
	* Returns the time the session was last used in milliseconds since midnite
	* of January 1, 1970.
	*/
	public long getLastCall()
	{
		return this.lastCall;
	}

	/**
	* Sets the time of the last api call in milliseconds since midnite
	* of January 1, 1970
	*
	* @param	long - the time of the last api call
	*/
	public void setLastCall( long val )
	{
		this.lastCall = val;
	}

	/**
	* Returns the timeout setting for the session.
	*/
	public long getTimeout()
	{
		return this.timeout;
	}

	/**
	* Sets the timeout setting for the session.
	*
	* @param	long - the timeout.
	*/
	public void setTimeout( long val )
	{
		this.timeout = val;
	}

	/**
	* Returns the calls count.
	*/
	public int getCalls()
	{
		return this.calls;
	}

	/**
	* Sets the call count.
	*
	* @param		int 
	*/
	public void setCalls( int val )
	{
		this.calls = val;
	}

	/**
	* Returns the encoded session data.
	*/
	public byte[] getEncoding()
	{
		return this.encoding;
	}

	/**
	* Sets the encoded session data.
	*
	* @param	encoding - the encoded session data.
	*/
	public void setEncoding( byte[] val )
	{
		this.encoding = val;
	}

	/**
	* Returns the session values.
	*/
	public Values getValues()
	{
		return values;
	}

	/**
	* Returns the session fields, plus the whole session data encoded under
	* EncodedKey when it contains any "user" data.
	*/
	protected Values getValuesPreCoded() 
	{
		// Set when any key outside the reserved set is present, which decides whether the whole
		// data is encoded.
		boolean hasUserData = false;

		// put the pre-encoded fields into the Values object
		Values v = new Values();
		// The loop walks the live IData of values, so only the reserved keys are copied in plain
		// form.
		IData idata = values.getIData();
		IDataCursor idc = idata.getCursor();
		while ( idc.next() )
		{
			if ( SessionValues.SessionIDKey.equals( idc.getKey() ) )
			{
				v.put( SessionValues.SessionIDKey, idc.getValue() );
			}
			else if ( SessionValues.NameKey.equals( idc.getKey() ) )
			{
				v.put( SessionValues.NameKey, idc.getValue() );
			}
			else if ( SessionValues.StartKey.equals( idc.getKey() ) )
			{
				v.put( SessionValues.StartKey, idc.getValue() );
			}
			else if ( SessionValues.UserKey.equals( idc.getKey() ) )
			{
				v.put( SessionValues.UserKey, idc.getValue() );
			}
			else if ( SessionValues.LastCallKey.equals( idc.getKey() ) )
			{
				v.put( SessionValues.LastCallKey, idc.getValue() );
			}
			else if ( SessionValues.TimeoutKey.equals( idc.getKey() ) )
			{
				v.put( SessionValues.TimeoutKey, idc.getValue() );
			}
			else if ( SessionValues.CallsKey.equals( idc.getKey() ) )
			{
				v.put( SessionValues.CallsKey, idc.getValue() );
			}
			else if ( SessionValues.VersionKey.equals( idc.getKey() ) )
			{
				v.put( SessionValues.VersionKey, idc.getValue() );
			}
			else
			{
				hasUserData = true;
			}
		}

		// encode the "user" values
		if ( hasUserData )
		{
			try
			{
				IDataBinCoder codec = new IDataBinCoder();
				// The entire idata, reserved keys included, is encoded, which is why the Values
				// constructor can rebuild everything from EncodedKey alone.
				byte[] encoding = codec.encodeToBytes( idata );

				// put the encoded "user" data into the session object
				v.put( EncodedKey, encoding );
			}
			// could not encode session data
			catch ( IOException e )
			{
			}
		}

		// If encoding fails, EncodedKey is left out and the user data is lost without notice.
		return v;
	}

}
