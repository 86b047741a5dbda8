/*
 * Accepts a file only if its name exactly matches, case-sensitively, one of a fixed set of
 * Integration Server config file names. The directory argument is ignored.
 */
package com.wm.app.b2b.server.migrate;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Map;

public class ConfigFilenameFilter implements FilenameFilter {

	/**
	 * Stored for subclasses; accept does not read it.
	 */
	protected InstallationData installationData;
	/**
	 * Used as a set of names: only the keys matter, and every value is null.
	 */
	protected Map<String, String> listOfFiles;
	
	public ConfigFilenameFilter(InstallationData installationData) {
		this.installationData = installationData;
		this.listOfFiles = new HashMap<String, String>();
		listOfFiles.put("acllist.cnf", null);
		listOfFiles.put("aclmap_sm.cnf", null);
		listOfFiles.put("aclread.cnf", null);
		listOfFiles.put("acls.cnf", null);
		listOfFiles.put("aclwrite.cnf", null);
		listOfFiles.put("configPassman.cnf", null);
		listOfFiles.put("dispatch.cnf", null);
		listOfFiles.put("empw.dat", null);
		listOfFiles.put("eventcfg.bin", null);
		listOfFiles.put("ISMJournalLogFilter.cnf", null);
		listOfFiles.put("ISMSvcExcptFilter.cnf", null);
		listOfFiles.put("jms.cnf", null);
		listOfFiles.put("ldap.cnf", null);
		listOfFiles.put("loggers.cnf", null);
		listOfFiles.put("messaging.cnf", null);
		listOfFiles.put("passman.cnf", null);
		listOfFiles.put("port.cnf", null);
		listOfFiles.put("proxy.cnf", null);
		listOfFiles.put("publishers.cnf", null);
		listOfFiles.put("remote.cnf", null);
		listOfFiles.put("server.cnf", null);
		listOfFiles.put("subscribers.cnf", null);
		listOfFiles.put("txnPassStore.dat", null);
		listOfFiles.put("users.cnf", null);
		listOfFiles.put("ws.cnf", null);
		listOfFiles.put("secAudit.cnf", null);
	}
	
	@Override
	public boolean accept(File d, String name) {
		// A name is matched without its path, so "server.cnf" is accepted in any directory passed
		// to the filter.
		if (listOfFiles.containsKey(name)) { 
			return true;
		} 
		return false;
	}


}
