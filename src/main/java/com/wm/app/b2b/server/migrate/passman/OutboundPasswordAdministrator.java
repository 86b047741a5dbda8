package com.wm.app.b2b.server.migrate.passman;

import com.webmethods.sc.security.passman.ConfigXML;
import com.webmethods.sc.security.passman.PasswordAdministrator;
import com.webmethods.sc.security.passman.impl.PassManFactory;
import com.wm.app.b2b.server.JournalLog;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.resources.EmailMessageBundle;
import com.wm.app.passman.PassMan;
import com.wm.app.passman.PassManConfig;
import com.wm.app.passman.PasswordManagerFactory;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.passman.PasswordManager;
import com.wm.passman.PasswordManagerException;
import com.wm.util.JournalLogger;
import com.wm.util.Trace;
import com.wm.util.security.WmSecureString;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.ResourceBundle;

/***************************************************************************
*
*  This class is the administration point for the wM and shared-component
*  Outbound Password Manager.
*
*  All methods are static and share one PassMan instance held in a static
*  member.  That instance is created by "init()" [or one of its overloads],
*  or on first use by the methods that need it.
****************************************************************************
*
*/

public class OutboundPasswordAdministrator
{
	// Fields

	// The Admin handle prefix
	private static final String    ADMIN_HANDLE_PREFIX = "wm.is.admin";
	
	// Date format used for displaying expiration time.
	public static final String EXPIRE_DATE_FORMAT = Trace.DEFAULT_DATE_FORMAT;

	// Major message code used for log messages and bundle keys.
	private static final int        MSG_MAJOR_CODE         	 = 14;

	// Message code ID.
	private static final String  EXPIRED_MSG_CODE   		 = String.valueOf ( MSG_MAJOR_CODE ) + "." + "25";
	private static final String  EXPIRE_SOON_MSG_CODE		 = String.valueOf ( MSG_MAJOR_CODE ) + "." + "26";
	private static final String  MPW_STATE_INVALID_CODE   	 = String.valueOf ( MSG_MAJOR_CODE ) + "." + "40";
	private static final String  MPW_STATE_EXPIRED_CODE   	 = String.valueOf ( MSG_MAJOR_CODE ) + "." + "41";
	private static final String  MPW_STATE_EXPIRING_SOON_CODE = String.valueOf ( MSG_MAJOR_CODE ) + "." + "42";
	private static final String  MPW_STATE_ACTIVE_CODE        = String.valueOf ( MSG_MAJOR_CODE ) + "." + "43";

	// Email message bundle name.
	private static final String EMAIL_BUNDLE_NAME = "com.wm.app.b2b.server.resources.EmailMessageBundle";

	// Email Bundle used to access message
	private static final ResourceBundle EMAIL_BUNDLE =
		ResourceBundle.getBundle( EMAIL_BUNDLE_NAME );

	// Server message bundle name.
	private static final String SVR_BUNDLE_NAME = "com.wm.resources.B2BServMsgBundle";

	// Server Bundle used to access message
	private static final ResourceBundle SVR_BUNDLE =
		ResourceBundle.getBundle( SVR_BUNDLE_NAME );

	// The password manager instance in use
	static PassMan gPassman = null;

	// Methods
	
	/**
	 * Initialization method -- start the encryption services by finding the
	 * standard config file.
	 *
	 *@throws PasswordManagerException
	 */
	 public static void init()
		throws PasswordManagerException
	 {
        // Same as using the local conf dir
        init ( Server.getConfDir() );
     }


	/**
	 * Initialization method -- start the encryption services using a 
	 * non-standard config file.
	 *
	 *@param inConfigDir			The directory where the config file is located.
	 *                            
	 *@throws PasswordManagerException
	 */
	public static void init( File inConfigDir )
		throws PasswordManagerException
    {
		PassManConfig configData = getConfigData( inConfigDir );

		try
		{
			// gPassman is replaced only when create succeeds. On failure any earlier instance
			// stays in place.
			gPassman = PasswordManagerFactory.create( configData,
			                                                     JournalLog.getManager(),
		    	                                                 JournalLog.getHandler());

		}
		catch ( PasswordManagerException pme )
		{
			// The failure is logged here and also rethrown, so callers should not log it again as
			// a new fault.
			logExceptionError( "PasswordManagerFactory.create()", pme );
			throw pme;
		}

        // This runs with offline=false, so a failed check sends mail and logs a critical message.
        // The initWith... variants pass true and skip both. A failed check never throws, so init
        // still returns normally.
        conductSanityCheck();
    }


