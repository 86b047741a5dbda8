/*
 * Declares how to build an IAuditLoggerConfig from individual settings, check whether a named
 * logger exists or is enabled, register a logger (which may fail with AuditException), and create
 * an audit configuration file from two File arguments.
 */
package com.wm.app.audit.config;

import com.wm.app.audit.AuditException;

import java.io.File;
import java.io.IOException;

public interface IAuditConfigurator {
	public IAuditLoggerConfig createAuditLoggerConfig(final String name, 
			final String udQueue, final boolean guaranteed,
			final boolean async, final int maxQ, final int retries, 
			final long backoff, final String logLevel, final boolean enabled, 
			final boolean fsDest, final String dbDestName,
			final String dbDestUri, final String fsDestName,
			final String fsDestUri);
	
	public boolean loggerExists(final String name);
    public void addLogger(final IAuditLoggerConfig alc) throws AuditException;
    
    public boolean loggerEnabled(final String name);
        
    void createAuditConfigFile(final File of, final File inf) throws IOException;
}
