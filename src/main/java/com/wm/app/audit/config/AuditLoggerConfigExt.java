/*
 * Holds one audit logger's enabled flag, optional level and default database and file-system
 * destination names and URIs, and converts them to and from an IData map keyed by the KEY_*
 * constants. It can be built from an IAuditLoggerConfig, from explicit values or from such a map,
 * and getAsData writes the same keys back. hasLevel decides whether the level is written.
 */
package com.wm.app.audit.config;

import com.wm.app.audit.AuditData;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

public class AuditLoggerConfigExt implements AuditConfigConstants {
	/**
	 * getAsData does not write the name, so a map read back needs the name passed in separately.
	 */
	private String loggerName;
	private boolean isEnabled;
	/**
	 * False by default, so constructors that never set it leave the level unwritten.
	 */
	private boolean hasLevel;
	private String  level;
	private String  defaultDBName;
	private String  defaultDBUri;
	private String  defaultFSName;
	private String  defaultFSUri;

	/**
	 * Only name, enabled flag, level and destinations are copied; the source's queue, retry and
	 * delivery settings are dropped.
	 */
	public AuditLoggerConfigExt(final IAuditLoggerConfig alc) {
		this.loggerName            = alc.getLoggerName();
		this.isEnabled             = alc.isEnabled();
		this.level                 = alc.getLevel();
		// A level such as "  " counts as absent: after trim() its length is 0, so hasLevel stays
		// false.
		if ( level != null && level.trim().length() > 0 ) {
			this.hasLevel = true;
		}
		this.defaultDBName         = alc.getDBDestinationName();
		this.defaultDBUri          = alc.getDBDestinationUri();
		this.defaultFSName         = alc.getFSDestinationName();
		this.defaultFSUri          = alc.getFSDestinationUri();
	}

	/**
	 * Only the name is set, with every other field at its default, so getAsData yields just
	 * enabled=false.
	 */
	public AuditLoggerConfigExt(String loggerName) {
		super();

		this.loggerName = loggerName;
	}

	public AuditLoggerConfigExt(String loggerName,
			boolean isEnabled, String defaultDBName, String defaultDBUri,
			String defaultFSName, String defaultFSUri) {
		super();
		this.loggerName = loggerName;
		this.isEnabled = isEnabled;
		this.defaultDBName = defaultDBName;
		this.defaultDBUri = defaultDBUri;
		this.defaultFSName = defaultFSName;
		this.defaultFSUri = defaultFSUri;
	}

	/**
	 * hasLevel is taken as given; if it is false, a supplied level is kept but getAsData will not
	 * write it.
	 */
	public AuditLoggerConfigExt(String loggerName, boolean isEnabled,
			boolean hasLevel, String level, String defaultDBName,
			String defaultDBUri, String defaultFSName, String defaultFSUri) {
		super();
		this.loggerName = loggerName;
		this.isEnabled = isEnabled;
		this.hasLevel = hasLevel;
		this.level = level;
		this.defaultDBName = defaultDBName;
		this.defaultDBUri = defaultDBUri;
		this.defaultFSName = defaultFSName;
		this.defaultFSUri = defaultFSUri;
	}
	
	public AuditLoggerConfigExt(final String loggerName, final IData data) {		
		super();
		this.loggerName = loggerName;
		IDataCursor   dc = data.getCursor();
		// Keys that match no KEY_* constant are ignored, a field missing from the map keeps its
		// default, and every matched value must be a String or the cast throws ClassCastException.
		while ( dc.next() ) {
			final String key = dc.getKey();
			
			if ( key.equals(KEY_ISENABLED) ) {
				// Parses like Boolean.parseBoolean: "true" in any letter case gives true, while
				// other text or null gives false.
				this.isEnabled         = new Boolean( (String) dc.getValue() );
			}
			else if ( key.equals(KEY_LEVEL) ) {
				this.level = (String) dc.getValue();
				if ( level != null && level.trim().length() > 0 ) {
					this.hasLevel = true;
				}								
			}
			else if ( key.equals(KEY_DEFAULT_DB_NAME) ) {
				this.defaultDBName     = (String) dc.getValue();
			}
			else if ( key.equals(KEY_DEFAULT_DB_URI) ) {
				this.defaultDBUri      = (String) dc.getValue();
			}
			else if ( key.equals(KEY_DEFAULT_FS_NAME) ) {
				this.defaultFSName     = (String) dc.getValue();
			}
			else if ( key.equals(KEY_DEFAULT_FS_URI) ) {
				this.defaultFSUri      = (String) dc.getValue();
			}
		}
		dc.destroy();		
	}
	