    /**
     *
     * Initialization method. This version adjusts relative paths for the
	 * data-store and the master password info and runs the sanity check
	 * in offline mode.
	 *
	 * @param inConfigDir  Configuration directory
     * @throws PasswordManagerException
     *
     */
    public static void initWithAbsolutePathnames( File inConfigDir )
		throws PasswordManagerException
    {
		PassManConfig configData = getConfigData( inConfigDir );

		// Fix the data store file name
		Map datastoreMap = configData.getDataStoreParams();
		String datastoreClass = configData.getDataStoreClass();

		// The data store and master password maps must each hold a "fileName" entry, because
		// getAbsoluteFilename calls startsWith on it.
		String opwStore = (String) datastoreMap.get( "fileName" );
		datastoreMap.put( "fileName", getAbsoluteFilename( inConfigDir, opwStore ) );
		// The edited map is written back through the setter along with the unchanged class name.
		configData.setDataStore( datastoreClass, datastoreMap );

		// And now for the master password
		Map mpwMap = configData.getMasterPasswordParams();
		String mpwClass = configData.getMasterPasswordClass();

		String mpwFile = (String) mpwMap.get( "fileName" );
		mpwMap.put( "fileName", getAbsoluteFilename( inConfigDir, mpwFile ) );
		configData.setMasterPassword( mpwClass, mpwMap );

		try
		{
			gPassman = PasswordManagerFactory.create( configData,
			                                                     JournalLog.getManager(),
		    	                                                 JournalLog.getHandler());

		}
		catch ( PasswordManagerException pme )
		{
			logExceptionError( "PasswordManagerFactory.create()", pme );
			throw pme;
		}

        conductSanityCheck( true );
    }

    /**
     *
     * Initialization method. This version starts the outbound password manager
	 * with the supplied config and runs the sanity check in offline mode.
	 *
	 * @param inConfig  Config to use
     * @throws PasswordManagerException
     *
     */
    public static void initWithPassManConfig( PassManConfig inConfig  )
		throws PasswordManagerException
    {
        // The supplied config is used as given. Relative file names are not adjusted, unlike
        // initWithAbsolutePathnames.
        PassManConfig configData = inConfig;

        try
		{
			gPassman = PasswordManagerFactory.create( configData,
			                                                     JournalLog.getManager(),
		    	                                                 JournalLog.getHandler());

		}
		catch ( PasswordManagerException pme )
		{
			logExceptionError( "PasswordManagerFactory.create()", pme );
			throw pme;
		}

        conductSanityCheck( true );
    }


	/**
	 *
	 * Relocate a file name, if needed
	 *
	 * @param inConfigDir  Directory where config file is located
	 * @param inFileName   Name part of file name
	 *
	 *@return  Absolute file name
	 *
	 */
	private static String getAbsoluteFilename ( File inConfigDir, String inFileName )
	{
		// Only names starting with "config" are rewritten, relative to the parent of inConfigDir.
		// For example, dir "/opt/is/config" and name "config/store.dat" give
		// "/opt/is/config/store.dat". The test is a plain prefix match, so "configs/x" is
		// rewritten too.
		String serverDir= new File (inConfigDir.getParent() ).getAbsolutePath();

		if ( inFileName.startsWith( "config" ) )
		{
			// Need to adjust
			StringBuffer newName = new StringBuffer ( serverDir );
			newName.append( File.separatorChar );
			newName.append( inFileName );
			return newName.toString();
		}
		else
		{
			// No change needed.
			return inFileName;
		}
	}


