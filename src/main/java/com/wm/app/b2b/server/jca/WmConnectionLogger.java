/*
 * Routes connection-pool messages to the server journal and, when one is set, to a secondary
 * PrintWriter, and writes errors to the audit log. Message text comes from a resource bundle keyed
 * by facility and message code. Pool debug mode is read from server properties once per logger and
 * holds for this pool or for all pools. Verbose levels are lowered to DEBUG only when the debug
 * pool name matches this logger's pool name exactly. The pool name set by the manager labels audit
 * entries and decides that match.
 */
package com.wm.app.b2b.server.jca;

import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.jca.resources.WmConnectionBundle;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;

public class WmConnectionLogger
	{    
    // Logging levels
    public static final int CRITICAL = 0;
    public static final int ERROR    = 1;
    public static final int WARNING  = 2;
    public static final int INFO     = 3;
    public static final int DEBUG    = 4;
    public static final int VERBOSE1 = 5;
    public static final int VERBOSE2 = 6;
    public static final int VERBOSE3 = 7;
    public static final int VERBOSE4 = 8;
    public static final int VERBOSE5 = 9;

    /**
     * Optional secondary destination; while null, messages go only to the journal.
     */
    private PrintWriter _altLogDest = null;
	private String _poolName = null;

    /**
     * Loaded once for the class and shared by every logger instance.
     */
    private static final ResourceBundle _bundle =
        ResourceBundle.getBundle (WmConnectionBundle.class.getName());
    
    /**
     * Used as the journal facility and as the prefix of bundle keys, so message code 101 looks up
     * the key "126.101".
     */
    private static final int _facility = 126;
    	
	public String getPoolName()
		{
		return _poolName;
		}
	
	public void setPoolName(String poolName)
		{
		_poolName = poolName;
		}

	public synchronized void setSecondaryDest(PrintWriter dest)
		{
		_altLogDest = dest; 
		}

    /**
     * Cached debug state: once isInitialized is set, getConnectionPoolDebug stops reading
     * configuration. Property changes and a later setPoolName no longer affect this logger's debug
     * decision.
     */
    private boolean poolDebug = false;
    private boolean isInitialized = false;
    private String debugPoolName = "";
    /**
     * Return the Connection Pool debug setting
     * @return boolean
     */
    public boolean getConnectionPoolDebug() 
        {
        if (!isInitialized)
            {
            // Defaults to "false" when the property is absent; any value other than "true" (case
            // ignored) parses to false.
            String v = Config.getProperty("false", "watt.wmConnectionPool.debug");
            if (v != null)
                {
                try
                {
                    poolDebug = new Boolean(v.trim()).booleanValue();
                }
                catch(Throwable e)
                    {
                    ;
                    }
                }
             // Now test to see if it is enabled for the particular pool.
             debugPoolName = getDebugConnectionPoolName();
             // Debug stays on only when the debug pool name is "*" or equals this pool's name. For
             // example, pool "Orders" with property "Orders" keeps it on, while property "Billing"
             // turns it off.
             if (poolDebug)
                {
                // If it is enabled, check to see that it is enabled for this particular pool name
                if (debugPoolName == null
                    || !(debugPoolName.equals("*")
                        || debugPoolName.equals(getPoolName())))
                    {
                    // If it is enabled but not for this pool, let it know
                    poolDebug = false;
                    }
                else
                    {
                    poolDebug = true;
                    }
                }
            // Marks the result as cached so later calls return poolDebug directly.
            isInitialized = true;
            }
        return poolDebug;
        }

    /**
     * Return the Connection Pool name to use when debug logging is enabled
     * @return String
     */        
    public String getDebugConnectionPoolName()
        {
        // Defaults to "*", meaning every pool, when the property is not set.
        String tempDebugPoolName =
            com.wm.util.Config.getProperty(
                "*",
                "watt.wmConnectionPool.debug.poolName");
        return tempDebugPoolName;
        }
    /**
     * Prints a DEBUG log message.
     * @param s1 String - The string of debug information.
     */
    public static void log(String s1)
        {
        // Always uses message code 9999 at DEBUG, without the pool debug check and without the
        // secondary writer.
        JournalLogger.log(9999, _facility,
                          DEBUG,
                          new String[] { s1 });
        }
    
    /**
     * Maps the verbose levels to DEBUG when this is the debug pool.
     * @param level
     * @return int
     */
    private int getLogLevel(int level)
    {
        int logLevel = level;
        // debugPoolName is filled by getConnectionPoolDebug, which the log methods call first.
        // Only an exact name match remaps: with "*" as the debug name, levels pass through
        // unchanged. With a match, VERBOSE3 (7) becomes DEBUG (4) and ERROR (1) stays 1.
        if (this.getPoolName() != null
            && this.getPoolName().equals(debugPoolName))
            {
            // Entry for this pool name found.
            switch (level)
            {
                case VERBOSE1 :
                case VERBOSE2 :
                case VERBOSE3 :
                case VERBOSE4 :
                case VERBOSE5 :
                    {
                    logLevel = DEBUG;
                    break;
                    }
                default :
                    {
                    logLevel = level;
                    break;
                    }
            }
        }
        return logLevel;
    }

    public void log(int messageCode,
		    	    int level,
				    String[] parms)
		{
        // The level is remapped only in debug mode; otherwise the caller's level goes to the
        // journal unchanged.
        if (getConnectionPoolDebug())
            {
            JournalLogger.log(messageCode, _facility,
                              getLogLevel(level),
                              parms);
            }
        else
            {
            JournalLogger.log(messageCode, _facility,
                              level,
                              parms);
            }

			// The secondary writer gets the formatted bundle text via print, with no line
			// separator added.
			if (_altLogDest != null)
			{
				_altLogDest.print(buildResourceBundleString(messageCode,
															parms));
			}
	}
    
    public void log(int messageCode,
                    int facility,
                    int level,
                    String[] parms)
        {
        // Uses the caller's facility for the journal, but buildResourceBundleString still builds
        // the key from this class's facility 126.
        if (getConnectionPoolDebug())
            {
            JournalLogger.log(messageCode, facility,
                              getLogLevel(level),
                              parms);
            }
        else
            {
            JournalLogger.log(messageCode, facility,
                              level,
                              parms);
            }

            if (_altLogDest != null)
            {
                _altLogDest.print(buildResourceBundleString(messageCode,
                                                            parms));
            }
    }
	
	public void reportError(Throwable t,
							int messageCode,
							String[] parms)
		{
										
		// With a null throwable the audit entry gets an empty trace.
		String trace = "";
		if (t != null)
			{
			trace = Server.getErrorText(t);
			}
		// The audit log gets the trace, the formatted message and the pool name; the same code is
		// then logged to the journal at ERROR.
		AuditLogManager.errorLog(trace,
								 buildResourceBundleString(messageCode,
						     							   parms),
								 _poolName);
		log(messageCode,
			ERROR,
			parms);
		}

	/**
	 * Variant without a message code: it audits the throwable's localized message and writes
	 * nothing to the journal or the secondary writer.
	 */
	public void reportError(Throwable t)
		{		
		String trace = "";
		String message = "";
		if (t != null)
			{
			trace = Server.getErrorText(t);
			message = t.getLocalizedMessage();
			}
		AuditLogManager.errorLog(trace,
								 message,
								 _poolName);
		}

	public static String buildResourceBundleString(int messageCode,
														  String[] parms)
		{
		String result=null;

		// ResourceBundle.getString throws MissingResourceException when no entry exists for the
		// facility-and-code key.
		result = _bundle.getString(_facility + "." + messageCode);
		
		if (parms != null)
			{
			// Fills placeholders such as {0} from parms; with null parms the raw bundle text is
			// returned without MessageFormat processing.
			result = MessageFormat.format(result, (Object[])parms);
			}	
		return result;	
		}	
		
	public PrintWriter getLogWriter()
		{
		return _altLogDest;
		}
		
	static String getConnectionName(ManagedConnection mc)
		{
		String result = null;

		// Prefers the object's loggable name, otherwise its hash code as a decimal string.
		if (mc instanceof LogDescriptor)
			{
			result = ((LogDescriptor)mc).getLoggableName();
			}
		else
			{
			result = String.valueOf(mc.hashCode());
			}
		
		return result;
		}
		
	static String getPartitionName(ConnectionRequestInfo info)
		{
		String result = null;
		
		// A null request info is labelled with the default partition name from the bundle.
		if (info == null)
			{
			result = _bundle.getString("defaultPartitionNameKey");
			}
		else if (info instanceof LogDescriptor)
			{
			result = ((LogDescriptor)info).getLoggableName();
			}
		else
			{
			result = String.valueOf(info.hashCode());
			}

		return result;
		}

    static ResourceException genResourceException(int msgId, String[] parms)
    	{
    	// The formatted bundle text becomes the message and the code becomes the error code, so
    	// 105 yields error code "105".
    	return new ResourceException(buildResourceBundleString(msgId, parms),
    								 String.valueOf(msgId));
    	}
}
