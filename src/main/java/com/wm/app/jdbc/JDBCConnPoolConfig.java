package com.wm.app.jdbc;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.jdbc.IJDBCConnPoolConfig;
import com.wm.passman.PasswordManager;
import com.wm.passman.PasswordManagerException;
import com.wm.util.codec.Base64;
import com.wm.util.security.WmSecureString;

/** 
* This is the implementation of IJDBCConnPoolConfig and it contains the
* connection pool configuration parameters and the methods to set and 
* retrieve these parameters.
*/
public class JDBCConnPoolConfig 
    implements IJDBCConnPoolConfig 
{
    /**
    * The connection pool alias name.
    */
    private String _alias = null;
    /**
    * The minimum number of connections allowed in the connection pool.
    */
    private int _minConns = 0;
    /**
    * The maximum number of connections allowed in the connection pool.
    */
    private int _maxConns = 10;
    /**
    * The length of time that an unused connection is available in the
    * connection pool before it is removed.
    */
    private int _expireTime = 60000;
    /**
    * The URL of the database.
    */
    private String _dbURL = null;
    /**
    * The user ID used to access the database.
    */
    private String _userid = null;
    /**
    * The password used to access the database.
    */
    private String _pswd = null;
    /**
    * The password handle which references the password.
    */
  private String _pswdHandle = null;

    /**
    * The JDBC Libraries used to access the database.  This is the name 
    * of the JDBC Library configurations.
    */
    private String _driverAlias = null;

    /**
    * The descriptions associated to the connection pool.
    */
    private String _description = null;

    /**
    * Use to indicate if the password field is decrypted or not.
    */
    private boolean _silent = false;

    /**
     * The datadirect spy parameters, if set, and spy is enabled.
     */
     private String _spyParms = null;
     
     /**
      * Indicates if spy is being used for this connection pool.
      */
      private boolean _spyEnabled = false;
    
    /**
     * The datadirect snoop parameters, if set, and snoop is enabled.
     */
     private String _snoopParms = null;
     
     /**
      * Indicates if snoop is being used for this connection pool.
      */
      private boolean _snoopEnabled = false;

    /**
     * SQL Statement pool management threshold
     */
    private int _poolThreshold = 0;

    /**
     * SQL Statement pool management wating thread
     */
    private int _waitingThread = 0;

	/**
	* Web Methods Password Manager
	*/
    private transient PasswordManager _pwMgr = null;

    /**
    * Name of field representing the connection pool's alias name.
    */
    private static final String ALIAS = "alias";
    /**
    * Name of the field representing the minimum number of connections.
    */
    private static final String MINCONNS = "minConns";
    /**
    * Name of the field representing the maximum number of connections.
    */
    private static final String MAXCONNS = "maxConns";
    /**
    * Name of the field representing the length of time that unused 
    * connections are available in the pool.
    */
    private static final String EXPIRETIME = "expireTime";
    /**
    * Name of the field representing the URL of the database.
    */
    private static final String DBURL = "dbURL";
    /**
    * Name of the field representing the userid used to access the database.
    */
    private static final String USERID = "userid";
    
    /**
    * Name of the field representing the Base64 encoded password. 
    */
    private static final String PSWD = "pswd";
    
    /**
    * Name of the field representing the password handle. 
    */
    private static final String PSWD_HANDLE = "pswdHandle";
    
    /**
    * Name of the field representing the JDBCLibraries used to access 
    * the database.
    */
    private static final String DRIVERALIAS = "driverAlias";
    
    /**
    * Name of the field representing the description of the connection 
    * pool.
    */
    private static final String DESCRIPTION = "description";

    /**
     * Name of the field representing the datadirect spy parameters
     */
     private static final String SPYPARMS = "spyparms";
     
    /**
     * Name of the field representing status of spy.
     */
    private static final String SPYENABLED = "spyenabled";

    /**
     * Name of the field representing the datadirect snoop parameters
     */
     private static final String SNOOPPARMS = "snoopparms";
     
    /**
     * Name of the field representing status of snoop.
     */
    private static final String SNOOPENABLED = "snoopenabled";


    /**
     * Name of the field representing the connection pool threshold
     */
    private static final String POOLTHRESHOLD = "poolThreshold";

    /**
     * Name of the field representing the waiting thread
     */
    private static final String WAITINGTHREAD = "waitingThread";

	/**
	 * Optional Javacommon handle scoping
	 */
	private static final String LOCAL_HANDLE_INFIX = ".jdbc.";
	
	/**
	* Watt prop for default spy parms.
	*/
	private static final String WATT_PARM_SPY_DEFAULT = "watt.server.jdbc.datadirect.spy.default";
	
	/**
	* Watt prop for default snoop parms.
	*/
	private static final String WATT_PARM_SNOOP_DEFAULT = "watt.server.jdbc.datadirect.snoop.default";
	

    /**
    * Creates IJDBCConnPoolConfig.  This method takes an argument which 
    * indicates if the password field should be encrypted or not.
    * @param silent			whether or not to decrypt the password
    */
    public JDBCConnPoolConfig(boolean silent)
    {
        // The password field is only set after the no-argument constructor has applied every field
        // default.
        this();
        _silent = silent;

    } // end of JDBCConnPoolConfig (boolean)

    /**
    * Creates an instance of IJDBCConnPoolConfig.
    */
    public JDBCConnPoolConfig()
    {
    } // end of JDBCConnPoolConfig ()

	/**
	* Override the default password manager handle
	* @param	pwMgr	password manager to use
	*/
	public void setPasswordManager(PasswordManager pwMgr)
	{
		// Set this before setFromData, setPassword or getPassword. Without a manager, handles
		// never resolve, so the password stays null, and nothing is stored or removed.
		_pwMgr = pwMgr;
	}

	/**
	* Return the password manager in use
	*/
	public PasswordManager getPasswordManager()
	{
		return _pwMgr;
	}

    /**
    * Sets the field from a Document. 
    * @param data			the data to convert
    */
    public void setFromData(IData data)
    {
        // Keys are applied in cursor order, and a repeated key overwrites the earlier value.
        // Unknown keys are ignored. Each known key must hold the type it is cast to (String,
        // Integer, Boolean or byte[]). A null Integer, Boolean or byte[] value throws
        // NullPointerException.
        String key = null;
        IDataCursor cursor = data.getCursor();
        
        while(cursor.next())
        {
            key = cursor.getKey();
            if(key.equals(ALIAS))
                _alias = (String)cursor.getValue();
            else if(key.equals(MINCONNS))
                _minConns = ((Integer)cursor.getValue()).intValue();
            else if(key.equals(MAXCONNS))
                _maxConns = ((Integer)cursor.getValue()).intValue();
            else if(key.equals(EXPIRETIME))
                _expireTime = ((Integer)cursor.getValue()).intValue();
            else if(key.equals(DBURL))
		{
  		// The URL is stored trimmed, so surrounding spaces in the stored document never reach the
  		// driver.
  		_dbURL = (String)cursor.getValue();
    	// Remove surrounding spaces from the URL.
    	if (_dbURL != null)
    	{
    		_dbURL = _dbURL.trim();
    	}
		}
            else if(key.equals(USERID))
                _userid = (String)cursor.getValue();
            else if(key.equals(PSWD_HANDLE))
			{
                // The handle is resolved at once, so the password manager must already be set. If
                // the manager holds nothing under the handle, the handle text itself becomes the
                // password. If a "pswd" key follows, it replaces that value.
                _pswdHandle = (String)cursor.getValue();
				_pswd = resolvePasswordHandle(_pswdHandle);
            }
            else if(key.equals(PSWD))
            {
					// An empty byte array gives an empty password rather than null. A non-empty
					// one is Base64-decoded and turned into a String with the platform default
					// charset.
					_pswd = "";
                    byte[] b = (byte[])cursor.getValue();
                    if (b.length > 0)
                    	_pswd = new String(Base64.decode(b));
            }
            else if(key.equals(DRIVERALIAS))
                _driverAlias = (String)cursor.getValue();
            else if(key.equals(DESCRIPTION))
                _description = (String)cursor.getValue();

            else if(key.equals(SPYENABLED))
                _spyEnabled = ((Boolean)cursor.getValue()).booleanValue();
            else if(key.equals(SPYPARMS))
              setSpyParms((String)cursor.getValue());
            else if(key.equals(SNOOPENABLED))
                _snoopEnabled = ((Boolean)cursor.getValue()).booleanValue();
            else if(key.equals(SNOOPPARMS))
              setSnoopParms((String)cursor.getValue());

            else if(key.equals(POOLTHRESHOLD))
               setPoolThreshold(((Integer)cursor.getValue()).intValue());
            else if(key.equals(WAITINGTHREAD))
               setWaitingThread(((Integer)cursor.getValue()).intValue());
        } // end of while
        
        // A password that arrived in plain form without a handle is moved into the password
        // manager. When a handle key was present, the manager entry is left as it is, even if
        // "pswd" was also supplied.
        cursor.destroy();
		/*
		* In the event that the passwords are defined, but not aliased, use the
		* JavaCommon passwordman to obtain an alias appropriate to the
		* identified pw manager
		*/
		if (_pswdHandle == null && _pswd != null)
		{
			// The handle is derived from the alias as read so far, so the "alias" key must already
			// have been applied.
			_pswdHandle = createHandle(_alias);
			savePassword(_pswdHandle, _pswd);
		}

    } // end of setFromData ()

    /**
    * Returns a IData containing the values of the fields.
    * <p>
    * @return		IData containing the values of the fields
    */
    public IData getAsData()
    {
        // Only the password handle is written, never the password itself. Reading this back
        // through setFromData recovers the password only through a password manager that holds the
        // handle.
        IData data = JDBCBasicData.create();
        IDataCursor cursor = data.getCursor();
        
        if (_dbURL != null)
		{
      		// This trims the field itself, not just the copy written out.
      		_dbURL = _dbURL.trim();
    	}
            
        cursor.insertAfter(ALIAS, _alias);
        cursor.insertAfter(MINCONNS, new Integer(_minConns));
        cursor.insertAfter(MAXCONNS, new Integer(_maxConns));
        cursor.insertAfter(EXPIRETIME, new Integer(_expireTime));
        cursor.insertAfter(DBURL, _dbURL);
        cursor.insertAfter(USERID, _userid);
        cursor.insertAfter(PSWD_HANDLE, _pswdHandle);

        cursor.insertAfter(DRIVERALIAS, _driverAlias);
        cursor.insertAfter(DESCRIPTION, _description);

        // The enabled flags are wrapped as Boolean and the counts as Integer, because setFromData
        // casts to exactly those types.
        cursor.insertAfter(SPYENABLED, new Boolean(_spyEnabled));
        cursor.insertAfter(SPYPARMS, _spyParms);
        cursor.insertAfter(SNOOPENABLED, new Boolean(_snoopEnabled));
        cursor.insertAfter(SNOOPPARMS, _snoopParms);

        // The values are autoboxed to Integer, which matches the casts in setFromData.
        cursor.insertAfter(POOLTHRESHOLD, _poolThreshold);
        cursor.insertAfter(WAITINGTHREAD, _waitingThread);
        
        cursor.destroy();
        
        return data;

    } // end of getAsData

    /**
    * Returns the connection pool alias name.
    * <p>
    * @return		the connection pool alias name
    */
    public java.lang.String getName()
    {
        return _alias;

    } // end of getName

    /**
    * Changes the connection pool alias name.
    * <p>
    * @param name         	new connection pool alias name
    */
    public void setName(java.lang.String name)
    {
        _alias = name;

    } // end of setName

    /**
    * Sets the connection pool URL.
    * <p>
    * @param url         	new connection pool URL
    */
    public void setURL(String url)
    {
        _dbURL = url;

    } // end of setURL

    /**
    * Returns the connection pool URL.
    * <p>
    * @return		the connection pool URL
    */
    public java.lang.String getURL()
    {
        return _dbURL;

    } // end of getURL

	/**
	* Set the userid in the connection pool configuration.
    * @param name         	new connection pool userid
	*/
    public void setUserid(java.lang.String name)
    {
        _userid = name;

    } // end of setUserid

    /**
	* Return the userid in the connection pool configuration.
	* <p>
    * @return		the connection pool userid
    */
    public java.lang.String getUserid()
    {
        return _userid;

    } // end of getUserid

	/**
	* Return the password handle within the connection pool configuration.
	* <p>
	* @return	The password handle
	* @see getPassword
	*/
    public String getPasswordHandle()
    {
        return _pswdHandle;
    } // end of getPasswordHandle
	
    /**
    * Returns the connection pool defined password.
	* <P>
	* Password manager will use the password handle to obtain password 
	* value if it is not yet retrieved.
    * <p>
    * @return		the connection pool password
    */
    public String getPassword()
    {
		// Resolve the password from its handle if not yet retrieved.
		if (_pswd == null)
		{
			// A null result is not cached, so every call retries the lookup until a value is
			// found.
			_pswd = resolvePasswordHandle(_pswdHandle);
		}
        return _pswd;

    } // end of getPassword

	/**
	* Set the password within the connection pool configuration.  
	* If password manager exists, then use it to store value.
    * <p>
    * @param pswd         	connection pool defined password
    */
    public void setPassword(String pswd)
    {
      // The handle is created only once, from the alias current at that moment. A later setName
      // leaves the handle unchanged. A null password is kept locally but not stored.
      _pswd = pswd;
			if (_pswdHandle == null)
			{
				_pswdHandle = createHandle(_alias);
			}
			savePassword(_pswdHandle, _pswd);
   } // end of setPassword

	/**
	* Set the password handle within the connection pool configuration.  
    * <p>
    * @param handle         connection pool defined password handle
	* @see setPassword
    */
    public void setPasswordHandle(String handle)
    {
      // The cached password is not cleared. If one is already held, getPassword keeps returning it
      // instead of resolving the new handle.
      _pswdHandle = handle;
   } // end of setPasswordHandle

    /**
    * Returns the number of minimum connections in the connection pool.
    * <p>
    * @return		the number of minimum connections in the connection pool.
    */
    public int getMinConn()
    {
        return _minConns;

    } // end of getMinConn

    /**
    * Sets the number of minimum connections in the connection pool.  
    * <p>
    * @param min         	number of minimum connections in the connection pool
    */
    public void setMinConn(int min)
    {
        _minConns = min;

    } // end of setMinConn

    /**
    * Returns the number of maximum connections in the connection pool.
    * <p>
    * @return		the number of maximum connections in the connection pool
    */
    public int getMaxConn()
    {
        return _maxConns;

    } // end of getMaxConn

    /**
    * Sets the number of maximum connections in the connection pool. 
    * <p>
    * @param max         	number of maximum connections in the connection pool
    */
    public void setMaxConn(int max)
    {
        _maxConns = max;

    } // end of setMaxConn

    /**
    * Returns the time for idle connections to expire.
	* <P>
    * @return		the time for idle connections to expire
    */
    public int getIdleTimeout()
    {
        return _expireTime;

    } // end of getIdleTimeout

    /**
    * Sets the time for idle connections to expire.
    * <p>
    * @param ms         	length of time for idle connections to expire
    */
    public void setIdleTimeout(int ms)
    {
        _expireTime = ms;

    } // end of setIdleTimeout

    /**
    * Returns the JDBCLibraries name.
    * <p>
    * @return		the JDBCLibraries name
    */
    public java.lang.String getDriverAlias()
    {
        return _driverAlias;

    } // end of getDriverAlias

    /**
    * Changes the JDBCLibraries to use.
    * <p>
    * @param alias        	new JDBCLibraries name for this connection pool
    */
    public void setDriverAlias(java.lang.String alias)
    {
        _driverAlias = alias;

    } // end of setDriverAlias

    /**
    * Returns the description of the connection pool.
    * <p>
    * @return		the description of the connection pool
    */
    public java.lang.String getDescription()
    {
        return _description;

    } // end of getDescription

    /**
    * Changes the description of the connection pool.
    * <p>
    * @param desc         	new description of the connection pool
    */
    public void setDescription(java.lang.String desc)
    {
        _description = desc;

    } // end of setDescription
    
    /**
    * Returns the if spy is on for the connection pool.
    * <p>
    * @return		if spy is on for the connection pool
    */
    public boolean isSpyEnabled()
    {
        return _spyEnabled;

    } // end of isSpyEnabled

    /**
    * Changes if spy is on for the connection pool.
    * <p>
    * @param enabled 	new spy value for the connection pool
    */
    public void setSpyEnabled(boolean enabled)
    {
        _spyEnabled = enabled;

    } // end of setSpyEnabled

    /**
    * Returns the if snoop is on for the connection pool.
    * <p>
    * @return		if snoop is on for the connection pool
    */
    public boolean isSnoopEnabled()
    {
        return _snoopEnabled;

    } // end of isSnoopEnabled

    /**
    * Changes if snoop is on for the connection pool.
    * <p>
    * @param enabled 	new snoop value for the connection pool
    */
    public void setSnoopEnabled(boolean enabled)
    {
        _snoopEnabled = enabled;

    } // end of setSnoopEnabled

    /**
     * Gets the spy parms of the connection pool.
     * <p>
     * @return		the spy parms of the connection pool
     */
     public String getSpyParms()
     {
         return _spyParms;

     } // end of getSpyParms

     /**
     * Sets the spy parms of the connection pool.
     * <p>
     * @param parms		the spy parms of the connection pool
     */
     public void setSpyParms(String parms)
     {
       // A null or empty argument falls back to the server default. If that default is empty too,
       // the current value is kept, not cleared.
       if (parms!= null && parms.length() > 0)
         _spyParms = parms;
       //get default from config
         else
         {
           // The default may contain ${pool_alias_name}. With alias "Sales DB", it becomes
           // "Sales_DB". The alias must be set before a default is applied.
           String defparms=com.wm.util.Config.getProperty("", WATT_PARM_SPY_DEFAULT);
           if (defparms.length()>0)
           {
             _spyParms = defparms;
             _spyParms=_spyParms.replace("${pool_alias_name}", createValidFilename());
           }
         }
       } // end of setSpyParms

     /**
      * Gets the snoop parms of the connection pool.
      * <p>
      * @return		the snoop parms of the connection pool
      */
      public String getSnoopParms()
      {
          return _snoopParms;

      } // end of getSnoopParms

      /**
      * Sets the snoop parms of the connection pool.
      * <p>
      * @param parms		the snoop parms of the connection pool
      */
      public void setSnoopParms(String parms)
      {
        // Same fallback rules as setSpyParms, using the snoop default property.
        if (parms!= null && parms.length() > 0)
          _snoopParms = parms;
        //get default from config
          else
          {
            String defparms=com.wm.util.Config.getProperty("", WATT_PARM_SNOOP_DEFAULT);
            if (defparms.length()>0)
            {
              _snoopParms = defparms;
              _snoopParms=_snoopParms.replace("${pool_alias_name}", createValidFilename());

            }
          }
        } // end of setSnoopParms

      /**
       * Letters, digits, dots and hyphens are kept, and every other character becomes "_". For
       * example, "pool/A 1" gives "pool_A_1". The alias must not be null.
       */
      private String createValidFilename()
	  {
          return _alias.replaceAll("[^a-zA-Z0-9.-]", "_");
      }

      /**
      * Clean up method to remove the stored password
      */
      public void cleanup()
      {
      	// Removes the manager entry under the current handle. This does nothing when no manager is
      	// set.
      	removePassword(_pswdHandle);
      }

      // Internal methods for password management
	  private String resolvePasswordHandle(String inHandle)
    {
        // Returns null when there is no manager or when the lookup throws. It returns the handle
        // itself when the manager has no entry for it.
        String returnPass = null;
        if (_pwMgr == null)
        {
        	returnPass = null;
        }
        else
        {
        	WmSecureString secPw = null;
			try
			{
				secPw = _pwMgr.retrievePassword(inHandle);
				returnPass = secPw == null ? inHandle : secPw.toString();
			} 
			catch (PasswordManagerException pme)
			{
				returnPass = null;
			}
        }
        return returnPass;
      } // end of resolvePasswordHandle
	  private void savePassword(String inHandle, String inPw)
	{
		// A null password is skipped because some password managers refuse to store null.
		if (inPw == null)
		{
			// Cannot store null - not allowed to store null by certain password managers
			return;
		}

		if (_pwMgr != null)
		{
			WmSecureString secPw = new WmSecureString(inPw);
			try
			{
				// A failure to store is ignored, so the password stays only in this object.
				_pwMgr.storePassword(inHandle, secPw);
			}
			catch (PasswordManagerException pme)
			{
				// for now skip
			}
		}
	}
	private void removePassword(String inHandle)
	{
		if (_pwMgr != null)
		{
			try
			{
				_pwMgr.removePassword(inHandle);
			}
			catch (PasswordManagerException pme)
			{
				// for now skip
			}
		}
	}
	/**
	 * With a manager, the handle is the manager's admin prefix, then ".jdbc.", then the alias. For
	 * example, prefix "adm" and alias "p1" give "adm.jdbc.p1".
	 */
	private String createHandle(String inAlias)
	{
		String localPrefix = null;
		if (_pwMgr != null)
		{
			localPrefix = _pwMgr.adminHandlePrefix() + LOCAL_HANDLE_INFIX;
		}
		return localPrefix + inAlias;
	}
    /**
     * Returns the SQL statement pool threshold.
     * <p>
     * @return  SQL statement pool threshold value
     */
    public int getPoolThreshold()
    {
        return _poolThreshold;
    }

    /**
     * Changes the SQL statement pool threshold.
     */
    public void setPoolThreshold(int threshold)
    {
        _poolThreshold = threshold;
    }

    /**
     * Returns the waiting thread count.
     * <p>
     * @return  waiting thread count
     */
    public int getWaitingThread()
    {
        return _waitingThread;
    }

    /**
     * Changes the waiting thread count.
     */
    public void setWaitingThread(int threadCnt)
    {
        _waitingThread = threadCnt;
    }

}
