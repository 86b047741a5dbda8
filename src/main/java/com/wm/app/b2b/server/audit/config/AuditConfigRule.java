package com.wm.app.b2b.server.audit.config;

import com.wm.app.audit.config.AuditConfigConstants;
import com.wm.app.b2b.server.JDBCConnectionManager;

public class AuditConfigRule implements AuditConfigConstants {
	private static ISAuditConfigurator configurator = ISAuditConfigurator.instance();

	/**
	 * Gets the default database URI for the specified logger from the audit configuration.
	 * 
	 * @param loggerName the name of the logger
	 * @return the default database URI, or <code>null</code> if not found
	 */
	public static String getDefaultDatabaseUri( String loggerName ) {
		return configurator.getDefaultDBUri(loggerName);
	}
	

	/**
	 * Gets the default filesystem destination URI for the specified logger from the audit configuration.
	 * 
	 * @param loggerName the name of the logger
	 * @return the default filesystem destination URI, or <code>null</code> if not found
	 */
	public static String getDefaultFSUri( String loggerName ) {
		return configurator.getDefaultFSUri(loggerName);
	}

	/**
	 * Gets the default database name for the specified logger from the audit configuration.
	 * 
	 * @param loggerName the name of the logger
	 * @return the default database name, or <code>null</code> if not found
	 */
	public static String getDefaultDatabaseName( String loggerName ) {
		return configurator.getDefaultDBName(loggerName);
	}

	/**
	 * Gets the default filesystem destination name for the specified logger from the audit configuration.
	 * 
	 * @param loggerName the name of the logger
	 * @return the default filesystem destination name, or <code>null</code> if not found
	 */
	public static String getDefaultFSName( String loggerName ) {
		return configurator.getDefaultFSName(loggerName);
	}
	
	/**
	 * Gets the default database URI for a logger, or if the logger does not exist,
	 * resolve the URI from the hard code logic if it is an IS built-in logger.
	 * 
	 * @param loggerName the name of the logger
	 * @return the default database URI, or <code>null</code> if not found
	 */
	public static String getDefaultsDefaultDatabaseUri( String loggerName ) {
		// Configured values take priority; the built-in fallback applies only when the
		// configuration has no URI for this logger.
		String result = getDefaultDatabaseUri(loggerName);
		if ( result != null ) {
			return result;
		}

		if ( isABuiltInLogger(loggerName) ) {
			return AuditConfigurator.ISCOREAUDIT_DSNAME;
		}

		return null;
	}

	/**
	 * Gets the default filesystem destination URI for a logger, or if the logger does not exist,
	 * resolve the URI from the hard code logic if it is an IS built-in logger.
	 *
	 * @param loggerName the name of the logger
	 * @return the default filesystem destination URI, or <code>null</code> if not found
	 */
	 public static String getDefaultsDefaultFSUri( String loggerName ) {
		 String result = getDefaultFSUri(loggerName);
		 if ( result != null ) {
			 return result;
		 }

		 // The Document Logger is built in but gets no filesystem default, so
		 // canHaveFSAsDestination is false for it unless configured.
		 if ( isABuiltInLogger(loggerName) && !"Document Logger".equals(loggerName)) {
			 //return default log directory
			 return "dir:./logs";
		 }

		 return null;
	 }

	/**
	 * Gets the default database name for a logger, or if the logger does not exist,
	 * resolve the name from the hard code logic if it is an IS built-in logger.
	 * 
	 * @param loggerName the name of the logger
	 * @return the default database name, or <code>null</code> if not found
	 */	
	public static String getDefaultsDefaultDatabaseName( String loggerName ) {
		String result = getDefaultDatabaseName(loggerName);
		if ( result != null ) {
			return result;
		}

		if ( isABuiltInLogger(loggerName) ) {
			// Service, ServiceAssoc and Service Custom Field loggers share one database
			// destination; other built-ins without a named case fall back to the core destination.
			if ( "Service Logger".equals(loggerName) || 
					"ServiceAssoc Logger".equals(loggerName) ||
					"Service Custom Field Logger".equals(loggerName) ) {
				return "ServiceDBDest";
			} else if ( "Session Logger".equals(loggerName) ) {
				return "SessionDBDest";
			} else if ( "Error Logger".equals(loggerName) ) {
				return "ErrorDBDest";
			} else {
				return "CoreAuditDBDest";
			}			
		}

		return null;
	} 

	/**
	 * Gets the default filesystem destination name for a logger, or if the logger does not exist,
	 * resolve the name from the hard code logic if it is an IS built-in logger.
	 * 
	 * @param loggerName the name of the logger
	 * @return the default filesystem destination name, or <code>null</code> if not found
	 */	
	public static String getDefaultsDefaultFSName( String loggerName ) {
		String result = getDefaultFSName(loggerName);
		if ( result != null ) {
			return result;
		}

		if ( isABuiltInLogger(loggerName) && !"Document Logger".equals(loggerName)) {
			return "AuditFSDest";
		}

		return null;
	} 