	/**
	 *
	 * Get the master expired message
	 *
	 *@return			String with expiration message
	 *
  	 *@throws PasswordManagerException
	 *
	 */
	public static String getMasterExpiredMessage()
		throws PasswordManagerException
	{
		Date expDate = getMasterLastChangedDate();
		int expireInterval = getMasterExpirationInterval();

		// The interval is passed as a String so MessageFormat prints it without number grouping.
		// The date stays a Date so the message pattern controls its format.
		Object[] params = { expDate, String.valueOf ( expireInterval ) };

		String msgForm = SVR_BUNDLE.getString( EXPIRED_MSG_CODE );
		return MessageFormat.format( msgForm, params );
	}

	/**
	 *
	 * Get the master expiring soon message
	 *
	 *@return			String with expiration message
	 *
  	 *@throws PasswordManagerException
	 *
	 */
	public static String getMasterExpiringSoonMessage()
		throws PasswordManagerException
	{
		int daysToExpire = getDaysUntilMasterExpires();

		// The day count is passed as a String so MessageFormat does not group its digits, for
		// example 1000 rather than "1,000".
		Object[] params = { String.valueOf( daysToExpire ) };

		String msgForm = SVR_BUNDLE.getString( EXPIRE_SOON_MSG_CODE );
		return MessageFormat.format( msgForm, params );
	}


	/**
	 *
	 * Get an array of handles in the local datastore
	 *
	 * @return List of handles.  An empty array is returned if no data was found.
	 *
	 * @throws PasswordManagerException
	 *
	 */
	public static String[] listHandles()
		throws PasswordManagerException
	{
		// A null prefix returns every non-admin handle.
		return listHandles( null );
	}

	/**
	 *
	 * Get all Admin handles
	 *
	 *@return					List of wmIS admin handles.
	 *
  	 *@throws PasswordManagerException
	 *
	 */
	public static String[] listAdminHandles()
		throws PasswordManagerException
	{
		// The manager receives the admin prefix itself, so listHandles(String) skips its admin
		// filter for this call.
		return listHandles( ADMIN_HANDLE_PREFIX );
	}

	/**
	 *
	 * Get an array of handles in the local datastore that start with
	 *	a given prefix.  Admin handles are left out unless the prefix
	 *	is the admin prefix.
	 *
	 * @return	List of handles or an empty array if none found
	 *
  	 *@throws PasswordManagerException
	 * @see com.wm.app.passman.PassMan#listHandles listHandles
	 *
	 */
	 public static String[] listHandles( String inPrefix )
		throws PasswordManagerException
	 {
		// The lazy start always uses the server config directory. A manager already set by an init
		// overload is kept, whatever directory it came from.
		if ( gPassman == null )
		{
			init();
		}

		String[] tempArray = new String[0];
		try
		{
			tempArray = gPassman.listHandles( inPrefix );
		}
		catch ( PasswordManagerException pme )
		{
			logExceptionError( "listHandles(" + inPrefix + ")", pme );
			throw pme;
		}

		String[] returnArray = tempArray;
		// Admin handles are filtered out unless the prefix itself starts with the admin prefix.
		// For example, prefix "wm.is" keeps "wm.is.x" but drops "wm.is.admin.y", because "wm.is"
		// does not start with "wm.is.admin". A null prefix also gets the filter.
		if ( inPrefix == null || !inPrefix.startsWith( ADMIN_HANDLE_PREFIX ) )
		{
			ArrayList newList = new ArrayList();
			for ( int ndx=0; ndx<tempArray.length;ndx++ )
			{
				// Elements returned by the manager are assumed non-null; startsWith is called on
				// each one.
				if ( !tempArray[ndx].startsWith( ADMIN_HANDLE_PREFIX ) )
				{
					newList.add( tempArray[ndx] );
				}
			}

			// The manager's order is kept in the filtered result.
			returnArray = (String[]) newList.toArray( new String[0] );
		}

		return returnArray;
	 }


