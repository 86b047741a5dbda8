package com.wm.app.jdbc;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.jdbc.IJDBCDriverConfig;
import com.wm.util.BasisSQLException;

import java.sql.SQLException;

/**
 * A class object <code>JDBCDriverConfig</code> contains the properties for a single
 * driver
 *
 *
 *
 */
public class JDBCDriverConfig implements IJDBCDriverConfig
{
    /**
     * All fields stay at these defaults until setFromData or a setter assigns them, so getAsData
     * on a fresh instance emits null alias, driver and description with maxConns 1.
     */
    private String _alias       = null;
    private String _jdbcDriver  = null;
    private int    _maxConns    = 1;
    private String _description = null;

    private final static String ALIAS = "alias";
    private final static String JDBCDRIVER = "jdbcDriver";
    private final static String MAXCONNS = "maxConns";
    private final static String DESCRIPTION = "description";

    public JDBCDriverConfig ()
    {
    }

    /**
     * Set the internal state of the driver config based on keys and values
     * found in the <code>IData</code> document.
     *
     * @param data an <code>IData</code> document which contains the configuration properties
     */
    public void setFromData (IData data)
    {
        // Unknown keys are skipped; a repeated key leaves the last value seen. Keys are matched
        // case-sensitively.
        IDataCursor cursor = data.getCursor();
        while (cursor.next()) {
            String key = cursor.getKey();
            if (key.equals(ALIAS))       _alias       = (String) cursor.getValue();
            if (key.equals(JDBCDRIVER))  _jdbcDriver  = (String) cursor.getValue();
            // The value must already be an Integer: a String such as "5" throws
            // ClassCastException, and a null value throws NullPointerException.
            if (key.equals(MAXCONNS))    _maxConns    = ((Integer) cursor.getValue()).intValue();
            if (key.equals(DESCRIPTION)) _description = (String) cursor.getValue();
        }
        // The cursor is not released if a cast above throws.
        cursor.destroy();
    }

    /**
     * Returns the driver configuration as an <code>IData</code> document.
     *
     * @returns an <code>IData</code> document which contains the current configurables
     */
    public IData getAsData ()
    {
        IDataCursor cursor;
        // Keys are written in a fixed order and use the same names setFromData reads, so the
        // output can be fed back into setFromData.
        IData data = JDBCBasicData.create();
        cursor = data.getCursor();
        cursor.insertAfter(ALIAS,       _alias);
        cursor.insertAfter(JDBCDRIVER,  _jdbcDriver);
        // Boxed as Integer so that setFromData's cast succeeds on a round trip.
        cursor.insertAfter(MAXCONNS,    new Integer(_maxConns));
        cursor.insertAfter(DESCRIPTION, _description);
        cursor.destroy();
        return data;
    }

    /**
     * Returns the driver alias.
     *
     * @returns the alias
     */
    public String getName ()
    {
        return _alias;
    }

    /**
     * Define the driver alias.
     *
     * @param name alias
     */
    public void setName (String name)
    {
        _alias = name;
    }

    /**
     * Returns the full class name for the driver implementation
     *
     * @returns the full class name for the driver
     */
    public String getDriverClass ()
    {
        return _jdbcDriver;
    }

    /**
     * Define the full className for the JDBC Driver.
     *
     * @param driverClass
     */
    public void setDriverClass (String driverClass)
    {
        _jdbcDriver = driverClass;
    }

    /**
     * Returns the maximum number of connections allowed for this
     * driver.
     *
     * @returns the maximum number of connections
     */
    public int getMaxConn ()
    {
        return _maxConns;
    }

    /**
     * Define the max number of concurrent connections for this driver.
     *
     * @param maxConn
     */
    public void setMaxConn (int maxConn)
    {
        _maxConns = maxConn;
    }

    /**
     * Returns the description for the driver configuration.
     *
     * @returns the description
     */
    public String getDescription ()
    {
        return _description;
    }

    /**
     * Define the description for the driver configuration.
     *
     * @param desc description for the configuration
     */
    public void setDescription (String desc)
    {
        _description = desc;
    }

    /**
     * Load a JDBC Driver from the given java class name.
     *
     */
    void loadDriver () throws SQLException
    {
        /*
         * Load the driver.
         *
         * Any and all errors encountered are thought to be configuration problems
         * (All Exceptions are caught).
         */
        try {
            // Loading the class by name is what registers it, so a null or misspelled class name
            // surfaces here as a configuration error.
            Class.forName(_jdbcDriver);
        }
        catch (Exception e) {
            // A BasisSQLException is rethrown as-is so it is not wrapped twice; any other
            // Exception is wrapped. Errors such as NoClassDefFoundError are not Exceptions and
            // pass through uncaught.
            if (e instanceof BasisSQLException) {
                throw (BasisSQLException) e;
            }
            else {
                throw new BasisSQLException(e);
            }
        }
    }


}