	/**
	 * Gets the default queue name for the specified logger. 
	 * The default queue name is derived from the logger name.
	 * E.g. Error Logger -> ErrorQueue
	 * 
	 * @param loggerName the name of the logger
	 * @return the default queue name for the specified logger.
	 */
	public static String getDefaultQueueName( String loggerName ) {
		// Only the first "Logger" is replaced, then all spaces are removed, e.g. "Guaranteed
		// Delivery Inbound Logger" becomes "GuaranteedDeliveryInboundQueue". A null name throws
		// NullPointerException.
		return loggerName.replaceFirst("Logger", "Queue").replaceAll(" ", "");
	}

	/**
	 * Test whether a logger has any security enhancement. For example, 
	 * Error logger has no special security configuration, but security logger has.
	 * This test can be useful in code branching for the special logical processing 
	 * on the security loggers.
	 *  
	 * @param loggerName the name of the logger
	 * @return <code>true</code> if the logger has security configuration, and <code>false</code> otherwise.
	 */
	public static boolean hasSecurityConfiguration( String loggerName ) {
		return ("Security Logger".equals(loggerName)) ? true : false; 
	}
	
	/**
	 * Tests whether a logger is capable of having database as its destination.
	 * 
	 * @param loggerName the name of the logger
	 * @return <code>true</code> if the logger can have database as its destination, and <code>false</code> otherwise.
	 */
	public static boolean canHaveDBAsDestination( String loggerName ) {
		// Any built-in logger always gets a database name, so this is true for every built-in name
		// even when unconfigured.
		return getDefaultsDefaultDatabaseName(loggerName) != null;
	}

	/**
	 * Tests whether a logger is capable of having filesystem as its destination.
	 * 
	 * @param loggerName the name of the logger
	 * @return <code>true</code> if the logger can have filesystem as its destination, and <code>false</code> otherwise.
	 */
	public static boolean canHaveFSAsDestination( String loggerName ) {
		return getDefaultsDefaultFSName(loggerName) != null;
	}

	/**
	 * Tests whether the Audit logger framework is supposed to do level filter for any logger that writes to it. 
	 * 
	 * @param loggerName the name of the logger
	 * @return <code>true</code> if logger events are supposed to filtered by the level setting, and <code>false</code> otherwise.
	 */
	public static boolean hasLevel( String loggerName ) {
		// Throws NullPointerException when the logger name is not in the configuration.
		return configurator.getLogger(loggerName).isHasLevel();
	}

	/**
	 * Tests whether a given destination name is the configured database destination for a given logger.
	 * 
	 * @param loggerName the name of the logger
	 * @param destName the destination name
	 * @return <code>true</code> if the destination name is a database destination of the logger, and <code>false</code> otherwise.
	 */
	public static boolean isDestinationDatabase( String loggerName, String destName ) {
		// Only the configured name counts here; built-in defaults are not consulted, so an
		// unconfigured logger always yields false.
		String defaultDBName = getDefaultDatabaseName(loggerName);
		if ( defaultDBName != null ) {
			return defaultDBName.equals(destName);
		}
		
		return false;
	}

	/**
	 * Tests if a URI is database URI.
	 * @param uri the destination URI
	 * @return <code>true</code> if the URI is a database URI, and <code>false</code> otherwise.
	 */
	public static boolean isDestinationUriDatabase( String uri ) {
		// A null URI is treated as not a database URI.
		if ( uri != null && uri.startsWith("java:webmethods/jdbc") ) {
			return true;
		}
		return false;
	}
	
	/**
	 * Tests if a URI is database URI and the database is available.
	 * @param uri the destination URI
	 * @return <code>true</code> if the URI is a database URI and the database is available, and <code>false</code> otherwise.
	 */
	public static boolean isDatabaseAvailable( String uri ) {
		// Any exception while looking up the pool is reported as unavailable rather than thrown.
		String alias = JDBCConnectionManager.getFunctionalAliasName(uri);		
		try {
			return JDBCConnectionManager.getConnPool(alias) != null;
		} catch ( Exception e ) {		
			return false;
		}
	}

	/**
	 * Tests whether a logger can be disabled. 
	 * For example "Process Logger" cannot be disabled.
	 * 
	 * @param loggerName the name of the logger
	 * @return <code>true</code> if the logger can be disabled, and <code>false</code> otherwise.
	 */
	public static boolean canDisable(String loggerName) {
		if ("Process Logger".equals(loggerName)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Names are compared exactly and case-sensitively; a logger outside this list gets no
	 * hard-coded destination defaults.
	 */
	private static boolean isABuiltInLogger( String loggerName ) {
		if ( "Service Logger".equals(loggerName) ||
			 "ServiceAssoc Logger".equals(loggerName) ||
			 "Service Custom Field Logger".equals(loggerName) ||
			 "Session Logger".equals(loggerName) ||
			 "Error Logger".equals(loggerName) ||
			 "Document Logger".equals(loggerName) ||
			 "Security Logger".equals(loggerName) || 
			 "Guaranteed Delivery Inbound Logger".equals(loggerName) ||
			 "Guaranteed Delivery Outbound Logger".equals(loggerName) ) {		
			return true;
		}
		return false;
	}
}