	/**
	 *
	 * Get an array of "internal" handles in the local datastore.  The
	 *	internal handles are those used internally by the passman
	 *	processes as opposed to those added by users or by the various
	 *	webM processes.
	 *
	 * @return Arrray of handles.  May be zero length
	 *
  	 * @throws PasswordManagerException
	 * @see com.wm.app.passman.PassMan#listInternalHandles listInternalHandles
	 *
	 */
	public static String[] listInternalHandles()
		throws PasswordManagerException
	{
		if ( gPassman == null )
		{
			init();
		}

		String[] returnArray = new String[0];
		try
		{
			returnArray = gPassman.listInternalHandles();
		}
		catch ( PasswordManagerException pme )
		{
			logExceptionError( "listHandles()", pme );
			throw pme;
		}

		return returnArray;
	}

	/**
	 *
	 * Get an array of the encryption classes in use by the local datastore
	 *
	 *@return	Array of encryption classes
	 *
	 *@throws PasswordManagerException
	 *
	 */
	public static String[] listEncryptors()
	 	throws PasswordManagerException
	{
		if ( gPassman == null )
		{
			init();
		}

		// There is no catch here, so a failure reaches the caller without the critical log entry
		// the other calls write.
		return gPassman.listEncryptors();
	}


	/**
	 *
	 * Reset all the encrypted passwords that can be reset.
	 *
	 *@return  Count of passwords reset
	 *
	 *@throws PasswordManagerException
	 *
	 * @see com.wm.app.passman.PassMan#resetAllPasswords resetAllPasswords
	 *
	 */
	public static int resetAllPasswords()
		throws PasswordManagerException
	{
		if ( gPassman == null )
		{
			init();
		}

		int returnCount = 0;
		try
		{
			returnCount = gPassman.resetAllPasswords();
		}
		catch ( PasswordManagerException pme )
		{
			logExceptionError( "resetAllPasswords()", pme );
			throw pme;
		}

		return returnCount;
	}


	/**
	 *
	 * Check the master password.
	 *
	 *@param inPw					Password to verify
	 *
	 *@return True if the input password is correct
	 *
	 *@throws PasswordManagerException
	 *
	 * @see com.wm.app.passman.PassMan#verifyMasterPassword verifyMasterPassword
	 *
	 */
	public static boolean verifyMasterPassword( WmSecureString inPw )
		throws PasswordManagerException
	{
		if ( gPassman == null )
		{
			init();
		}

		// There is no catch here, so a failure reaches the caller without being logged.
		return gPassman.verifyMasterPassword( inPw );
	}


	/**
	 *
	 * Change the master password
	 *
	 *@param inOldPw		Current master password
	 *@param inNewPw    	New master password
	 *
	 *@return Result code from the password manager
	 *
	 *@throws PasswordManagerException
	 *
	 * @see com.wm.app.passman.PassMan#updateMasterPassword updateMasterPassword
	 *
	 */
	public static int updateMasterPassword( WmSecureString inOldPw, WmSecureString inNewPw )
		throws PasswordManagerException
	{
		if ( gPassman == null )
		{
			init();
		}

		int rc = gPassman.updateMasterPassword( inOldPw, inNewPw );

	    // Update the master password in the scPassMan store file also.
	   	com.webmethods.sc.WmSecureString scOldPw = new com.webmethods.sc.WmSecureString(inOldPw.toString());
		com.webmethods.sc.WmSecureString scNewPw = new com.webmethods.sc.WmSecureString(inNewPw.toString()); 
		// The shared-component store is updated only after the wM store call has returned without
		// throwing. Any exception from it, including a missing scPassMan config file, is
		// swallowed, so rc reflects the wM store alone.
		try {
			PasswordAdministrator scPwAdmin = getSharedComponentPasswordAdministrator();
			scPwAdmin.updateMasterPassword(scOldPw, scNewPw);
		}
		catch ( Exception e ) {
			// Shared Component may not exist, consume this exception
		}
	   	
		Object[] params = {  };
		// This is logged whatever value rc holds, and is skipped only if the wM update threw.
		JournalLogger.logCritical( 30,
									MSG_MAJOR_CODE,
									params );
									
		return rc;
	}

	/**
	 *
	 * Get the password expiration interval for the master password
	 *
	 *@return  Interval in days
	 *
  	 *@throws PasswordManagerException
	 *
 	 * @see com.wm.app.passman.PassMan#getMasterExpirationInterval getMasterExpirationInterval
	 *
	 */
	public static int getMasterExpirationInterval()
		throws PasswordManagerException
	{
		if ( gPassman == null )
		{
			init();
		}

		return gPassman.getMasterExpirationInterval();

	}


