/*
 * Base type for a named messaging connection alias. It holds the settings common to every alias
 * kind, reads them from and writes them to IData, and keeps the password in the outbound password
 * manager rather than in that IData. createConnectionAlias picks a subclass from TYPE, and
 * subclasses supply connection behaviour, enabled state and queue counts through the abstract
 * methods. setFromData fills the fields from stored or submitted data, and getAsData builds the
 * map that ConfigurationIO writes, optionally with runtime state added for display. As an
 * Observable it notifies observers with RUNTIME_STATE values, such as SERVER_SHUTDOWN from
 * shutdown.
 */
package com.wm.app.b2b.server.dispatcher.wmmessaging;

import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.dispatcher.Configurator;
import com.wm.app.b2b.server.dispatcher.DispatchFacade;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.app.b2b.server.dispatcher.um.producer.ClientSideQueueFactory;
import com.wm.app.b2b.server.resources.MessagingBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.passman.PasswordManagerException;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;
import com.wm.util.UUID;
import com.wm.util.security.WmSecureString;

import java.util.Observable;

public abstract class ConnectionAlias extends Observable implements Comparable<ConnectionAlias>
{
    /**
     * Values passed as the notifyObservers argument.
     */
    public enum RUNTIME_STATE {
        STARTING, STARTED, RECONNECTING, STOPPING, STOPPED, DOCUMENT_REMOVED, DOCUMENT_ADDED,
        /** 
		* server is shutting down.
		*/
        SERVER_SHUTDOWN
    }
    
    /**
     * name() is the persisted form, e.g. "UM", while toString() gives the display text stored
     * under aliasTypeDisplay. Parsing uses valueOf, so only the name form parses back.
     */
    public enum TYPE
    {
        BROKER("Broker"), UM("Universal Messaging"), DES("Digital Event Services"), UNDEFINED("Undefined"), LOCAL("Local");

        private String displayType;

        TYPE(String display)
        {
            this.displayType = display;
        }

        public String toString()
        {
            return displayType;
        }

        /**
         * Strict parse: an unknown or null name becomes a MessagingSubsystemException that reports
         * the bad value.
         */
        public static TYPE value(String s) throws MessagingSubsystemException
        {
            try
            {
                return valueOf(s);
            }
            catch (Exception ex)
            {
                throw new MessagingSubsystemException(MessagingBundle.INVALID_PARAMETER,
                                                      new String[] { "connection alias type", s });
            }
        }

        /**
         * Lenient parse used when reading the config file. For example, value(null, UM) and
         * value("Universal Messaging", UM) both give UM, because valueOf matches only constant
         * names.
         */
        public static TYPE value(String s, TYPE defaultType)
        {
            try
            {
                return valueOf(s);
            }
            catch (Exception e)
            {
                return defaultType;
            }
        }
    }

    public enum TX_TYPE
    {
        NONE, LOCAL, XA; //XA is not supported

        public static TX_TYPE value(String s) throws MessagingSubsystemException
        {
        	return NONE;
        }

        public static TX_TYPE value(String s, TX_TYPE defaultType)
        {
        	return NONE;
        }
    }

    /**
     * Read once, when the class loads, from a server property that defaults to false.
     */
    protected static final boolean CREATE_NIRVANA_ADMIN_OBJS = Config.getBooleanProperty(false,
                                                                                         "watt.beta.server.messaging.um.automaticallyCreateAdminObjects");
    /**
     * Mask shown in place of a stored password. setFromData treats receiving this exact text as
     * keeping the current password.
     */
    public static final String displayPass = "*****";
    protected String _name;
    protected String _description;
    protected String _user;
    protected String _pass;
    protected TX_TYPE _transactionType = TX_TYPE.NONE;
    protected int _csqSize;
    protected boolean _csqDrainInOrder;
    protected boolean _systemGenerated;
    private boolean _useCSQ = true;
    protected String _prefix;
    protected boolean _isClientPrefixShared = false;
    private String _defaultAlias = null;
    /**
     * Last connection error. It feeds the lastError runtime field and decides whether
     * getFailedAttempts keeps its count.
     */
    protected Throwable _lastError;
    protected boolean _triggerDependency;
    protected int _failedAttempts;

