/*
 * Maps server resources to File objects under a root directory, such as config, log, package and
 * namespace source and class locations. Nearly every directory getter goes through getDir, which
 * creates a missing directory only while the create flag is set. getFile only builds a path.
 * Namespace names become paths by turning dots into separators. Install-root, profile and
 * instance-name results depend on whether the root's parent directory is named "instances".
 */
package com.wm.app.b2b.server;

import com.wm.lang.ns.NSName;
import com.wm.util.Config;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/** 
 * Used to retrieve local resources.
 */

public class Resources {
  public final static String logDir = "logs";
  /**
   * Base for every relative lookup; the copy constructor shares it.
   */
  File rootDir;
  /**
   * Decides whether getDir creates missing directories; getPackageList and the two-argument
   * getPackageConfigDir switch it temporarily and then restore it.
   */
  boolean create;
  
  public Resources(String root, boolean create) {
    this(new File(root), create);
  }
  
  public Resources(File root, boolean create) {
    rootDir = root;
    this.create = create;
  }
  
  /**
   * Shares the root but always starts with create off, so the copy creates no directories until
   * setCreate is called.
   */
  public Resources(Resources r) {
    rootDir = r.rootDir;
    create = false;
  }
  
  public boolean isCreate() {
    return create;
  }
  
  /**
   * Synchronized on the same monitor as getDir's creation step and getPackageList; returns the
   * value just stored.
   */
  public synchronized boolean setCreate(boolean create) {
    this.create = create;
    return create;
  }
  
  /**
   * An existing path returns without locking; otherwise create and existence are checked again
   * under the lock before mkdirs. The mkdirs result is not checked, so the returned File may still
   * not exist.
   */
  public File getDir(File base, String path) {
    File f = getFile(base, path);
    if (f.exists()) {
      return f;
    }
    
    synchronized (this) {
      if (create && !f.exists()) {
        f.mkdirs();
      }
    }
    
    return f;
  }
  
  public File getFile(File base, String path) {
    // Only builds the path, e.g. "security/esapi" becomes security\esapi on Windows; nothing is
    // created.
    return new File(base, path.replace('/', File.separatorChar));
  }
  
  public File getRootDir() {
    return rootDir;
  }

  public File getPipelineDir() { return getDir(rootDir, "pipeline"); }
  public File getPackagesDir() { 
	// With the package manager offline and the system property IS.useRootDir true, the root itself
	// acts as the packages directory.
	if (PackageManager.isOffline() &&       // this is probably an IS offline utility
        Boolean.getBoolean("IS.useRootDir")) {
		return rootDir;
	}
	return getDir(rootDir, "packages"); 
  }
  public File getDatastoreDir() { return getDir(rootDir, "datastore"); }
  public File getConfigDir() { return getDir(rootDir, "config"); }
  public File getCachingDir() { return getDir(getConfigDir(), "Caching"); }
  public File getAuditingDir() { return getDir(getConfigDir(), "auditing"); }
  public File getLwqConfigDir() { return getDir(getConfigDir(), "lwq"); }
  public File getLibDir() { return getDir(rootDir, "lib"); }
  public File getReplicateDir() { return getDir(rootDir, "replicate"); }
  public File getLogDir() { return getDir(rootDir, logDir); }
  public File getJobsDir()  { return getDir(rootDir, "jobs"); }
  public File getRecycleDir() { return getDir(rootDir, "recycle"); }

  // JDBC connection pool configuration
  public File getJdbcDir() { return getDir(getConfigDir(), "jdbc"); }            
  public File getJdbcFunctionDir() { return getDir(getJdbcDir(), "function"); }  
  public File getJdbcDriverDir() { return getDir(getJdbcDir(), "driver"); }
  public File getJdbcPoolDir() { return getDir(getJdbcDir(), "pool"); }          
  
  /**
   * Uses getFile, so the esapi directory itself is never created here, although the config
   * directory may be.
   */
  public File getESAPIResourceDir() { return getFile(getConfigDir(), "security/esapi"); }