	/**
	 *
	 * Set the expiration interval for the master password
	 *
	 *@param inInterval			interval, in days, between expirations.
	 *
  	 *@throws PasswordManagerException
	 *
	 * @see com.wm.app.passman.PassMan#setMasterExpirationInterval setMasterExpirationInterval
	 *
	 */
	public static void setMasterExpirationInterval( int inInterval )
		throws PasswordManagerException
	{
		if ( gPassman == null )
		{
			init();
		}

		gPassman.setMasterExpirationInterval( inInterval );
	}

	/**
	 *
	 * Set the expiration interval for the master password
	 *
	 *@param inIntStr	interval, in days, between expirations.  A value
	 *					that is not a number sets -1.
	 *
  	 *@throws PasswordManagerException
	 *
	 * @see com.wm.app.passman.PassMan#setMasterExpirationInterval setMasterExpirationInterval
	 *
	 */
	public static void setMasterExpirationInterval( String inIntStr )
		throws PasswordManagerException
	{
		// Input that is not a number, including null, is passed on as -1 to both stores.
		int interval = -1;
		try
		{
			interval = Integer.parseInt( inIntStr );
		}
		catch ( NumberFormatException nfe )
		{
			String bundleName = "com.wm.app.passman.resources.PassManExceptionBundle";

		}

		// The wM store is set first. If that throws, the shared-component store is left unchanged.
		setMasterExpirationInterval( interval );



	    // Update the master password expiration interval in the
	   	// scPassMan store file also.
		try {
			// Failures here are swallowed, so the two stores can hold different intervals
			// afterwards.
			PasswordAdministrator scPwAdmin = getSharedComponentPasswordAdministrator();
			scPwAdmin.setMasterExpirationInterval(interval);
		}
		catch ( Exception e ) {
			// Shared Component may not exist, consume this exception
		}
	}


	/**
	 * Return date when master password was last changed
	 *
	 *@return   Date of last change
	 *
	 *@throws PasswordManagerException
	 *
	 */
	public static Date getMasterLastChangedDate()
		throws PasswordManagerException
	{
		if ( gPassman == null )
		{
			init();
		}

		return gPassman.getMasterLastChangedDate();
	}

	/**
	 * Return expiration Date of the master password.
	 *
	 *@return     Expiration date of the master password
	 *
  	 *@throws PasswordManagerException
	 *
	 */
	public static Date getMasterExpirationDate()
		throws PasswordManagerException
	{
		if ( gPassman == null )
		{
			init();
		}

		return gPassman.getMasterExpirationDate();

	}


	/**
	 *
	 * Get the interval, in days, between now and when the master password
	 * expires.
	 *
	 *@return   Number of days remaining before expiration.
	 *
  	 *@throws PasswordManagerException
	 *
	 */
	public static int getDaysUntilMasterExpires()
		throws PasswordManagerException
	{
		if ( gPassman == null )
		{
			init();
		}

		return gPassman.daysToMasterExpiration();
	}

	/**
	 *
	 * Checks if the master password is expired.
	 *
	 *@return   true if the password is expired.
	 *
  	 *@throws PasswordManagerException
	 *
	 */
	 public static boolean isMasterExpired()
		throws PasswordManagerException
	 {
		if ( gPassman == null )
		{
			init();
		}

		// State values follow the mapping in getMasterStatusMessage: 1 expired, 2 expiring soon, 3
		// invalid, any other value active.
		int mpwState = gPassman.getMasterPasswordState();
		// State 1 is "expired"
		return  mpwState == 1;
	}

	/**
	 *
	 * Checks if the master password "expires soon"
	 *
	 *@return   true if the password expires soon
	 *
  	 *@throws PasswordManagerException
	 *
	 */
	 public static boolean doesMasterExpireSoon()
		throws PasswordManagerException
	 {
		 if ( gPassman == null )
		{
			init();
		}

		int mpwState = gPassman.getMasterPasswordState();
		// State 2 is "expiring soon"
	 	return mpwState == 2;
	}


