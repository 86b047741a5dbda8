/*
 * Holds one tenant's SFTP client state. The constructor resolves the tenant's sftp config
 * directory and its identities and temp subdirectories, builds a server alias repository on that
 * directory, and loads the user alias map from a registry backed by sftpUserAliases.cnf. Callers
 * then reach this state through getters, and the two directory getters recreate their directory if
 * it has gone missing. Every field also has a setter, so any of this state can be replaced after
 * construction.
 */
package com.wm.app.b2b.server.sftp.client;

import com.wm.app.b2b.server.Resources;
import com.wm.util.IDataRegistry;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class TenantData {
	
	private SFTPServerAliasRepository sftpSvrAliasManager;

	private IDataRegistry userAliasesRegistry = null;
	/**
	 * Wrapped with Collections.synchronizedMap so single calls from several threads do not corrupt
	 * the map. The constructor replaces this empty initial map with the result of loadUserAliases,
	 * and setUserAliases can replace it again.
	 */
	private Map<String, SFTPUserAlias> userAliases = Collections.synchronizedMap(new LinkedHashMap<String, SFTPUserAlias>());
	private File identitiesDir;
	private File sftpTempDir;
	private String tenantID;
	private Resources resources;
	
	public TenantData(String tenantID, Resources resources) throws IOException{
		this.tenantID = tenantID;
		this.resources = resources;
		File tenantConfigDir = resources.getPackageConfigDir(tenantID);
		
		File sftpConfigDir = resources.getDir(tenantConfigDir, "sftp");
		identitiesDir = resources.getDir(sftpConfigDir, "identities");
		sftpTempDir = resources.getDir(sftpConfigDir, "temp");
		SFTPClientUtil.cleanupDir(sftpTempDir);
		String sftpUserAliasesConfigFile = sftpConfigDir + SFTPClientConstants.FILE_SEPARATOR + "sftpUserAliases.cnf";
		
		this.sftpSvrAliasManager = new SFTPServerAliasRepository(sftpConfigDir);
		this.userAliasesRegistry = new IDataRegistry(sftpUserAliasesConfigFile, new IDataXMLCoder());
		// This must run after the registry is built, because the aliases are read from it.
		this.userAliases = SFTPClientUtil.loadUserAliases(userAliasesRegistry);
		
	}

	public Map<String, SFTPUserAlias> getUserAliases() {
		return userAliases;
	}

	public void setUserAliases(Map<String, SFTPUserAlias> userAliases) {
		this.userAliases = userAliases;
	}

	public File getIdentitiesDir() {
		// mkdirs also creates any missing parent directories. A false result means the directory
		// could not be made, so the caller gets an IllegalStateException instead of a path that
		// does not exist.
		if (!identitiesDir.exists()) {
            boolean created = identitiesDir.mkdirs();
            if (!created) {
                throw new IllegalStateException("SFTP identities dir does not exist.");
            }
        }
		return identitiesDir;
	}

	public void setIdentitiesDir(File identitiesDir) {
		this.identitiesDir = identitiesDir;
	}

	public SFTPServerAliasRepository getSftpSvrAliasManager() {
		return sftpSvrAliasManager;
	}

	public void setSftpSvrAliasManager(
			SFTPServerAliasRepository sftpSvrAliasManager) {
		this.sftpSvrAliasManager = sftpSvrAliasManager;
	}

	public IDataRegistry getUserAliasesRegistry() {
		return userAliasesRegistry;
	}

	public void setUserAliasesRegistry(IDataRegistry userAliasesRegistry) {
		this.userAliasesRegistry = userAliasesRegistry;
	}

	public File getSftpTempDir() {
		// Uses the same create-on-demand rule as getIdentitiesDir, so a temp directory deleted
		// while the tenant is running is made again on the next call.
		if (!sftpTempDir.exists()) {
            boolean created = sftpTempDir.mkdirs();
            if (!created) {
                throw new IllegalStateException("SFTP temp dir does not exist.");
            }
        }
		return sftpTempDir;
	}

	public void setSftpTempDir(File sftpTempDir) {
		this.sftpTempDir = sftpTempDir;
	}

	public String getTenantID() {
		return tenantID;
	}

	public void setTenantID(String tenantID) {
		this.tenantID = tenantID;
	}

	public Resources getResources() {
		return resources;
	}

	public void setResources(Resources resources) {
		this.resources = resources;
	}
	
}