  public File getUserFtpRootDir() {
    // A relative setting is resolved against the server home directory; the directory is created
    // under the create flag, without getDir's lock.
    String userFtpRootDir = Config.getProperty("userFtpRoot", "watt.server.userFtpRootDir");
    File ufrd = new File(userFtpRootDir);
    if(!ufrd.isAbsolute()) {
      ufrd = new File(Server.getHomeDir(), userFtpRootDir);
    }
    if (create && !ufrd.exists()) {
      ufrd.mkdirs();
    }
    return ufrd;      
  }

  public File getReplicateInDir() { return getDir(getReplicateDir(), "inbound"); }
  public File getReplicateOutDir() { return getDir(getReplicateDir(), "outbound"); }
  public File getReplicateSaveDir() { return getDir(getReplicateDir(), "salvage"); }
  public File getReplicateArchiveDir() { return getDir(getReplicateDir(), "archive"); }
  public File getReplicateDeployerDir() { return getDir(getReplicateDir(), "deployer"); }
  public File getLogServiceDir() { return getDir(getLogDir(), "service"); }

  public File getPackageDir(String pkg) { return getDir(getPackagesDir(), pkg); }
  public File getPackageConfigDir(String pkg) { return getDir(getPackageDir(pkg), "config"); }
  /**
   * Temporarily replaces the create flag, which also governs whether the packages and package
   * directories are created, and then restores the earlier value.
   */
  public File getPackageConfigDir(String pkg,boolean create) {
    boolean reset = isCreate();
    setCreate(create);
    File dir = getDir(getPackageDir(pkg), "config");
    setCreate(reset);
    return dir;
  }
  public File getPackageTemplateDir(String pkg) { return getDir(getPackageDir(pkg), "templates"); }
  public File getPackagePubDir(String pkg) { return getDir(getPackageDir(pkg), "pub"); }
  public File getPackageNSDir(String pkg) { return getDir(getPackageDir(pkg), "ns"); }
  public File getPackageCodeDir(String pkg) { return getDir(getPackageDir(pkg), "code"); }
  public File getPackageLibsDir(String pkg) { return getDir(getPackageCodeDir(pkg), "libs"); }
  public File getPackageJarsDir(String pkg) { return getDir(getPackageCodeDir(pkg), "jars"); }
  public File getPackageClassDir(String pkg) { return getDir(getPackageCodeDir(pkg), "classes"); }
  public File getPackageSourceDir(String pkg) { return getDir(getPackageCodeDir(pkg), "source"); }
  public File getDeprecatedPackageResourceDir(String pkg) { return getDir(getPackageDir(pkg), "lib"); }
  public File getPackageResourceDir(String pkg) { return getDir(getPackageDir(pkg), "resources"); }
  /**
   * The node's own getNodeDir resolves the final location against the package's ns directory.
   */
  public File getNSNodeDir(String pkg, NSName node) {
    File pd = getPackageNSDir(pkg);
    return node.getNodeDir(pd);
  }
  public File getLibFile(String file) { return getFile(getLibDir(), file); }
  public File getConfigFile(String file) { return getFile(getConfigDir(), file); }
  /**
   * Built with getFile, so the wss and policies directories are never created here.
   */
  public File getWssConfigDir() { return getFile(getConfigDir(), "wss"); }
  public File getWssPoliciesDir() { return getFile(getWssConfigDir(), "policies"); }
  public File getWorkDir() { return getFile(getConfigDir(), "work"); }

  /**
   * Create is off while scanning, so listing never creates the packages directory or a directory
   * per entry. Only entries that contain manifest.v3 are returned; a missing packages directory
   * yields an empty array.
   */
  public synchronized String[] getPackageList() {
    boolean reset = isCreate();
    setCreate(false);
    File pkgDir = getPackagesDir();
    
    String[] l = pkgDir.list();
    Vector<String> collect = new Vector<String> ();
    if (l != null) {
      for (int i = 0; i < l.length; i++) {
        File man = getPackageManifest(l[i]);
        if (man != null && man.exists()) {
          collect.addElement(l[i]);
        }
      }
    }
    String[] f = new String[collect.size()];
    collect.copyInto(f);
    setCreate(reset);
    return f;
  }

  public File[] getNSNodeCSource(String pkg, NSName cServiceNode) {
    return getNSNodeCSource(pkg, cServiceNode, true);
  }
	  