	/**
	 *
	 * Gets a status message regarding the state of the master password
	 *
	 *@return				Message
	 *
  	 *@throws PasswordManagerException
	 *
	 */
	public static String getMasterStatusMessage()
		throws PasswordManagerException
	{
		if ( gPassman == null )
		{
			init();
		}

		int mpwState = gPassman.getMasterPasswordState();

		String returnMsgId = MPW_STATE_ACTIVE_CODE;
		switch ( mpwState )
		{
			case 1 :
				returnMsgId = MPW_STATE_EXPIRED_CODE;
				break;

			case 2 :
				returnMsgId = MPW_STATE_EXPIRING_SOON_CODE;
				break;

			case 3 :
				returnMsgId = MPW_STATE_INVALID_CODE;
				break;

			// Any state value other than 1, 2 or 3 is reported with the active message.
			default :
				returnMsgId = MPW_STATE_ACTIVE_CODE;
				break;
		}

		return SVR_BUNDLE.getString( returnMsgId );
	}

	/**
	 *
	 * Result of the password manager's sanity check.
	 *
	 *@return    true if sanity check was successful
	 *
	 */
	public static boolean getSanityFlag()
	{
		// Unlike the other accessors, this does not call init(), so gPassman must already be set.
		return gPassman.sanityCheck();
	}

	/**
	 *
	 * Dumps the configurtion info into a string buffer built from a new IData.
	 *
	 *@return   The newly created IData
	 *
	 *@throws PasswordManagerException
	 *
	 */
	public static IData dumpConfigData()
		throws PasswordManagerException
	{
		// Get the info into a (kinda kludgy) container
  		PassManConfig configData = getConfigData( null );

		// Now get it as a string
		IData returnData = IDataFactory.create();
		StringBuffer dumpBuffer = new StringBuffer();
		configData.dump( dumpBuffer );
		// The cursor is destroyed after the insert. The returned IData still holds the
		// "configData" entry.
		IDataCursor cursor = returnData.getCursor();
		cursor.insertAfter( "configData", dumpBuffer.toString() );
		cursor.destroy();

		return returnData;
	}

	/**
	 *
	 * Creates the shared-component password administrator from the
	 * scPassMan config file in the server config directory.
	 *
	 * @return The shared-component password administrator
	 * @throws IOException
	 */
	private static PasswordAdministrator getSharedComponentPasswordAdministrator() throws IOException {
		// The path is conf dir, then security/passman, then scPassMan.config.xml. A new
		// administrator is built on every call and nothing is cached.
		String cfgFile = Server.getConfDir().getAbsolutePath() +
						File.separatorChar + "security/passman" +
						File.separatorChar + "scPassMan.config.xml";
		
		com.webmethods.sc.security.passman.impl.PassManConfig cfg = ConfigXML.configFromXMLFile(cfgFile);
		return PassManFactory.create((String)null, cfg);
	}

	// Private methods.


	/**
	 *
	 * Initialize the processing, verify info, etc.  This is an overload for
	 * the default.
	 *
	 *@throws PasswordManagerException
	 *
  	 */
	private static final void conductSanityCheck()
		throws PasswordManagerException
	{
		conductSanityCheck ( false );
	}

	/**
	 *
	 * Initialize the processing, verify info, etc.
	 *
	 *@param offline		DEFAULT=false.  Set true if running in
	 *						an "offline" mode (i.e., passman started from
	 *						elswhere rather than in-process server)
	 *
	 *@throws PasswordManagerException
	 *
  	 *
	 * @see PasswordManager#sanityCheck sanityCheck
	 *
	 */
	private static final void conductSanityCheck( boolean offline )
		throws PasswordManagerException
	{
		// If we don't have a manager, run the init now
		if ( gPassman == null )
		{
			init();
		}

		// Check
		if ( gPassman.sanityCheck() == false && offline == false)
		{
			// Log the problem
			Object[] params = { };
			// This is reached only when the check fails in online mode. The mail subject and body
			// take no parameters.
			String msgId = EmailMessageBundle.OPE_MASTER_FAILS_SANITY_SUBJECT;
			String subjectForm = EMAIL_BUNDLE.getString( msgId );
			String subject = MessageFormat.format( subjectForm, params );

			msgId = EmailMessageBundle.OPE_MASTER_FAILS_SANITY_BODY;
			String bodyForm = EMAIL_BUNDLE.getString( msgId );
			String body  = MessageFormat.format( bodyForm, params );

			Server.sendMail( subject, body );

			// Logging
			JournalLogger.logCritical( 29,
									   MSG_MAJOR_CODE );
		}
	}

