/*
 * Mutable settings for one audit logger, exposed through IAuditLoggerConfig. Queue settings live
 * in the fields here, while the destination names and URIs, the enabled flag and the level are
 * kept in an AuditLoggerConfigExt created in the constructor for the same logger name. Backoff is
 * held in milliseconds and the seconds accessors convert with a factor of 1000. The queue provider
 * URI is either set directly or built from a connection alias through AuditUtils, and
 * getConnectionAlias derives the alias back from that URI on each call. Unset fields keep Java
 * defaults: null strings, false flags and zero numbers.
 */
package com.wm.app.audit.impl;

import com.wm.app.audit.config.AuditLoggerConfigExt;
import com.wm.app.audit.config.IAuditLoggerConfig;
import com.wm.app.b2b.server.audit.AuditUtils;

/**
 * Default audit logger configuration.
 */
public class AuditLoggerDefaultConfig implements IAuditLoggerConfig {

    protected String loggerName;
    protected String queueName;
    /**
     * True when the destination is a database; left false unless setDestinationDatabase is called.
     */
    protected boolean database;
    protected boolean asynchronous;
    protected boolean guaranteed;
    protected int retries;
    /**
     * In milliseconds; getBackoffInSeconds divides it by 1000.
     */
    protected long backoff;
    protected int queueSize;
    /**
     * Holds "um", "lwq" or null; isQueueProviderTypeUM compares it exactly.
     */
    protected String queueProviderType;
    /**
     * Written by both setQueueProviderUri and setConnectionAlias; the later call wins.
     */
    protected String queueProviderUri;
    protected int numberOfReadersForQueue;
   
    /**
     * Created once per instance, and every delegating getter and setter below reads or writes it.
     */
    protected AuditLoggerConfigExt auditConfig;

	/**
	 * Constructor.
	 * 
	 * @param loggerName
	 *            uuid for the logger (eg "81125e30-8aa0-3339-a8ed-c4d4e9d99be2")
	 */
	public AuditLoggerDefaultConfig(String loggerName) {
        // Null is rejected, but any other string, the empty one included, is accepted as the name.
        if (loggerName == null)
            throw new IllegalArgumentException("loggerName cannot be null");
        
        this.loggerName = loggerName;
        // Same name as this object, so both halves of the settings describe the same logger.
        auditConfig = new AuditLoggerConfigExt(loggerName);
	}
	
	/* (non-Javadoc)
	 * @see com.wm.app.audit.config.IAuditLoggerConfig#getLoggerName()
     */
	@Override
    public String getLoggerName() {
        return loggerName;
    }
	
	public void setQueueName(String queueName) {
        // Only null is rejected; until this is called the field stays null, which the registrar
        // refuses to register.
        if (queueName == null)
            throw new IllegalArgumentException("queueName cannot be null");
		
        this.queueName = queueName;
	}
	
	/* (non-Javadoc)
	 * @see com.wm.app.audit.config.IAuditLoggerConfig#getQueueName()
	 */
	@Override
    public String getQueueName() {
        return queueName;
    }
	
	public void setDestinationDatabase(boolean database) {
		this.database = database;
	}
	
	/* (non-Javadoc)
	 * @see com.wm.app.audit.config.IAuditLoggerConfig#isDestinationDatabase()
	 */
	@Override
    public boolean isDestinationDatabase() {
        return database;
    }
	
	public void setGuaranteed(boolean guaranteed) {
		this.guaranteed = guaranteed;
	}
	
	/* (non-Javadoc)
	 * @see com.wm.app.audit.config.IAuditLoggerConfig#isGuaranteed()
	 */
	@Override
    public boolean isGuaranteed() {
        return guaranteed;
    }
	
	public void setAsynchronous(boolean asynchronous) {
		this.asynchronous = asynchronous;
	}
	
	/* (non-Javadoc)
	 * @see com.wm.app.audit.config.IAuditLoggerConfig#isAsynchronous()
	 */
	@Override
    public boolean isAsynchronous() {
        return asynchronous;
    }
	
	public void setRetries(int retries) {
		this.retries = retries;
	}
	
	/* (non-Javadoc)
	 * @see com.wm.app.audit.config.IAuditLoggerConfig#getRetries()
	 */
	@Override
    public int getRetries() {
        return retries;
    }
	
	public void setBackoff(long backoff) {
		this.backoff = backoff;
	}
	
	/* (non-Javadoc)
	 * @see com.wm.app.audit.config.IAuditLoggerConfig#getBackoff()
	 */
	@Override
    public long getBackoff() {
        return backoff;
    }
	