    /**
     * Any type other than BROKER, LOCAL or DES, including UNDEFINED, produces a UM alias.
     */
    static ConnectionAlias createConnectionAlias(TYPE type, IData data) throws Exception
    {
        if (type.equals(TYPE.BROKER))
        {
            return new BrokerConnectionAlias(data);
        }
        else if (type.equals(TYPE.LOCAL))
        {
            return new LocalConnectionAlias(data);
        }
        else if (type.equals(TYPE.DES))
        {
            return new DESConnectionAlias(data);
        }
        else
        {
            return new UMConnectionAlias(data);
        }

    }

    ConnectionAlias()
    {
    }

    void init(IData data) throws Exception
    {
        setFromData(data);
    }

    public String getName()
    {
        return _name;
    }

    public abstract void setEnabled(boolean enabled);

    public abstract boolean isEnabled();
    

    public boolean useCSQ()
    {
        return _useCSQ;
    }

    public void setUseCSQ(boolean useCSQ)
    {
        this._useCSQ = useCSQ;
    }

    String getDescription()
    {
        return _description;
    }

    public TX_TYPE getTransactionType()
    {
        return _transactionType;
    }

    public boolean isTransacted()
    {
        // True when the type is not NONE, and since value() always yields NONE this always returns
        // false.
        return !TX_TYPE.NONE.equals(_transactionType);
    }

    public int getCSQSize()
    {
        return _csqSize;
    }

    public boolean isClientPrefixShared()
    {
        return _isClientPrefixShared;
    }

    public void setCSQSize(int csqSize)
    {
        this._csqSize = csqSize;
    }

    public boolean isCSQDrainInOrder()
    {
        return _csqDrainInOrder;
    }

    public void setCSQDrainInOrder(boolean csqDrainInOrder)
    {
        this._csqDrainInOrder = csqDrainInOrder;
    }

    public void setLastError(Throwable lastError)
    {
    	this._lastError = lastError;
    }

    /**
     * return true if triggers with this alias are waiting for the alias to connect
     */
    public boolean hasTriggerDependency()
    {
    	return _triggerDependency;
    }

    /**
     * set to true if triggers use this alias
     */
    public void setTriggerDependency(boolean triggerDependency)
    {
    	this._triggerDependency = triggerDependency;
    }
    
    /**
     * Return the number of failed attempts for the given Throwable message;
     * the count is reset when it differs from the last error.
     */
    public int getFailedAttempts(Throwable t)
    {
    	// Errors are compared by toString, so the same exception class with a different message
    	// resets the count. With _failedAttempts 3 and a last error of "timeout", passing a new
    	// "timeout" returns 3, while passing "refused" returns 0.
    	if((this._lastError == null)||(t == null)||(!t.toString().equals(this._lastError.toString())))
    	{
    		_failedAttempts = 0;
    	}    	
    	return _failedAttempts;
    }    
    
    /**
     * Maintain number of failed attempts within the alias.
     */
    public void setFailedAttempts(int failedAttempts)
    {    	
    	this._failedAttempts = failedAttempts;
    }
    
    public void setPrefix(String prefix)
    {
        _prefix = prefix;
    }

    public String getPrefix()
    {
        return _prefix;
    }

    public abstract boolean isConnected();

    public abstract boolean canStart();

    private Object _startupLock = new Object();
    private boolean aliasStarted = false;

    protected abstract void startConnection() throws Exception;

    /**
     * Carries only the name and the transaction type, the latter as the enum name, e.g. NONE.
     */
    public IData getConnectionMetaDataAsData()
    {
        IData data = IDataFactory.create();
        IDataCursor ic = data.getCursor();
        IDataUtil.put(ic, "aliasName", getName());
        IDataUtil.put(ic, "transactionType", String.valueOf(getTransactionType()));
        ic.destroy();
        return data;
    }

    protected synchronized void stopConnection()
    {

    }

    synchronized void stopConnectionWithDelay(int delay)
    {

    }