	/**
	 *
	 * Read config file and extract needed data
	 *
	 *@param inConfigDir			Directory where the config file is located
	 *                              or null to use the server config directory
	 *
	 *@throws PasswordManagerException
	 *
	 *@return   The config as a PassManConfig
	 *
	 */
	public final static PassManConfig getConfigData( File inConfigDir )
		throws PasswordManagerException
	{
		// A null directory means the server config directory. A new OPMConfig is built on every
		// call.
		File dir = ( inConfigDir == null? Server.getConfDir() : inConfigDir);
		OPMConfig config = new OPMConfig( dir );

		return config.asPassManConfig();

	}

	/**
	 *
	 * Writes an updated Config file
	 *
	 *@param inConfigDir	Directory where config file does/will be located.
	 *						If null, use the default config directory.
	 *
	 *@param inConfig		Config values to write
	 *
	 *@throws PasswordManagerException
	 *
	 */
	private static final void saveConfigData( File inConfigDir, PassManConfig inConfig )
		throws PasswordManagerException
	{
		// A null directory means the server config directory, the same default as getConfigData.
		File dir = ( inConfigDir == null ? Server.getConfDir() : inConfigDir );
		OPMConfig config = new OPMConfig( dir );
		config.savePassManConfig( inConfig );
	}


	/**
	 *
	 * Software failure.  Log a message.
	 *
	 *@param inSource   Where the excption came from
	 *@param inCause    The exception
	 *
	 */
	 private static final void logExceptionError( String inSource, Exception inCause )
	 {
		 // Log the problem
		 String[] msgParams = { inSource,
								inCause.getClass().getName(),
								inCause.getMessage() };

		JournalLogger.logCritical( 39,
								   MSG_MAJOR_CODE,
								   msgParams );
	 }



	 protected static String[] listAllHandles() {
		String[] handles = null;
		String[] adminHandles = null;
		String[] allHandles = null;

		try {
			// listHandles() never returns an admin-prefixed handle, so the first part of the
			// combined array holds no handle that starts with the admin prefix.
			handles = listHandles();
			adminHandles = listAdminHandles();

			int handlesLen = 0;
			int adminHandlesLen = 0;

			// A null array from either call counts as length 0, so only non-empty parts are
			// copied.
			handlesLen = (null != handles) ? handles.length : handlesLen;
			adminHandlesLen = (null != adminHandles) ? adminHandles.length : adminHandlesLen;

			allHandles = new String[handlesLen+adminHandlesLen];

			if (0 != handlesLen) {
				System.arraycopy(handles, 0, allHandles, 0, handlesLen);
			}
			if (0 != adminHandlesLen) {
				// Admin handles are placed after the regular ones, starting at index handlesLen.
				System.arraycopy(adminHandles, 0, allHandles, handlesLen, adminHandlesLen);
			}
		} catch (PasswordManagerException pme) {
			// A failure in either call yields an empty array, never a partial list, and the
			// exception is not passed on.
			allHandles = new String[0];
		}

		return allHandles;
	 }

	 // Reads the master password through the manager's non-public method.
	 protected static WmSecureString getMasterPassword() {
		WmSecureString pwd = null;

		try {
			Method mthd = gPassman.getClass().getDeclaredMethod("getMasterPassword", (Class[])null);
			mthd.setAccessible(true);
			Object pwdObj = mthd.invoke(gPassman, (Object[])null);
			if (pwdObj instanceof WmSecureString) {
				pwd = (WmSecureString)pwdObj;
			}
		}
		catch (Exception e) {
			//ignore
		}

		return pwd;
	 }

	 static PasswordManager getStore() {
		return gPassman;
	 }
}
