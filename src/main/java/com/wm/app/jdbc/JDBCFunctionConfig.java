package com.wm.app.jdbc;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.jdbc.IJDBCFunctionConfig;

/**
 * An object of class <code>JDBCFunctionConfig</code> defines the pool attributes.
 * A single instance of JDBCFunctionConfig is shared be all
 * connection currently defined for the pool.
 *
 *
 */
public class JDBCFunctionConfig implements IJDBCFunctionConfig
{
    /**
     * Fields keep these defaults until setFromData or a setter changes them; an isolation level of
     * -1 means none has been set.
     */
    private String _alias            = null;
    private String _connPoolAlias     = null;
    private boolean _autoCommit      = false;
    private boolean _cache           = false;
    private int _isolationLevel      = -1;
    private String _description      = null;
    private boolean _failFastModeEnabled = false;
    /**
     * Never read or written by any method here, and not part of equals, copy or getAsData.
     */
    private boolean _isInFailFastMode = false;

    private final static String ALIAS           = "alias";
    private final static String CONNPOOLALIAS   = "connPoolAlias";
    private final static String AUTOCOMMIT      = "autoCommit";
    private final static String CACHE           = "cache";
    private final static String ISOLATIONLEVEL  = "isolationLevel";
    private final static String DESCRIPTION     = "description";
    private final static String FAILFAST_MODE   = "failFastMode";

    public JDBCFunctionConfig ()
    {
    }

    /**
     * Set the internal state of the configuration based on keys and values
     * found in the <code>IData</code> document.
     *
     * @param data an <code>IData</code> document which contains the configuration properties
     */
    public void setFromData (IData data)
    {

        IDataCursor cursor = data.getCursor();
        while (cursor.next()) {
            String key = cursor.getKey();
            if (key.equals(ALIAS))           _alias           = (String) cursor.getValue();
            if (key.equals(CONNPOOLALIAS))    _connPoolAlias    = (String) cursor.getValue();
            // Booleans are stored as Strings, so any text other than a case-insensitive "true",
            // null included, yields false. A non-String value throws ClassCastException.
            if (key.equals(AUTOCOMMIT))      _autoCommit      = new Boolean((String)cursor.getValue()).booleanValue();
            if (key.equals(CACHE))           _cache           = new Boolean((String)cursor.getValue()).booleanValue();
            // Unlike the boolean keys, the isolation level must arrive as an Integer, not a
            // String.
            if (key.equals(ISOLATIONLEVEL))  _isolationLevel  = ((Integer) cursor.getValue()).intValue();
            if (key.equals(DESCRIPTION))     _description     = (String) cursor.getValue();
            if (key.equals(FAILFAST_MODE))   _failFastModeEnabled = new Boolean((String)cursor.getValue()).booleanValue();
        }
        // The cursor is not released if a cast above throws.
        cursor.destroy();
    }

    /**
     * Returns the configuration as an <code>IData</code> document.
     *
     * @returns an <code>IData</code> document which contains the current configurables
     */
    public IData getAsData ()
    {
        IDataCursor cursor;
        IData data = JDBCBasicData.create();
        cursor = data.getCursor();
        cursor.insertAfter(ALIAS,          _alias);
        cursor.insertAfter(CONNPOOLALIAS,   _connPoolAlias);
        // Booleans are written as "true"/"false" Strings to match the String parsing in
        // setFromData; the isolation level stays an Integer.
        cursor.insertAfter(AUTOCOMMIT,     new Boolean(_autoCommit).toString());
        cursor.insertAfter(CACHE,          new Boolean(_cache).toString());
        cursor.insertAfter(ISOLATIONLEVEL, new Integer(_isolationLevel));
        cursor.insertAfter(DESCRIPTION,    _description);
        cursor.insertAfter(FAILFAST_MODE,  new Boolean(_failFastModeEnabled).toString());
        cursor.destroy();
        return data;
    }