	/* (non-Javadoc)
	 * @see com.wm.app.audit.config.IAuditLoggerConfig#getBackoffInSeconds()
	 */
	@Override
    public long getBackoffInSeconds() {
		// Integer division truncates, so a backoff of 2500 ms reads as 2 seconds.
		return backoff / 1000;
	}
	
	public void setBackoffInSeconds(long val) {
		// Stored in milliseconds: 3 seconds becomes a backoff of 3000.
		setBackoff(val * 1000);
	}

	public void setDBDestinationName(String defaultDBName) {
		auditConfig.setDBDestinationName(defaultDBName);
	}
	
	/* (non-Javadoc)
	 * @see com.wm.app.audit.config.IAuditLoggerConfig#getDBDestinationName()
	 */
	@Override
    public String getDBDestinationName() {
		return auditConfig.getDBDestinationName();
	}

	public void setDBDestinationUri(String defaultDBUri) {
		auditConfig.setDBDestinationUri(defaultDBUri);
	}
	
	/* (non-Javadoc)
	 * @see com.wm.app.audit.config.IAuditLoggerConfig#getDBDestinationUri()
	 */
	@Override
    public String getDBDestinationUri() {
		return auditConfig.getDBDestinationUri();
	}

	public void setFSDestinationName(String defaultFSName) {
		auditConfig.setFSDestinationName(defaultFSName);
	}
	
	/* (non-Javadoc)
	 * @see com.wm.app.audit.config.IAuditLoggerConfig#getFSDestinationName()
	 */
	@Override
    public String getFSDestinationName() {
		return auditConfig.getFSDestinationName();
	}
	
	public void setFSDestinationUri(String defaultFSUri) {
		auditConfig.setFSDestinationUri(defaultFSUri);
	}
	
	/* (non-Javadoc)
	 * @see com.wm.app.audit.config.IAuditLoggerConfig#getFSDestinationUri()
	 */
	@Override
    public String getFSDestinationUri() {
		return auditConfig.getFSDestinationUri();
	}
	
	public void setEnabled(boolean enabled) {
		auditConfig.setEnabled(enabled);
	}
	
	/* (non-Javadoc)
	 * @see com.wm.app.audit.config.IAuditLoggerConfig#isEnabled()
	 */
	@Override
    public boolean isEnabled() {
		return auditConfig.isEnabled();
	}

	@Override
    public int getQueueSize() {
	    return queueSize;
	}
	
	public void setQueueSize(int queueSize) {
	    this.queueSize = queueSize;
	}

	@Override
    public String getLevel() {
		return auditConfig.getLevel();
	}

	public void setLevel(String level) {
		auditConfig.setLevel(level);
	}

	/**
	 * The type may be {@code um} or {@code lwq} or {@code null}.
	 * 
	 * @return queueProviderType The Queue Provider type to display in the {@code AuditConfig.xml} file
	 */
	@Override
    public String getQueueProviderType() {
		return queueProviderType;
	}
	
    public void setQueueProviderType(String queueProviderType) {
		this.queueProviderType = queueProviderType;
	}
	
    public boolean isQueueProviderTypeUM() {
		// Null gives false, and the match is case sensitive, so "UM" also gives false.
		return queueProviderType != null ? "um".equals(queueProviderType) : false;
	}
	
    public String getQueueProviderUri() {
		return queueProviderUri;
	}

	@Override
    public String getConnectionAlias() {
		// Derived from the current URI on each call rather than stored, so it tracks whichever
		// setter last wrote queueProviderUri.
		return AuditUtils.getConnectionAlias(queueProviderUri);
	}
	
	public void setConnectionAlias(String connectionAlias) {
		// Replaces any URI given earlier through setQueueProviderUri.
		queueProviderUri = AuditUtils.createUriFromConnectionAlias(connectionAlias);
	}
	
	/**
	 * Sets the queue provider URI directly; see also {@link #setConnectionAlias(String)}.
	 * 
	 * @param queueProviderUri The URI to display in the {@code AuditConfig.xml} file
	 */
    public void setQueueProviderUri(String queueProviderUri) {
		// Stored as given, without validation, and replaces any URI built from a connection alias.
		this.queueProviderUri = queueProviderUri;
	}

	@Override
    public int getNumberOfReadersForQueue() {
		return numberOfReadersForQueue;
	}

	/**
	 * Stays 0 unless set here.
	 */
	public void setNumberOfReadersForQueue(int numberOfReadersForQueue) {
		this.numberOfReadersForQueue = numberOfReadersForQueue;
	}
}