    abstract public TYPE getType();

    /**
     * Aliases of different types compare by enum declaration order, so a BROKER alias sorts before
     * any UM alias whatever the names. Within one type, names compare as strings.
     */
    public int compareTo(ConnectionAlias other) throws ClassCastException
    {
        if (getType().equals(other.getType()))
        {
            return getName().compareTo(other.getName());
        }
        else
        {
            return getType().compareTo(other.getType());
        }
    }

    /**
     * Set all values from the IData table.
     */
    public abstract void updateFromData(IData data) throws MessagingSubsystemException, ServerException;

    protected void setFromData(IData data) throws MessagingSubsystemException
    {
        IDataCursor cr = data.getCursor();
        String name = IDataUtil.getString(cr, "aliasName");
        // Values below -1 are clamped to -1, so after this the size is always -1 or more.
        int csqSize = IDataUtil.getInt(cr, "csqSize", -1); // support old aliases if not found
        if (csqSize < -1)
        {
            csqSize = -1;
        }

        // The name is checked before any field is assigned, so a missing or empty name leaves the
        // object unchanged.
        if (name == null || name.length() < 1)
        {
            throw new MessagingSubsystemException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "connectionAliasName");
        }
        else
        {
            _name = name;
           _user = IDataUtil.getString(cr, "user");
            _description = IDataUtil.getString(cr, "description");
            _csqSize = csqSize;
            _systemGenerated = IDataUtil.getBoolean(cr, "systemGenerated", false);

            // useCSQ accepts "true" or "on" in any case. isClientPrefixShared and csqDrainInOrder
            // accept only lower-case "true" or "on". Anything else, including a missing key, gives
            // false.
            String useCSQ_Str = IDataUtil.getString(cr, "useCSQ");
            if (useCSQ_Str != null && (useCSQ_Str.equalsIgnoreCase("true") || useCSQ_Str.equalsIgnoreCase("on")))
            {
                _useCSQ = true;
            }
            else
            {
                _useCSQ = false;
            }

            _prefix = IDataUtil.getString(cr, "CLIENTPREFIX");

            String cp = IDataUtil.getString(cr, "isClientPrefixShared");
            if (cp != null && (cp.equals("true") || cp.equals("on")))
                _isClientPrefixShared = true;
            else
                _isClientPrefixShared = false;

            // A new plain password is stored under this alias's handle. The mask or a missing
            // value instead loads the stored password, so sending back the display form does not
            // overwrite it. _name must already be set, because the handle is built from it.
            String pw = IDataUtil.getString(cr, "password");
            if(pw != null && !pw.equals(displayPass))
                _pass = savePassword(pw);
            else
                _pass = retrievePassword();

            String csqDrainInOrderStr = IDataUtil.getString(cr, "csqDrainInOrder");
            if (csqDrainInOrderStr != null && (csqDrainInOrderStr.equals("on") || csqDrainInOrderStr.equals("true")))
            {
                _csqDrainInOrder = true;
            }
            else
            {
                _csqDrainInOrder = false;
            }
            cr.destroy();
        }
    }

    public abstract long getCSQCount();

    /**
     * An unset prefix is replaced by the server-wide client prefix and kept in _prefix, so later
     * calls and saved files reuse that value.
     */
    public IData getAsData(boolean includeRuntimeData)
    {
        IData data = IDataFactory.create();

        if (_prefix == null)
                _prefix = Configurator.getClientPrefix();

        IDataCursor cr = data.getCursor();
        IDataUtil.put(cr, "aliasName", _name);
        IDataUtil.put(cr, "description", _description);
        IDataUtil.put(cr, "CLIENTPREFIX", _prefix);
        IDataUtil.put(cr, "user", _user);
 
        IDataUtil.put(cr, "enabled", String.valueOf(isEnabled()));
        IDataUtil.put(cr, "csqSize", String.valueOf(_csqSize));
        IDataUtil.put(cr, "csqDrainInOrder", String.valueOf(_csqDrainInOrder));
        IDataUtil.put(cr, "type", getType().name()); // should not change.
        IDataUtil.put(cr, "aliasTypeDisplay", getType().toString()); // go ahead and put display value for convenience
        IDataUtil.put(cr, "transactionType", _transactionType.name());
        IDataUtil.put(cr, "systemGenerated", String.valueOf(_systemGenerated));
        IDataUtil.put(cr, "isClientPrefixShared", _isClientPrefixShared);
        IDataUtil.put(cr, "useCSQ", String.valueOf(_useCSQ));
        

        // Runtime fields are for display only. A password appears only as the mask, and only when
        // one is set; with includeRuntimeData false, no password key is written at all.
        if (includeRuntimeData)
        {
            IDataUtil.put(cr, "connected", String.valueOf(isConnected()));
            if (_lastError != null)
            {
                IDataUtil.put(cr, "lastError", _lastError.toString());
            }
            IDataUtil.put(cr, "messageCount", getCSQCount());
            IDataUtil.put(cr, "hasTriggers", _triggerDependency);
            
            if(_pass != null && _pass.length() > 0)
                IDataUtil.put(cr, "password", displayPass); 
        }
        cr.destroy();
        return data;
    }

    /**
     * setChanged must come first, or notifyObservers sends nothing. Observers get SERVER_SHUTDOWN
     * before the started flag is cleared.
     */
    void shutdown()
    {
        super.setChanged();
        super.notifyObservers(RUNTIME_STATE.SERVER_SHUTDOWN);
        aliasStarted = false;
    }

    /**
     * Refuses enabled aliases. After that check, a failure to drop the client side queue is only
     * logged, so deletion still proceeds.
     */
    void destroy() throws MessagingSubsystemException
    {
        if (isEnabled())
        {
            throw new MessagingSubsystemException(MessagingBundle.CANNOT_DELETE_ENABLED_ALIASES);
        }

        // Delete the client side queue of this alias.
        try
        {
            ClientSideQueueFactory csqFactory = DispatchFacade.getClientSideQueueFactory();
            if (csqFactory != null)
            {
                csqFactory.destroy(getName());
            }
        }
        catch (Exception ex)
        {
            JournalLogger.logError(17, 153, getName(), ex.toString());
        }
    }

    public String constructPasswordHandle()
    {
        return constructPasswordHandle(_name);
    }
    
    /**
     * The handle is a fixed prefix plus the alias name, so an alias with a different name reads
     * and writes a different stored password.
     */
    public static String constructPasswordHandle(String name)       
    {
        return "wm.is.admin.messagingConnectionAlias." + name;
    }

    /**
     * The returned id contains none of @, \, #, / or =, because each is replaced with an
     * underscore.
     */
    public static String generateUniqueID()
    {
        String unique = UUID.generate();
        unique = unique.replace('@', '_');
        unique = unique.replace('\\', '_');
        unique = unique.replace('#', '_');
        unique = unique.replace('/', '_');
        unique = unique.replace('=', '_');
        return unique;
    }


    //Passwords for the alias are stored here.
    private String savePassword(String password)
    {
        // A null password is stored as empty text but still returned as null. On a password
        // manager failure the error is logged and null is returned, which leaves _pass null.
        String handle = constructPasswordHandle();
        String pw = password == null ? "" : password;
        WmSecureString secPw = new WmSecureString(pw);
        try
        {
            OutboundPasswordManager.storePassword(handle, secPw);
            return password;
        }
        catch (PasswordManagerException pme)
        {
            JournalLogger.logError(91, 153, handle, pme);
        }
        return null;
    }

    /**
     * Returns null when nothing is stored under the handle or when the lookup fails; a failed
     * lookup is also logged.
     */
    private String retrievePassword()
    {             
        String handle = constructPasswordHandle();
        String returnPass = null;
        try
        {
            WmSecureString secPw = OutboundPasswordManager.retrievePassword(handle);       
            if (secPw != null) {
                returnPass = secPw.toString();
            }
        }
        catch (PasswordManagerException pme)
        {
            JournalLogger.logError(90, 153, handle, pme);
        }
        
        return returnPass;
    }
    
}