    /**
     * Returns true is config2 is equivalent
     *
     * @returns true is config2 is equivalent
     */
    public boolean equals (Object argConfig2)
    {
        // Compares the alias, flags, isolation level and description. The connection pool alias is
        // not compared, so two configs that differ only in pool count as equal.
        boolean equiv = true;
        // hashCode is not overridden alongside this method, so equal instances may hash
        // differently in hash-based collections.
        if (!(argConfig2 instanceof JDBCFunctionConfig)) return false;

        JDBCFunctionConfig config2 = (JDBCFunctionConfig) argConfig2;

        // These three checks give a null-safe string comparison: both null are equal, exactly one
        // null differs.
        if ((_alias != null) &&
            (config2._alias == null))               equiv = false;

        if ((_alias == null) &&
            (config2._alias != null))               equiv = false;

        if ((_alias != null) && (config2._alias != null) &&
            (!_alias.equals(config2._alias)))       equiv = false;

        if (_autoCommit != config2._autoCommit) equiv = false;
        if (_cache != config2._cache)           equiv = false;
        if (_isolationLevel != config2._isolationLevel) equiv = false;
        if (_failFastModeEnabled != config2._failFastModeEnabled) equiv = false;

        if ((_description != null) &&
            (config2._description == null))         equiv = false;

        if ((_description == null) &&
            (config2._description != null))         equiv = false;

        if ((_description != null) && (config2._description != null) &&
            (!_description.equals(config2._description)))       equiv = false;

        return equiv;
    }

    /**
     * Copy the attributes of a given JDBCFunctionConfig.
     *
     * @param config2  the configIF to copy from
     */
    public void copy(IJDBCFunctionConfig config2)
    {
        // The connection pool alias is not copied and keeps this object's current value.
        this._alias             = config2.getName();
        this._description       = config2.getDescription();
        this._autoCommit        = config2.isAutoCommit();
        this._cache             = config2.isStmtCacheEnabled();
        this._isolationLevel    = config2.getIsolationLevel();
        this._failFastModeEnabled = config2.isFailFastModeEnabled();
    }

    /**
     * Returns the alias for the function
     *
     * @returns the alias for the function
     */
    public String getName ()
    {
        return _alias;
    }

    /**
     * Define the alias for the function.
     *
     * @param name alias
     */
    public void setName (String name)
    {
        _alias = name;
    }

    /**
     * Returns the alias for the associated connection pool
     *
     * @returns the alias for the associated connection pool
     */
    public String getConnPoolAlias ()
    {
        return _connPoolAlias;
    }

    /**
     * Define the alias for the associated connection pool.
     *
     * @param alias
     */
    public void setConnPoolAlias (String alias)
    {
        _connPoolAlias = alias;
    }

    /**
     * Define whether autocommit is associated with connections for this function
     *
     * @param auto autocommit on (true) or off (false)
     */
    public void setAutoCommit (boolean auto)
    {
        _autoCommit = auto;
    }

    /**
     * Returns true if the associated connections have autocommit turned on, by default
     *
     * @returns true if autocommit is active on associated connections
     */
    public boolean isAutoCommit ()
    {
        return _autoCommit;
    }

    /**
     * Define if caching is associated with this function.
     *
     * @param cache caching enabled (true) or not (false)
     */
    public void setStmtCache (boolean cache)
    {
        _cache = cache;
    }

    /**
     * Returns true if caching is enabled for this function
     *
     * @returns true if caching is enabled for this function
     */
    public boolean isStmtCacheEnabled ()
    {
        return _cache;
    }

    /**
     * Returns the default isolation level for connections associated with this function.
     *
     * @returns the default isolation level for associated connections
     */
    public int getIsolationLevel ()
    {
        return _isolationLevel;
    }

    /**
     * Define the default isolation level for connections associated with this function
     *
     * @param level the default transaction isolation level
     */
    public void setIsolationLevel (int level)
    {
        _isolationLevel = level;
    }

    /**
     * Returns the description for the function configuration.
     *
     * @returns the description
     */
    public String getDescription ()
    {
        return _description;
    }

    /**
     * Define the description for the function configuration.
     *
     * @param desc description for the configuration
     */
    public void setDescription (String desc)
    {
        _description = desc;
    }

    /**
     * Determines if fail fast mode is enabled for the function.
     *
     * @return failFastModeEnabled true for fail fast mode enabled
     */
    public boolean  isFailFastModeEnabled()
    {
        return _failFastModeEnabled;
    }

    /**
     * Enables or disables fail fast mode for the function.
     *
     * @param state true indicates to use fail fast mode
     */
    public void setFailFastMode(boolean state)
    {
        _failFastModeEnabled = state;
    }


}