  public File[] getNSNodeCSource(String pkg, NSName cServiceNode, boolean createDir) {
	  List<File> files = new ArrayList<File>();
	  
	  File psd = getPackageSourceDir(pkg);
	  NSName parent = cServiceNode.getParent();
	  String prefix = "";
	  
	  if (parent != null) {
		  File dir = new File(psd, getPath(parent.toString()));
		  if(!dir.exists()                   // if directory doesn't exist
			  && createDir) {                // and if caller wants it to be created
			  dir.mkdirs();
		  }
		  prefix = getPath(parent.toString()) + File.separatorChar;
	  }
	  
	  // The array always holds two files in this order, .mak then .c; e.g. parent "a.b" and node
	  // name "svc" give a/b/svc.mak and a/b/svc.c under the package source directory.
	  files.add(getFile(psd, prefix + cServiceNode.getNodeName().toString() + ".mak"));
	  files.add(getFile(psd, prefix + cServiceNode.getNodeName().toString() + ".c"));
	
	  return files.toArray(new File[0]);

  }

  public File getNSNodeJavaSource(String pkg, NSName node) {
    return getNSNodeJavaSource(pkg, node, true);
  }

  /**
   * createDir governs only the parent namespace directory; the package source directory follows
   * the create flag. An interface node maps to its own name, e.g. "a.b" gives a/b.java; any other
   * node uses getInterfaceNSName().
   */
  public File getNSNodeJavaSource(String pkg, NSName node, boolean createDir) {
    File psd = getPackageSourceDir(pkg);
    NSName parent = node.getParent();
    if (parent != null) { 
	File dir = new File(psd, getPath(parent.toString()));
        if(!dir.exists()                   // if directory doesn't exist
           && createDir) {                 // and if caller wants it to be created
	  dir.mkdirs();
	}
    }
    if (node.isInterface()) {
      return getFile(psd, getPath(node.toString()) + ".java");
    } else {
      return getFile(psd, getPath(node.getInterfaceNSName().toString()) + ".java");
    }
  }

  public File getNSNodeJavaClass(String pkg, NSName node) {
    return getNSNodeJavaClass(pkg, node, true);
  }
    
  /**
   * Same as the source lookup but under the package classes directory with a .class suffix.
   */
  public File getNSNodeJavaClass(String pkg, NSName node, boolean createDir) {
    File pcd = getPackageClassDir(pkg);
    NSName parent = node.getParent();
    if (parent != null) { 
       File dir = new File(pcd, getPath(parent.toString()));
       if(!dir.exists()                   // if directory doesn't exist
          && createDir) {                 // and if caller wants it to be created
	  dir.mkdirs();
       }
    }
    if (node.isInterface()) {
       return getFile(pcd, getPath(node.toString()) + ".class");
    } else {
      return getFile(pcd, getPath(node.getInterfaceNSName().toString()) + ".class");
    }
  }
  
  /**
   * Creates the parent namespace directory whenever it is missing, regardless of the create flag.
   */
  public File getNSNodeSourceDir(String pkg, NSName node) {
    File nodeDir = getPackageSourceDir(pkg);
    NSName parent = node.getParent();
    if (parent != null) {
      nodeDir = new File(nodeDir, getPath(parent.toString()));
      if(!nodeDir.exists()) {
        nodeDir.mkdirs();
      }
    }
    return nodeDir;
  }
  
  public File getNSNodeClassDir(String pkg, NSName node) {
    File nodeDir = getPackageClassDir(pkg);
    NSName parent = node.getParent();
    if (parent != null) {
      nodeDir = new File(nodeDir, getPath(parent.toString()));
      if(!nodeDir.exists()) {
        nodeDir.mkdirs();
      }
    }
    return nodeDir;
  }
  
  public File getSFTPDir() { return getDir(getConfigDir(), "sftp"); }
  public File getSecurityDir() { return getDir(getConfigDir(), "security"); }
  public File getOpenIdDir() { return getDir(getSecurityDir(), "openid"); }
  
  public File getPackageManifest(String pkg) { return getFile(getPackageDir(pkg), "manifest.v3"); }
  
  /**
   * "a.b.c" becomes a/b/c on Unix.
   */
  private String getPath(String name) {
    return name.replace('.', File.separatorChar);
  }
  
