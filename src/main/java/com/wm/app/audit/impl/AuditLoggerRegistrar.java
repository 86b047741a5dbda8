package com.wm.app.audit.impl;

import com.webmethods.sc.auditing.api.IWmAuditRecordType;
import com.wm.app.audit.AuditException;

import java.util.HashMap;

/**
 * Registers audit loggers in the auditing configuration, at the same time keeps a
 * reference to the logger name registered with each record type in an in-memory
 * map.
 */
public class AuditLoggerRegistrar {

	/**
	 * Maps record type name to logger name; _recTypes holds the reverse. These plain HashMaps are
	 * static and have no synchronization.
	 */
	private static HashMap<String, String> _loggers = new HashMap<String, String>();
	private static HashMap<String, IWmAuditRecordType> _recTypes = new HashMap<String, IWmAuditRecordType>();

    /**
     * Disabled constructor.
     */
    private AuditLoggerRegistrar() {
    }

	/**
	 * Add audit logger to the auditing configuration to record audit events
	 * for the specified record type, unless there is already an entry for that
	 * audit logger.
	 * 
	 * @param recordType
	 *            the class name of the audit record type
	 * @param cfg
	 *            another object for recording the logger's config data
	 * @exception AuditException
	 *                if cannot register audit logger
	 */
	public static void registerLogger(String recordType, AuditLoggerDefaultConfig cfg)
			throws AuditException {
		try {
			// Needs a public no-argument constructor. Any lookup, cast or instantiation failure is
			// wrapped in an AuditException.
			IWmAuditRecordType type = (IWmAuditRecordType) Class.forName(recordType).newInstance();
			registerLogger(type, cfg);
		} catch (Exception e) {
			throw new AuditException(e);
		}
	}

	/**
	 * Add audit logger to the auditing configuration to record audit events
	 * for the specified audit record type, unless there is already an entry for
	 * that audit logger.
	 * 
	 * @param recordType
	 *            the audit record type
	 * @param cfg
	 *            another object for recording the logger's config data
	 * @exception AuditException
	 *                if cannot register audit logger
	 */
	public static void registerLogger(IWmAuditRecordType recordType,
			AuditLoggerDefaultConfig cfg) throws AuditException {

		if (cfg == null) {
			throw new AuditException(
					"Cannot register logger.  Configuration is null.");
		}

		String loggerName = cfg.getLoggerName();
		if (loggerName == null) {
			throw new AuditException(
					"Cannot register logger.  Logger name is null.");
		}

		if (cfg.getQueueName() == null) {
			throw new AuditException(
					"Cannot register logger.  Queue name is null.");
		}

		// validate and create the logger in the config file
		if (!AuditConfigUtil.loggerExists(loggerName)) {
			AuditConfigUtil.addLogger(cfg);
		}
		
		// add the logger and recordtype to our maps
		_loggers.put(recordType.getTypeName(), cfg.getLoggerName());
		try {
		    _recTypes.put(cfg.getLoggerName(), recordType);
		} catch (Exception e) {
		    throw new AuditException(e);
		}
	}
	
	/**
	 * Remove our references to the logger with the specified name.
	 *
	 * @param loggerName uuid for the logger (eg "81125e30-8aa0-3339-a8ed-c4d4e9d99be2")
	 */
	public static void unregisterLogger(String loggerName) {
		// Only the record type currently mapped to this logger is removed; unknown names are
		// ignored.
		IWmAuditRecordType recordType = _recTypes.remove(loggerName);
		if (recordType != null) {
			String typeName = recordType.getTypeName();
			_loggers.remove(typeName);
		}
	}

	/**
	 * Reference a loggerName that has already been registered for the specified
	 * recordType. This map holds an association between each record type and
	 * its registered logger.
	 * 
	 * @param recordType
	 *            the audit record type, e.g.,
	 *            "com.webmethods.sc.auditing.ctrl.wm.impl.ServiceControlActivityLogRecord"
	 * @return the loggerName registered for that record type, or null
	 */
	public static String getLoggerName(String recordType) {
		return _loggers.get(recordType);
	}

	/**
	 * Reference an IWmAuditRecordType instance that has already been registered for the specified
	 * loggerName. This map holds an association between each logger and its registered record type.
	 * 
	 * @param loggerName uuid for the logger (eg "81125e30-8aa0-3339-a8ed-c4d4e9d99be2")
	 * @return the IWmAuditRecordType instance registered for that logger, or null
	 */
	public static IWmAuditRecordType getRecordType(String loggerName) {
		return _recTypes.get(loggerName);
	}
}