	public IData getAsData() {
		IData   data = AuditData.create();
		IDataCursor dc = data.getCursor();
		
		// Always written, as "true" or "false", so even an empty config yields one entry that the
		// IData constructor can parse back.
		dc.insertAfter(KEY_ISENABLED, new Boolean(this.isEnabled).toString());
		
		// hasLevel alone is not enough because setLevel sets it for blank text; for example, level
		// " " with hasLevel true is still omitted.
		if ( this.hasLevel && this.level != null && this.level.trim().length() > 0 ) {
			dc.insertAfter(KEY_LEVEL, this.level);
		}
		// Null fields are left out rather than stored, so reading the map back leaves them null
		// again.
		if ( this.defaultDBName != null  ) {
			dc.insertAfter(KEY_DEFAULT_DB_NAME, this.defaultDBName);
		}
		if ( this.defaultDBUri != null ) {
			dc.insertAfter(KEY_DEFAULT_DB_URI, this.defaultDBUri);
		}
		if ( this.defaultFSName != null ) {
			dc.insertAfter(KEY_DEFAULT_FS_NAME, this.defaultFSName);
		}
		if ( this.defaultFSUri != null ) {
			dc.insertAfter(KEY_DEFAULT_FS_URI, this.defaultFSUri);
		}
		
		dc.destroy();
		return data;
	}

	/**
	 * @return the isEnabled
	 */
	public boolean isEnabled() {
		return isEnabled;
	}

	/**
	 * @param isEnabled the isEnabled to set
	 */
	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	/**
	 * @return the hasLevel
	 */
	public boolean isHasLevel() {
		return hasLevel;
	}

	/**
	 * @param hasLevel the hasLevel to set
	 */
	public void setHasLevel(boolean hasLevel) {
		this.hasLevel = hasLevel;
	}

	/**
	 * @return the level
	 */
	public String getLevel() {
		return level;
	}

	/**
	 * @param level the level to set
	 */
	public void setLevel(String level) {
		// Unlike the constructors, any non-null level, even a blank one, sets hasLevel, and null
		// clears it.
		this.level = level;
		if ( level != null ) {
			this.hasLevel = true;
		} else {
			this.hasLevel = false;
		}
	}

	/**
	 * @return the defaultDBName
	 */
	public String getDBDestinationName() {
		return defaultDBName;
	}

	/**
	 * @param defaultDBName the defaultDBName to set
	 */
	public void setDBDestinationName(String defaultDBName) {
		this.defaultDBName = defaultDBName;
	}

	/**
	 * @return the defaultDBUri
	 */
	public String getDBDestinationUri() {
		return defaultDBUri;
	}

	/**
	 * @param defaultDBUri the defaultDBUri to set
	 */
	public void setDBDestinationUri(String defaultDBUri) {
		this.defaultDBUri = defaultDBUri;
	}

	/**
	 * @return the defaultFSName
	 */
	public String getFSDestinationName() {
		return defaultFSName;
	}

	/**
	 * @param defaultFSName the defaultFSName to set
	 */
	public void setFSDestinationName(String defaultFSName) {
		this.defaultFSName = defaultFSName;
	}

	/**
	 * @return the defaultFSUri
	 */
	public String getFSDestinationUri() {
		return defaultFSUri;
	}

	/**
	 * @param defaultFSUri the defaultFSUri to set
	 */
	public void setFSDestinationUri(String defaultFSUri) {
		this.defaultFSUri = defaultFSUri;
	}

	/**
	 * @return the loggerName
	 */
	public String getLoggerName() {
		return loggerName;
	}

	/**
	 * @param loggerName the loggerName to set
	 */
	public void setLoggerName(String loggerName) {
		this.loggerName = loggerName;
	}

	
	
}