  public File getCSRFDir() 
  { 
    return getDir(getSecurityDir(), "csrf"); 
  }
  
  public File getEnterpriseGatewayDir() { return getDir(getSecurityDir(), "enterprisegateway"); }
  public File getQuiesceConf() { return getFile(getConfigDir(), "quiesce.cnf"); }

  public File getBrokerDir() { return getDir(getInstallRootDir(), "Broker"); }
  public File getUMDir() { return getDir(getInstallRootDir(), "UniversalMessaging"); }
  
  // returns {INSTALL-ROOT}/profiles/IS_<Instance Name> for a multi-instance layout,
  // otherwise {INSTALL-ROOT}/profiles/IS
  public File getProfilesDir() { 
	  // E.g. root /x/y/instances/dev gives install root /x and /x/profiles/IS_dev; a root /x/y
	  // gives /x/profiles/IS.
	  File installRootDir = getInstallRootDir();
	  if (isMultiInstanceLayout()) {
		  File profilesDir = getDir(installRootDir, "profiles");
		  return getDir(profilesDir, "IS_" + rootDir.getName());
	  } else {
		  File profilesDir = getDir(installRootDir, "profiles");
		  return getDir(profilesDir, "IS");
	  }
  }
  public File getProfilesConfigDir() { return getDir(getProfilesDir(), "configuration"); }
  public File getProfilesLogsDir() { return getDir(getProfilesDir(), "logs"); }
  
  public File getCommonDir() { return getDir(getInstallRootDir(), "common"); }
  public File getCommonDbDir() { return getDir(getCommonDir(), "db"); }
  public File getCommonConfDir() { return getDir(getCommonDir(), "conf"); }

  // For a multi-instance layout the install root is three levels above the
  // canonical rootDir (falling back to the absolute path on error).
  // Otherwise it is the parent of rootDir; if rootDir has no parent, the
  // grandparent of its absolute path is used.
  public File getInstallRootDir() { 
	// Canonical form resolves links, falling back to the absolute form on IOException. For a
	// parentless relative root "r" with working directory /p/q, the absolute path /p/q/r yields
	// /p.
	File baseDir = null;
	if (isMultiInstanceLayout()) {
		try {
			baseDir =  rootDir.getCanonicalFile().getParentFile().getParentFile().getParentFile();
		} catch (IOException e) {
			baseDir = rootDir.getParentFile().getParentFile().getParentFile().getAbsoluteFile();
		}
	} else {
		baseDir = rootDir.getParentFile();
		if (baseDir == null) {
			try {
				baseDir = rootDir.getAbsoluteFile().getParentFile().getParentFile().getCanonicalFile();
			} catch (IOException e) {
				baseDir = rootDir.getAbsoluteFile().getParentFile().getParentFile().getAbsoluteFile();
			}
		}
	}
	
	return baseDir;
  }
  
  /**
   * Returns "Default" unless the layout is multi-instance, in which case it is the last name
   * component of the absolute root.
   */
  public String getInstanceName() {
	  String name = "Default";
	  
	  if (isMultiInstanceLayout()) {
		  if (rootDir != null) {
			  String n = rootDir.getAbsoluteFile().getName();
			  if (n != null) {
				  name = n;
			  }
		  }
	  }
	  return name;
  }
  
  /**
   * True only when the root's parent, or for a parentless root the grandparent of its absolute
   * path, is named exactly "instances".
   */
  public boolean isMultiInstanceLayout() {
	  boolean isMultiInstanceLayout = false;
	  
	  if (rootDir != null) {
		  File baseDir = rootDir.getParentFile();
		  if (baseDir == null) {
			  baseDir = rootDir.getAbsoluteFile().getParentFile().getParentFile();
		  }
		  if ("instances".equals(baseDir.getName())) {
			  isMultiInstanceLayout = true;
		  }
	  }
	  
	  return isMultiInstanceLayout;
  }
  
  /**
   * Prefers the canonical path, falls back to the absolute path on IOException and returns "" for
   * null.
   */
  public String getFilePath(File f) {
	  if (f != null) {
		  try {
			  return f.getCanonicalPath();
		  } catch (IOException e) {
			  return f.getAbsolutePath();
		  }
	  }
	  
	  return "";
  }
}
