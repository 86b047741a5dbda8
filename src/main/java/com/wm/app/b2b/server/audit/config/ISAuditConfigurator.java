/*
 * Keeps per-logger audit configurations in memory, keyed by logger name; they are loaded from
 * auditing.cnf in the server's auditing directory with XMLCoder and written back by save.
 * instance() hands out one shared object created on first use. init must run before the
 * no-argument save, because init is what sets cfgFile. addLogger keeps an existing entry, while
 * updateLogger replaces it. The getDefault lookups return null for a logger name that is not in
 * the map.
 */
package com.wm.app.b2b.server.audit.config;

import com.wm.app.audit.config.AuditConfigConstants;
import com.wm.app.audit.config.AuditLoggerConfigExt;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ISAuditConfigurator implements AuditConfigConstants {

	private static ISAuditConfigurator configurator;	
    private Map<String, AuditLoggerConfigExt> loggers = new HashMap<String, AuditLoggerConfigExt>();
    private File cfgFile = null;

	
	public static ISAuditConfigurator instance() {
		// The constructor loads nothing, so callers still need init to read the file.
		if ( configurator == null ) {
			configurator = new ISAuditConfigurator();
		}
		return configurator;
	}
	
	private void setAuditConfig(Values data) {
		for ( Enumeration e = data.keys(); e.hasMoreElements(); ) {
			String key = (String)e.nextElement();
			// Null-valued keys are skipped; every other entry replaces any logger already stored
			// under that name.
			if ( data.get(key) != null ) {			
				this.loggers.put(key, new AuditLoggerConfigExt(key, (IData) data.get(key)));				
			}			
		}
	}
	
	private void load(File f) throws IOException {		
		XMLCoder coder = new XMLCoder(true);
		// Reading enables OIDs in the coder, while save turns them off before writing.
		coder.setUseOIDs(true);	
		Values data = coder.readFromFile(f);
		setAuditConfig(data);		
	}
	
	public void init() throws IOException {
		this.cfgFile = new File(Server.getResources().getAuditingDir(), "auditing.cnf");		
		load(cfgFile);			
	}
	
	public boolean save() throws IOException {
		// cfgFile stays null until init has run.
		return save(this.cfgFile);
	}

	public boolean save(File f) throws IOException {
		XMLCoder coder = new XMLCoder(true);
		coder.setUseOIDs(false);	
		
		Values loggerDefs = new Values();

		for ( Iterator e = loggers.keySet().iterator(); e.hasNext(); ) {
			String key = (String) e.next();
			if ( loggers.get(key) != null ) {				
				loggerDefs.put(key, loggers.get(key).getAsData());
			}			
		}		
		
		coder.writeToFile(f, loggerDefs);
		return true;
	}		

	public void addLogger(List<AuditLoggerConfigExt> auditConfigs) {
		for ( AuditLoggerConfigExt auditConfig : auditConfigs ) {
			addLogger( auditConfig );
		}
	}
	
	public void addLogger(AuditLoggerConfigExt auditConfig) {
		// The first definition wins: a logger that is already present, whether loaded from the
		// file or added earlier, is left unchanged.
		if ( !isLoggerExists( auditConfig.getLoggerName() ) ) {
			loggers.put(auditConfig.getLoggerName(), auditConfig);
		}		
	}	
	
	public void updateLogger(AuditLoggerConfigExt auditConfig) {
		loggers.put(auditConfig.getLoggerName(), auditConfig);
	}
	
	public boolean isLoggerExists(String loggerName) {
		if ( loggers.containsKey(loggerName) ) {
			return true;
		}
		
		return false;
	}
		
	public AuditLoggerConfigExt getLogger(String loggerName) {
		return loggers.get(loggerName);
	}	
	
	public String getDefaultDBName(String loggerName) {
		AuditLoggerConfigExt auditConfig = getLogger(loggerName);
		if ( auditConfig != null ) {
			return auditConfig.getDBDestinationName();
		}
		return null;	
	}

	public String getDefaultDBUri(String loggerName) {
		AuditLoggerConfigExt auditConfig = getLogger(loggerName);
		if ( auditConfig != null ) {
			return auditConfig.getDBDestinationUri();
		}
		return null;	
	}

	public String getDefaultFSName(String loggerName) {
		AuditLoggerConfigExt auditConfig = getLogger(loggerName);
		if ( auditConfig != null ) {
			return auditConfig.getFSDestinationName();
		}
		return null;	
	}

	public String getDefaultFSUri(String loggerName) {
		AuditLoggerConfigExt auditConfig = getLogger(loggerName);
		if ( auditConfig != null ) {
			return auditConfig.getFSDestinationUri();
		}
		return null;	
	}

	public void updateFSDestinationDefault(String dest) throws IOException {
		Iterator<String> keys = loggers.keySet().iterator();
		while (keys.hasNext()) {
			String loggerName = keys.next();
			//skip Mediator Transaction Logger to preserve its filesystem destination
			if ("Mediator Transaction Logger".equals(loggerName)) {
				continue;
			}
			AuditLoggerConfigExt auditConfig = getLogger(loggerName);
			// Every other logger gets the same filesystem destination URI, and the whole map is
			// then written to cfgFile.
			auditConfig.setFSDestinationUri(dest);
		}
		save();
	}
}
