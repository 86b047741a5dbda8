package com.wm.app.b2b.server;

import com.wm.app.b2b.broker.sync.SyncState;
import com.wm.app.b2b.broker.sync.SyncStateManager;
import com.wm.app.b2b.server.invoke.HotDeploymentException;
import com.wm.app.b2b.server.invoke.HotDeploymentManager;
import com.wm.lang.ns.NSName;
import com.wm.passman.PasswordManagerException;
import com.wm.util.FileUtil;
import com.wm.util.Files;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;
import com.wm.util.security.WmSecureString;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.MatchResult;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.PatternMatcherInput;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

/**
	PackageReplicator supports the partial installation of a package
	by removing the specified delete files in the target directory,
	then adding the specified add files.
*/
public
class PackageReplicator {

    public static final int INSTALL_SUCCESS = 0;
    public static final int INSTALL_PKG_NOEXIST = 1;
    public static final int INSTALL_PKG_VERSION_MISMATCH = 2;
    public static final int INSTALL_JVM_VERSION_LOWER = 3;
    public static final int INSTALL_TARGET_VERSION_HIGHER = 4;
    public static final int INSTALL_FAIL = 5;
    public static final int INSTALL_TARGET_EXIST_SUCCESS = 6;

	// Package replication configuration file names
	static final String PUBLISHERS_FILE = "publishers.cnf";	// default publishers
	static final String SUBSCRIBERS_FILE = "subscribers.cnf"; // default subscribers

	static final String PASS_HANDLE_PREFIX = "wm.is.admin.pkgrep.";

	// global flag
	static boolean running = false;
	// server subscribers values, list of subscribers to this server
	static Values gSubscribers = null;
	static File gSubscribersFile;
	// subscriber publishers values, list of publishers from this server
	static Values gPublishers = null;
	static File gPublishersFile;
	// the file utility to create and install zip file
	static FileUtil gFileUtil;


	public static void init() {
		// Registries are read once; later calls do nothing while running is set.
		if (running) return;
		gFileUtil = new FileUtil();
		gSubscribersFile = new File(Server.getConfDir(), SUBSCRIBERS_FILE);
		gPublishersFile = new File(Server.getConfDir(), PUBLISHERS_FILE);
		// read registration data into the internal tables
		loadRegistry(gSubscribersFile, true);
		loadRegistry(gPublishersFile, false);
		JournalLogger.logInfo(11, 25);
		running = true;
	}


	public static boolean loadRegistry(File file, boolean subscribers) {
		// A missing file means an empty registry, not an error.
		if (!file.exists()) {
			if (subscribers)
				gSubscribers = new Values();
			else
				gPublishers = new Values();
			return true;
		}
		try {
			// Use the XMLCoder to read from the registry file.
			XMLCoder coder = new XMLCoder(true);
			if (subscribers) {
				gSubscribers = coder.readFromFile(file);
				// The file is rewritten only when a password was moved into the password manager
				// or changed there, so the file ends up holding handles.
				if (replaceHandles(gSubscribers))
					saveRegistry(file, gSubscribers);
			} else {
				gPublishers = coder.readFromFile(file);
				if (replaceHandles(gPublishers))
					saveRegistry(file, gPublishers);
			}
			return true;
		} catch (IOException e) {
			// On failure the table keeps whatever was assigned before the error.
			return false;
		} catch (PasswordManagerException pme) {
			JournalLogger.logWarning(46, 28, file.getName());
			return false;
		}
	}


	/**
	 * Passwords are moved into the outbound password manager before writing, so the file holds
	 * only "rephandle" entries. replaceHandles then puts the plain "reppass" back, so the
	 * in-memory table keeps passwords, not handles.
	 */
	public static boolean saveRegistry(File file, Values registry) {
		try {
			replacePasswords(registry);
			XMLCoder coder = new XMLCoder(true);
			coder.writeToFile(file, registry);
			replaceHandles(registry);
			return true;
		} catch (IOException e) {
			return false;
		} catch (PasswordManagerException pme) {
			JournalLogger.logWarning(47, 28, file.getName());
			return false;
		}
	}


	private static void replacePasswords(Values registry) throws PasswordManagerException {
		Enumeration pkgKeys = registry.sortedKeys();
		while (pkgKeys.hasMoreElements()) {
			String	pkgName = (String) pkgKeys.nextElement();
			Values	pkgVals = registry.getValues(pkgName);
			Enumeration pubKeys = pkgVals.sortedKeys();
			while (pubKeys.hasMoreElements()) {
				String	nextKey = (String) pubKeys.nextElement();
				Values	pubVals = pkgVals.getValues(nextKey);
				replacePublisherPasswords(pkgName, nextKey, pubVals);
			}
		}
	}


	private static void replacePublisherPasswords(String inPkg, String inPub, Values inVals) throws PasswordManagerException {
		String	handle = generatePasswordHandle(inPkg, inPub);
		if (inVals != null) {
			String	pass = inVals.getString("reppass");
			if (pass != null) {
				WmSecureString secPass = new WmSecureString(pass);
				OutboundPasswordManager.storePassword(handle, secPass);
				inVals.remove("reppass");
				inVals.put("rephandle", handle);
			}
		}
	}


	/**
	 * Example: package "Orders" and alias "hostA:5555" give
	 * "wm.is.admin.pkgrep.Orders.hostA:5555".
	 */
	private static String generatePasswordHandle(String inPkg, String inPub) {
		return PASS_HANDLE_PREFIX + inPkg + "." + inPub;
	}


	private static boolean replaceHandles(Values registry) throws PasswordManagerException {
		boolean returnBool = false;
		Enumeration pkgKeys = registry.sortedKeys();
		while (pkgKeys.hasMoreElements()) {
			String	pkgName = (String) pkgKeys.nextElement();
			Values	pkgVals = registry.getValues(pkgName);
			Enumeration pubKeys = pkgVals.sortedKeys();
			while (pubKeys.hasMoreElements()) {
				String	nextKey = (String) pubKeys.nextElement();
				Values	pubVals = pkgVals.getValues(nextKey);
				returnBool |= replacePublisherHandles(pkgName, nextKey, pubVals);
			}
		}
		return returnBool;
	}


	/**
	 * Returns true when the password store was written, which makes loadRegistry rewrite the file.
	 * With no handle, a plain "reppass" is stored under a new handle and stays in memory. With a
	 * handle, a "reppass" that differs from the stored one replaces it, and the handle is swapped
	 * back for the password.
	 */
	private static boolean replacePublisherHandles(String inPkgName, String inAlias, Values inVals) throws PasswordManagerException {
		boolean returnBool = false;
		if (inVals != null) {
			String	handle	= inVals.getString("rephandle");
			String	pass	= inVals.getString("reppass");
			if (handle == null) {
				if (pass != null) {
					handle = generatePasswordHandle(inPkgName, inAlias);
					WmSecureString newSecPass = new WmSecureString(pass);
					OutboundPasswordManager.storePassword(handle, newSecPass);
					returnBool = true;
				}
			} else {
				WmSecureString secPass = OutboundPasswordManager.retrievePassword(handle);
				if ((pass == null) && (secPass != null)) {
					pass = secPass.toString();
				} else if (pass != null) {
					WmSecureString newSecPass = new WmSecureString(pass);
					if ((secPass == null) || !pass.equals(secPass.toString())) {
						OutboundPasswordManager.storePassword(handle, newSecPass);
						returnBool = true;
					}
				}
				inVals.remove("rephandle");
				inVals.put("reppass", pass);
			}
		}
		return returnBool;
	}


	private static void cleanUpPasswordHandle(String inPkg, String inPub) {
		String handle = generatePasswordHandle(inPkg, inPub);
		try {
			OutboundPasswordManager.removePassword(handle);
		} catch (PasswordManagerException pme) {
			JournalLogger.logWarning(27, 14, handle);
		}
	}
	

	/**
	 * Register the remote subscriber in the subscribers list for <code>pkg</code>.
	 * The subscriber is identified by <code>hostport</code> which is
	 * essentially a non-null unique identifier such as the "host:port" of the
	 * subscriber. 
	 * @param pkg
	 * @param hostport
	 * @param subscriptionValues the subscription options of the subscriber
	 */
	public static synchronized void registerSubscriber(String pkg, String hostport, Values subscriptionValues) {
		register(gSubscribers, gSubscribersFile, pkg, hostport, subscriptionValues, false);
	}

	
	/**
	 * Register the remote publisher in the publishers list for <code>pkg</code>.
	 * The publisher is identified by its <code>remoteAlias</code> which is
	 * essentially a non-null unique identifier. 
	 * @param pkg
	 * @param remoteAlias
	 * @param subscriptionValues the subscription options with an
	 * additional <code>remotealias</code> field describing the subscription alias of this
	 * server on the remote publisher.
	 */
	public static synchronized void registerPublisher(String pkg, String remoteAlias, Values subscriptionValues) {
		register(gPublishers, gPublishersFile, pkg, remoteAlias, subscriptionValues, true);
	}


	/**
	 * Add the entry identified as <code>key</code>
	 * into the specified <code>registryTable</code> and write
	 * this modification into the <code>registryFile</code>.
	 * 
	 * @param reg
	 * @param reg file
	 * @param pkg name
	 * @param key alias
	 * @param registration values
	 * @param whether the registration information describes a publisher
	 */
	public static void register(Values registryTable, File registryFile, String pkg, String key, Values registrationValues, boolean isSubscriber) {
		// Not synchronized itself; the synchronized register methods serialize access to the
		// shared tables.
		Values pkgtable = (Values) registryTable.get(pkg);
		if (pkgtable == null) {
			pkgtable = new Values();
			registryTable.put(pkg, pkgtable);
		}
		// Lookup the key
		Values subOptionsTbl = (Values) pkgtable.get(key);
		if (subOptionsTbl == null) {
			// If entry is not found, register the pkg
			subOptionsTbl = new Values();
			pkgtable.put(key, subOptionsTbl);
		}
		// overwrite or install the registration options
		String	userName	= (String)registrationValues.get("repuser");
		String	password	= (String)registrationValues.get("reppass");
		// The input key "subssl" is stored as "ssl".
		String	ssl			= (String)registrationValues.get("subssl");
		String	email		= (String)registrationValues.get("email");
		String	autopull	= (String)registrationValues.get("autopull");
		String	pullemail	= (String)registrationValues.get("pullemail");
		String	link		= registrationValues.getString("link");	// containing host and port values

		if (isSubscriber) {
			// isSubscriber is true only when called from registerPublisher, so remotealias is
			// stored only for publisher entries.
			String	remotealias	= (String)registrationValues.get("remotealias");
			subOptionsTbl.put("remotealias", remotealias);
		}

		subOptionsTbl.put("repuser", userName);
		subOptionsTbl.put("reppass", password);
		subOptionsTbl.put("ssl", ssl);
		subOptionsTbl.put("link", link);
		subOptionsTbl.put("email", email);
		subOptionsTbl.put("autopull", autopull);
		subOptionsTbl.put("pullemail", pullemail);

		// Record whether the publisher initiated the operation
		String initByPub = (String)registrationValues.get("initbypub");
		// Any value but "true" is stored as "false"; when absent, the entry keeps its earlier
		// value.
		if(initByPub!=null){
		    if(initByPub.equals("true"))
			subOptionsTbl.put("initbypub", "true");
		    else
			subOptionsTbl.put("initbypub", "false");

		}

		// save into the registry file
		saveRegistry(registryFile, registryTable);
	}


	/**
	 * Remove the registration of a subscriber.
	 * @param pkg name
	 * @param remote alias
	 */
	public static synchronized void unregisterSubscriber(String pkg, String alias) {
		unregister(gSubscribers, gSubscribersFile, pkg, alias);
	}

	
	/**
	 * Remove the registration of a publisher.
	 * @param pkg name
	 * @param remote alias
	 */
	public static synchronized void unregisterPublisher(String pkg, String alias) {
		unregister(gPublishers, gPublishersFile, pkg, alias);
	}

	
	/**
	 * Remove the registration of a registered alias from a package registration table.
	 * @param table of all package with subscribers or publishers
	 * @param file of the registration table
	 * @param pkg name of the registered package
	 * @param remote alias from a publisher 
	 */
	public static synchronized void unregister(Values tbl, File fil, String pkg, String alias) {
		Values pkgtable = (Values) tbl.get(pkg);
		if (pkgtable != null) {
			// The password handle is removed whenever the package is registered, even if the alias
			// is not. The file is rewritten even when nothing changed.
			cleanUpPasswordHandle(pkg, alias);
			pkgtable.remove(alias);
			// If this package has no other subscribers, remove the key,value pair
			if (pkgtable.isEmpty()) {
				tbl.remove(pkg);
			}
		}
		saveRegistry(fil, tbl);
	}


	public static synchronized String getPublicationLink(String pkg, String alias) {
		return getLink(gSubscribers, pkg, alias);
	}


	public static synchronized String getSubscriptionLink(String pkg, String remoteAlias) {
		return getLink(gPublishers, pkg, remoteAlias);
	}


	public static synchronized String getLink(Values tbl, String pkg, String alias) {
		String link = null;
		Values pkgtable = (Values) tbl.get(pkg);
		if (pkgtable != null) {
			Values srvtable = (Values) pkgtable.get(alias);
			link = (String) srvtable.get("link");
		}
		return link;
	}

	/**
	 * Create zip archive of files in a package which are optionally filtered according to the filterOption.
	 * @param pkg name
	 * @param destination zip file to be created
	 * @param filterOption
	 * @param list patterns to match against a package resource qualified name (leaving out the packages/ prefix).
	 */
	public static void createPackageZip(String pkg, File dest, String filteropt, String[] filter) throws IOException {
		Package pkgobj = PackageManager.getPackage(pkg);
		File pkgdir = pkgobj.getStore().getPackageDir();
	    gFileUtil.createZip(pkgdir, filteropt, filter, dest);
	}


	/**
	 * Install a package in zip format, overwrites existing files with re-synchronizing b2b aspects.
	 * @param pkg name
	 * @param zip file to be installed
	 */
	public static void installPackageZip(String pkg, File src) throws IOException {
	
		Resources	r = Server.getResources();
		File		target = null;

		Package existP = PackageManager.getPackage(pkg);
		// The old package goes to salvage first; isFileChange(name, pkg) later compares each new
		// file against that salvage copy.
		if(existP!=null)
			moveToSalvage(pkg);

		target = r.getPackageDir(pkg);
		if (!target.exists()) target.mkdirs();

		FileInputStream fis = new FileInputStream(src);
		ZipInputStream zis = new ZipInputStream(fis);
		ZipEntry ze;
		while ((ze = zis.getNextEntry()) != null) {
			if(ze.isDirectory()){
				String dirName = getFileName(ze.getName());
				File dir = new File(target + File.separator + dirName);
				// directories outside the package directory are not installed
				if(!Files.isChildOf(target, dir))
					continue;
				if(!dir.exists())
					dir.mkdirs();
			}else{
				String	name		= getFileName(ze.getName());
				// Any entry whose path contains "manifest.rel" is skipped, not only the top-level
				// one.
				if(name.indexOf("manifest.rel")>=0) // manifest.rel is not installed
					continue;
				// files outside the package directory are not installed
				if(!Files.isChildOf(target, new File(target, name)))
					continue;

				File wrkfil			= new File(name);
				String parentpath	= wrkfil.getParent();
				File pp				= target;
				if(parentpath!=null){
					pp = new File(target, parentpath);
					if(!pp.exists())
						pp.mkdirs();
				}
					
				File nf = new File(pp, wrkfil.getName());
				OutputStream fo = new BufferedOutputStream(new FileOutputStream(nf));
				byte[]	buffer	= new byte[2048];
				int	len;
				// ZipInputStream.read returns -1 at the end of the current entry, so each file
				// gets exactly its entry's bytes.
				while (( len = zis.read(buffer)) >= 0) {
					fo.write(buffer, 0, len);
				}
				fo.close();
				// Only ns/.../node.ndf files map to a sync state, which is marked updated only
				// when the content differs from the salvage copy.
				NSName nsname = filePath2NSName(name);
				if(nsname != null){
					SyncState ss = SyncStateManager.current().getSyncState(nsname);
					if(ss!=null&&isFileChange(name,pkg))
						ss.setUpdatedOnIS();
				}
			}
		}
		zis.close();
		fis.close();
	
	}


	/**
	 * Read the manifest.rel file stored in the zip file.
	 * @param archive zip
	 * @return the manifest as Values, empty if the zip has no manifest.rel
	 */
	public static Values getManifestFromZip(File src) throws IOException {
		
		Values manifest	= new Values();
		ZipFile zf		= new ZipFile(src);

		for (Enumeration e = zf.entries(); e.hasMoreElements();) {
			ZipEntry entry	= (ZipEntry) e.nextElement();
			String name		= getFileName(entry.getName());
			long size		= entry.getSize();
			
			if(!name.equals("manifest.rel"))
				continue;
			// The manifest is written next to the zip, parsed and deleted again. Only an entry
			// named exactly "manifest.rel" at the top of the zip is read; with none, an empty
			// Values is returned.
			File maniFile		= new File(src.getParent(),name);
			InputStream in		= zf.getInputStream(entry);
			OutputStream out	= new BufferedOutputStream(new FileOutputStream(maniFile));
			byte[] buffer		= new byte[1024];
			int len;
			while ((len = in.read(buffer)) >= 0) {
				out.write(buffer, 0, len);
			}
			in.close();
			out.close();
			XMLCoder coder = new XMLCoder();
			manifest = coder.readFromFile(maniFile);
			maniFile.delete();
			break;
		}

		zf.close();
		return manifest;
	}

	public static String getTargetPackageName(String zipName,File src) throws IOException {
		Values manifest	=getManifestFromZip(src);
		
		String targetName	=manifest.getString("target_pkg_name");
		if(targetName!=null)
			return targetName;
		else{		
			// zipName must contain a dot. "Foo.zip" and "Foo.v2.zip" both give "Foo".
			int idx = zipName.indexOf(".");
			return zipName.substring(0,idx);
		}
	}

	public static void updatePackageManifest(String pkgname,Values relman,boolean type) throws IOException {
		
		String installName	= relman.getString("target_pkg_name");
		String name			= relman.getString("name");
		String version		= relman.getString("version");
		String build		= relman.getString("build");
		String description	= relman.getString("description");
		String time			= relman.getString("time");
		String jvm			= relman.getString("jvm_version");
		String publisher	= relman.getString("publisher");
		String patches		= relman.getString("patch_nums");
		String patchHistoryRetention = relman.getString("retainPatchHistory");
		
		File dir			= Server.getResources().getPackageDir(pkgname);
		File man			= new File(dir,"manifest.v3");
		XMLCoder coder 		= new XMLCoder();
		Values manValues 	= coder.readFromFile(man);
		// type true is a full pack: the release fields overwrite the manifest, and its name
		// becomes target_pkg_name. Patch history is dropped unless retainPatchHistory is "yes" in
		// any letter case.
		if(type){
			manValues.put("name",installName);
			manValues.put("version",version);
			manValues.put("build",build);
			manValues.put("description",description);
			manValues.put("time",time);
			manValues.put("jvm_version",jvm);
			manValues.put("publisher",publisher);
			manValues.put("patch_nums",patches);

			boolean clearHistory = false;
			if (patchHistoryRetention != null && patchHistoryRetention.equalsIgnoreCase("yes")){
				clearHistory = false;
			}
			else{
				clearHistory = true;
			}
			// blow away any existing patch history if they have turned off the retention of patch history
			if (clearHistory && manValues.containsKey("patch_history"))
				manValues.remove("patch_history");
		}else{
			Values addv = new Values();
			addv.put("name",name);
			addv.put("version",version);
			addv.put("build",build);
			addv.put("description",description);
			addv.put("time",time);
			addv.put("jvm_version",jvm);
			addv.put("publisher",publisher);
			addv.put("patch_nums",patches);
			
			// Keep earlier patch entries except the one being replaced.
			Values[] history = (Values[]) manValues.get("patch_history");
			Vector v = new Vector();
			if(history!=null){
				for(int i=0;i<history.length;i++){
					String patchname = history[i].getString("name");
					if(!patchname.equals(name)){
						v.addElement(history[i]);
					}
				}
			}

			v.addElement(addv);		
			Values	newhistory[]	= new Values[v.size()];
			v.copyInto(newhistory);
			manValues.put("patch_history", newhistory);
		}
	
		// The file is written before the in-memory manifest is replaced, so a failed write leaves
		// both as they were.
		coder.writeToFile(man,manValues);
		// If there has been no error up to this point
		// update the in memory manifest.
		PackageManager.gManifests.put(pkgname,new Manifest(manValues));
	}

	/**
	 * Compares the major and then the minor part of the first "N" or "N.N" in each string.
	 * Example: local "1.8.0_292" gives 1.8; required "11" gives 11.0; 1 < 11, so false. An equal
	 * or higher local JVM returns true.
	 */
	private static boolean checkJVMVersion(String installJVM){
		Properties props 	= System.getProperties();
		String jvmstring 	= props.getProperty("java.version");
		String pattern = "\\d+(\\.\\d+)?";
		String localJVM		= getStandardJVM(pattern,jvmstring);
		installJVM 			= getStandardJVM(pattern,installJVM);
		
		int localfirst = versionPart(localJVM, 0);
		int installfirst = versionPart(installJVM, 0);
		if(localfirst==installfirst){
			int localsecond	= versionPart(localJVM, 1);
			int installsecond = versionPart(installJVM, 1);
			if(localsecond<installsecond)
				return false;
			else
				return true;
		}else if(localfirst<installfirst)
			return false;
		else
			return true;
	}	

	/**
	 * A missing part counts as 0.
	 */
	private static int versionPart(String version, int index){
		Vector parts = getVersions(version);
		return index < parts.size() ? Integer.parseInt((String) parts.elementAt(index)) : 0;
	}

	/* Regular expressions to strip out the minor release version */
	private static String getStandardJVM(String patstr, String origVersion){
		//A regular expression to strip out the minor release version
		Pattern pattern = null;
		PatternCompiler	compiler	= new Perl5Compiler();
		PatternMatcher	matcher		= new Perl5Matcher();
		try{
			pattern	= compiler.compile(patstr);
		}catch(MalformedPatternException e) {
			return origVersion;
		}

		PatternMatcherInput input = new PatternMatcherInput(origVersion);
		if (matcher.contains(input,pattern)) {
			MatchResult result = matcher.getMatch();
			return result.toString();
		}
		return origVersion;
	}

	/**
	 * Returns the minimum JVM requirement of a derived package from a zip file
	 * @param zip file
	 */
	public static String getRequiredJVM(File src) throws IOException{
		Values manifest	= getManifestFromZip(src);
		return manifest.getString("jvm_version");
	}

	/**
	 * As installPackageFiles, on a running server: a package new to it is loaded once installed.
	 * With hot deployment on, an installed package that is loaded waits for its running services,
	 * is installed and loaded again, and only then are the calls of its services that waited
	 * meanwhile let through, to its new version.
	 */
	public static int installPackage(String pkgName, File src) throws IOException {
		Values manifest = getManifestFromZip(src);
		// Without a manifest "type", the zip is a whole package installed under pkgName; otherwise
		// it targets target_pkg_name.
		String target = manifest.getString("type") == null ? pkgName : manifest.getString("target_pkg_name");
		HotDeploymentManager hdm = HotDeploymentManager.getInstance();
		boolean hot = false;
		try {
			// Enqueuing before waiting holds back new calls of the package's services while the
			// running ones finish.
			hot = hdm.isEnableHotDeployment() && hdm.enqueuePackageForHotDeployment(target);
			if (hot)
				hdm.waitForInFlightTasks();
			int result = installPackageFiles(pkgName, src);
			// && binds before ||. A hot-deployed package is always loaded again, even after a
			// failed install. Otherwise only a successful install of a package not yet loaded is
			// loaded, so INSTALL_TARGET_EXIST_SUCCESS without hot deployment loads nothing.
			if (hot || result == INSTALL_SUCCESS && PackageManager.getPackage(target) == null)
				PackageManager.loadPackage(target, true);
			return result;
		} catch (HotDeploymentException e) {
			throw new IOException(e.getMessage(), e);
		} finally {
			// Runs on every exit, so calls held for the package are let through even when
			// installing throws.
			if (hot)
				hdm.dequeuePackageAfterHotDeployment(target);
		}
	}

	/**
	 * installs a derived package from a zip file
	 * @param package name used when the zip has no release type
	 * @param zip file
	 */
	private static int installPackageFiles(String pkgName,File src) throws IOException {
		Values		manifest	= getManifestFromZip(src);
		String		type		= manifest.getString("type");		
		
		// full pack is sent.
		if(type==null){
			// A zip with no manifest type is installed as it is, with no version or JVM check.
			installPackageZip(pkgName, src);
			return INSTALL_SUCCESS; 
		}

		String targetName = manifest.getString("target_pkg_name");
		String targetVersion = manifest.getString("target_pkg_version");

		// partial pack
		if(type.equals("partial")){
			int result = partialPackageInstall(targetName, targetVersion, src, manifest);
			if(result == INSTALL_SUCCESS){
				updatePackageManifest(targetName, manifest,false);	
				// The JVM is checked only after the files and manifest are installed, so
				// INSTALL_JVM_VERSION_LOWER still means the fix was applied.
				String jvmVersion	= manifest.getString("jvm_version");
				boolean jvmmatch = checkJVMVersion(jvmVersion);
				if(!jvmmatch)
					return INSTALL_JVM_VERSION_LOWER;
				return INSTALL_TARGET_EXIST_SUCCESS;
			}else
				return result;
		}

        //full pack
        String version = manifest.getString("version");
        // A version older than the installed one installs nothing and returns
        // INSTALL_TARGET_VERSION_HIGHER.
        boolean allowToInstall = checkPackageVersion(targetName,version);
        if(allowToInstall){
			boolean targetExists = false;
            Package p = PackageManager.getPackage(targetName);
            if(p!=null)
				targetExists = true;
            installPackageZip(targetName,src);
			updatePackageManifest(targetName,manifest,true);
			String jvmVersion = manifest.getString("jvm_version");
			boolean jvmmatch = checkJVMVersion(jvmVersion);
			if(!jvmmatch)
				return INSTALL_JVM_VERSION_LOWER;
			else {
				if(targetExists)
					return INSTALL_TARGET_EXIST_SUCCESS;
				else
					return INSTALL_SUCCESS;
			}
		}else{		
			return INSTALL_TARGET_VERSION_HIGHER;
		}
	}
	
    /**
     * Returns true when the package is not loaded, without reading any manifest. Otherwise both
     * versions need at least two dot-separated numeric parts. The revision is read only when there
     * are exactly three parts; any other count makes it -1.
     */
    public static boolean checkPackageVersion(String pkgname,String version) throws IOException{
        Package pkg = PackageManager.getPackage(pkgname);
        if(pkg==null)
			return true;
        File dir			= Server.getResources().getPackageDir(pkgname);
        File man			= new File(dir,"manifest.v3");
        XMLCoder coder 		= new XMLCoder();
        Values manValues 	= coder.readFromFile(man);
        String existingVersion = manValues.getString("version");
        Vector targetVersions = getVersions(existingVersion);
        Vector installVersions = getVersions(version);
        /* get the versions for the publisher and the install */
        int targetMajor = Integer.parseInt((String)targetVersions.elementAt(0));
        int targetMinor = Integer.parseInt((String)targetVersions.elementAt(1));
        int targetRev = -1;
        if(targetVersions.size()==3)
			targetRev = Integer.parseInt((String)targetVersions.elementAt(2));

        int installMajor = Integer.parseInt((String)installVersions.elementAt(0));
        int installMinor = Integer.parseInt((String)installVersions.elementAt(1));
        int installRev = -1;
        if(installVersions.size()==3)
			installRev = Integer.parseInt((String)installVersions.elementAt(2));
		
		if(targetMajor>installMajor)
			return false;	
		else if(targetMajor==installMajor){
			if(targetMinor>installMinor)
				return false;
			else if(targetMinor==installMinor){
				// A missing revision counts as -1. Installed "1.2.0" against "1.2" gives 0 > -1
				// and refuses; installed "1.2" against "1.2.0" allows. Equal versions are allowed,
				// so reinstalling the same version passes.
				if(targetRev>installRev)
					return false;
			}
		}
		return true;
    }

    /**
     * Empty tokens are skipped: "1..2" gives ["1", "2"].
     */
    public static Vector getVersions(String version){
        StringTokenizer st = new StringTokenizer(version,".");
        Vector versions = new Vector();
        while(st.hasMoreTokens()){
            versions.addElement(st.nextToken());
        }
        return versions;
    }
    /**
	 * Installs a derived fix which has been sent in a zip file. 
	 * @param pkg name
	 * @param version
	 * @param zip
	 * @param manifest of the zip
	 * @return success fail flag
	 */
	public static int partialPackageInstall(String pkgName,String version, File src, Values manifest) throws IOException {
		
		Package pkg	= PackageManager.getPackage(pkgName);
		if(pkg==null)
			return INSTALL_PKG_NOEXIST;

		File dir		= pkg.getStore().getPackageDir();
		// The fix must be built for exactly the installed version string; any other version
		// returns INSTALL_PKG_VERSION_MISMATCH with no file touched.
		if(pkg.getVersion().equals(version)){
			// back up the original 
			backupPackage(pkgName);
			// Quiesce the Package
			pkg.getState().setQuiesced(true);
			// For files we want to delete, go through the list of files and delete everything in the list
			String[] delNames = (String[])manifest.get("files_to_delete");
			if (delNames != null){
				for(int i=0; i<delNames.length; i++) {
					File delf = new File(dir, delNames[i]);
					boolean isChild = Files.isChildOf(dir, delf);
					// if file exists and is within package directory then delete it
					if (delf.exists() && isChild)
						delf.delete();
				}
			}
			
			// Now we want to add the files by extracting from zip
			ZipFile zf		= new ZipFile(src);
			
			for (Enumeration e = zf.entries(); e.hasMoreElements();) {
				ZipEntry ze = (ZipEntry) e.nextElement();
		
				// Directory entries are skipped; parents are created when a file is written.
				if(ze.isDirectory()){
					continue;
				}
				
				String filename = getFileName(ze.getName());
				if(filename.indexOf("manifest.rel")>=0) // manifest.rel is not installed
					continue;
				
				long	size	= ze.getSize();
				File targetFile = new File(dir,filename);
				// files outside the package directory are not installed
				if(!Files.isChildOf(dir, targetFile))
					continue;
				// delete the existing file
				File backup = null;
				SyncState ss=null;
				if(targetFile.exists()){
					NSName nsname = filePath2NSName(filename);
					if(nsname!=null){
						ss = SyncStateManager.current().getSyncState(nsname);
						// Only files that map to a namespace node are kept as ".BAK" so the
						// rewritten file can be compared with the old one; other existing files
						// are just deleted.
						backup=new File(targetFile.getPath()+".BAK");
						targetFile.renameTo(backup);
					}
					targetFile.delete();
				}
				// add the file
				File nf=new File(dir, filename);
				InputStream in = zf.getInputStream(ze);
				if (!nf.exists()) {
					String parent	= nf.getParent();
					File pfile		= new File(parent);
					if (!pfile.exists()) pfile.mkdirs();
				}
				OutputStream out = new BufferedOutputStream(new FileOutputStream(nf));
				byte[] buffer	= new byte[1024];
				int len;
				while ((len = in.read(buffer)) >= 0) {
					out.write(buffer, 0, len);
				}
				in.close();
				out.close();
				
				if(ss!=null && isFileChange(targetFile,backup))
					ss.setUpdatedOnIS();
				// The ".BAK" copy is removed after the comparison, whether or not the file
				// changed.
				if(backup!=null)
					backup.delete();	
			}

			zf.close();

		}else{
			return INSTALL_PKG_VERSION_MISMATCH;
		}	

		return INSTALL_SUCCESS;
	}


	/**
	 * Unlike moveToSalvage, this leaves the package in place; an earlier salvage copy is replaced.
	 */
	public static void backupPackage(String pkg) throws IOException {
		File salvage	= new File(Server.getPkgSalvageDir(), pkg);
		File pkgdir		= new File(PackageManager.getPackageDir(), pkg);
		if (salvage.exists())
			deleteDirectory(salvage);

		FileUtil.copyTo(pkgdir, salvage);
	}

	
	public static final String getFileName(String fn) {
		// Zip entries always use '/'; converting them lets names match File paths in isChildOf and
		// filePath2NSName.
		fn = fn.replace('/', File.separatorChar);
		return fn;
	}
	
	
	public static void moveFromInbound(String pkg) {
		File inbound	= new File(Server.getPkgInDir(), pkg);
		File pkgdir		= new File(PackageManager.getPackageDir(), pkg);
		if (pkgdir.exists())
			moveToSalvage(pkg);

		// create the new package directory from the inbound directory
		boolean success	= inbound.renameTo(pkgdir);
		if (!success) {
			success = copyDirectory(inbound, pkgdir);
			if (success)
				deleteDirectory(inbound);
		}
	}


	public static final String moveToArchive(File srcFile) {
		File archiveDir = Server.getPkgArchiveDir();
		if (!archiveDir.exists()) archiveDir.mkdirs();
		String fileName = srcFile.getName();
		// The timestamp suffix keeps archived copies of the same file apart, as in
		// "Foo.zip_yyyyMMddHHmmss". Returns null if the rename fails.
		SimpleDateFormat sdFmt = new SimpleDateFormat("yyyyMMddHHmmss");
		fileName = fileName + "_" + sdFmt.format(new Date());
		File archiveFile = new File(archiveDir, fileName);
		if(srcFile.renameTo(archiveFile)) {
			return fileName;
		} else {
			return null;
		}
	}


	/**
	 * Any earlier salvage copy is replaced. Rename is tried first, and copying is the fallback.
	 */
	public static boolean moveToSalvage(String pkg) {
		File salvage	= new File(Server.getPkgSalvageDir(), pkg);
		File pkgdir		= new File(PackageManager.getPackageDir(), pkg);
		if (salvage.exists())
			deleteDirectory(salvage);

		boolean success	= pkgdir.renameTo(salvage);
		if (!success) {
			success = copyDirectory(pkgdir, salvage);
			if (copyDirectory(pkgdir, salvage)) {
				deleteDirectory(pkgdir);
				success = true;
			}
		}
		return success;
	}


	public static boolean copyToSalvage(String packageName) {
		File salvage	= new File(Server.getPkgSalvageDir(), packageName);
		File pkgdir		= new File(PackageManager.getPackageDir(), packageName);
		if (salvage.exists())
			deleteDirectory(salvage);

		return copyDirectory(pkgdir, salvage);
	}


	/**
	 * Stops at the first failure and leaves a partial copy behind.
	 */
	private static boolean copyDirectory(File srcDir, File dstDir) {
		boolean success = false;
		if (srcDir.isDirectory()) {
			// create the target directory if needed
			if (!dstDir.exists()) {
				success	= dstDir.mkdirs();
				if (!success) return false;
			}

			// copy the sub directories and files
			String[] children = srcDir.list();
			for (int i = 0; i < children.length; i++) {
				success = copyDirectory(new File(srcDir, children[i]), new File(dstDir, children[i]));
				if (!success) return false;
			}
			return true;
		}

		// should be a file
		InputStream in	= null;
		OutputStream out	= null;
		byte[] buffer = new byte[1024];
		int readsize;
		try {
			in	= new FileInputStream(srcDir);
			out	= new FileOutputStream(dstDir);
			while ((readsize = in.read(buffer)) > 0) {
				out.write(buffer, 0, readsize);
			}
			return true;
		} catch (IOException e) {
			JournalLogger.logError(9998, 28, e.getLocalizedMessage());
			return false;
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (IOException e) { return false; }
		}
	}


	public static boolean recoverFromSalvage(String pkg) {
		File salvage	= new File(Server.getPkgSalvageDir(), pkg);
		File pkgdir		= new File(PackageManager.getPackageDir(), pkg);
		
		// check if the target directory has manifest.v3
		File manifestV3 = new File(pkgdir, "manifest.v3");
		// Only a directory holding manifest.v3 counts as an installed package to quiesce, flush
		// and delete before the salvage copy takes its place.
		if(manifestV3.exists()) {
			// destroy the package on the server if it is loaded
			PackageManager.quiescePackage(pkg);
			PackageManager.flushPackage(PackageManager.getPackage(pkg), true);
			deleteDirectory(pkgdir);
		}
		
		boolean success = salvage.renameTo(pkgdir);
		if (!success) {
			success = copyDirectory(salvage, pkgdir);
			if (success) {
				deleteDirectory(salvage);
				success = true;
			}	
		}
		return success;
	}


	public static Values getSubscribers(String pkg) {
		Values tbl = (Values) gSubscribers.get(pkg);
		// Callers get null rather than an empty table, and listSubscribers then returns null.
		if (tbl != null && tbl.isEmpty()) {
			// empty table will not be returned as enumeration
			tbl = null;
		}
		return tbl;
	}


	public static Enumeration listSubscribers(String pkg) {
		Enumeration en = null;
		Values tbl = getSubscribers(pkg);
		if (tbl != null)
			en = tbl.keys();
		return en;
	}


	public static Values getPublisher(String pkg) {
		Values tbl = (Values) gPublishers.get(pkg);
		if (tbl != null && tbl.isEmpty()) {
			// empty table will not be returned as enumeration
			tbl = null;
		}
		return tbl;
	}

	
	public static Enumeration listSubscribedPackages() {
		return gPublishers.keys();
	}


	public static String[] listSubscribedPackages(String pubHostport) {
		Vector v = new Vector();
		for (Enumeration e = listSubscribedPackages(); e.hasMoreElements(); ) {
			String packageName = (String) e.nextElement();
			Values pubVals = getPublisher(packageName);
			for (Enumeration pubs = pubVals.keys(); pubs.hasMoreElements(); ) {
				String hostport = (String) pubs.nextElement();
				Values tmp=(Values)pubVals.get(hostport);
				String pubInit = tmp.getString("initbypub");
				// Only registrations not initiated by the publisher are listed.
				if (hostport.equals(pubHostport) && (pubInit == null || pubInit.equals("false"))) {
					v.addElement(packageName);
				}
			}
		}
		
		String[] pkgs = new String[v.size()];
		v.copyInto(pkgs);
		return pkgs;
	}


	public static Enumeration listPublishedPackages() {
		return gSubscribers.keys();
	}


	public static String[] listPublisherAlias() {
		Vector v = new Vector();
		for (Enumeration e = listSubscribedPackages(); e.hasMoreElements(); ) {
			String packageName = (String) e.nextElement();
			Values pubVals = getPublisher(packageName);
			for (Enumeration pubs = pubVals.keys(); pubs.hasMoreElements(); ) {
				String publisher = (String) pubs.nextElement();
				Values hostPortVals = (Values) pubVals.get(publisher);
				if (hostPortVals != null) {
					String remoteAlias = hostPortVals.getString("remotealias");
					// Each remote alias is listed once, even if it serves several packages.
					if ((remoteAlias != null) && !v.contains(remoteAlias)) {
						v.addElement(remoteAlias);
					}
				}
			}
		}

		String[] alias = new String[v.size()];
		v.copyInto(alias);
		return alias;
	}


	public static String[] listRemotePublisher() {
		Vector v = new Vector();
		for (Enumeration e = listSubscribedPackages(); e.hasMoreElements(); ) {
			String packageName = (String) e.nextElement();
			Values pubVals = getPublisher(packageName);
			for (Enumeration pubs = pubVals.keys(); pubs.hasMoreElements(); ) {
				String publisher = (String) pubs.nextElement();
				Values hostPortVals = (Values) pubVals.get(publisher);
				if (hostPortVals != null) {
					String remoteAlias = hostPortVals.getString("remotealias");
					// Entries without a remotealias are listed by their key, each once.
					if ((remoteAlias == null) && !v.contains(publisher)) {
						v.addElement(publisher);
					}
				}
			}
		}
		
		String[] names = new String[v.size()];
		v.copyInto(names);
		return names;
	}
	
	
	/**
	 * List the published packages whose subscriber registration was
	 * initiated by the publisher.
	 * 
	 * @return Vector of package names
	 */
	public static Vector listLocalAddedPackages() {
		Vector v = new Vector();
		for (Enumeration e = listPublishedPackages(); e.hasMoreElements(); ) {
			String packageName = (String) e.nextElement();
			Values subVals = getSubscribers(packageName);
			for (Enumeration subs = subVals.keys(); subs.hasMoreElements(); ) {
				String subscriber = (String) subs.nextElement();
				Values subvalue = (Values) subVals.get(subscriber);
				String initbypub = subvalue.getString("initbypub");
				// A package is added once for each matching subscriber, so it may appear more than
				// once.
				if ((initbypub != null) && initbypub.equals("true")) {
					v.addElement(packageName);
				}
			}
		}
		return v;
	}


	public static void deleteDirectory(File dir) {
		if (dir.isFile()) {
			dir.delete();
			return;
		}
		String[] files = dir.list();
		if (files != null && files.length > 0) {
			// Contents go first because File.delete removes only empty directories.
			for (int i = 0; i < files.length; i++) {
				File infile = new File(dir, files[i]);
				if (infile.isFile())
					infile.delete();
				else
					deleteDirectory(infile);
			}
		}
		dir.delete();
	}


	/** Utility methods for generating sync state for package replication */

	private static NSName filePath2NSName(String filename){		
		// Example: "ns/a/b/svc/node.ndf" gives interface "a.b" and node "svc". A node directly
		// under ns, as in "ns/svc/node.ndf", has no interface; substring(0, -1) throws and null is
		// returned.
		if(filename.startsWith("ns" + File.separatorChar)
					&& filename.endsWith(File.separatorChar + "node.ndf")){
			try{
				String tempStr = filename.substring(3);
				int index = tempStr.lastIndexOf(File.separatorChar);
				tempStr = tempStr.substring(0,index);
				index = tempStr.lastIndexOf(File.separatorChar);
				String node = tempStr.substring(index+1);
				tempStr = tempStr.substring(0,index);
				String ifc = tempStr.replace(File.separatorChar,'.');
				return NSName.create(ifc,node);
			}catch(IndexOutOfBoundsException e){
				return null;
			}
		}else
			return null;
	}

	private static boolean isFileChange(String name, String pkg) throws IOException{
		// The salvage copy is the package as it was before installPackageZip moved it away.
		File oldFile=new File(Server.getPkgSalvageDir(),pkg +File.separatorChar+name);
		File newFile=new File(Server.getResources().getPackagesDir(),pkg +File.separatorChar+name);
		return isFileChange(newFile,oldFile);
	}

	/**
	 * Compares the files line by line. Before the first line holding "rec_fields", a matching line
	 * holding "nanostamp" ends the check as unchanged, and later lines are not read. After
	 * "rec_fields", every line is compared. If either file is missing, that counts as a change.
	 */
	private static boolean isFileChange(File newFile,File oldFile) throws IOException{	
		boolean isFileChange =true;
		boolean checkTime=true;
		try{
			FileReader newFr=new FileReader(newFile);
			FileReader oldFr=new FileReader(oldFile);
			BufferedReader newBr=new BufferedReader(newFr);
			BufferedReader oldBr=new BufferedReader(oldFr);
			String newLine=null;
			String oldLine=null;		
			while(true){
				newLine = newBr.readLine();
				oldLine = oldBr.readLine();
				// Both files ending together means they are identical.
				if(newLine==null&&oldLine==null){
					isFileChange=false;
					break;
				}else if(newLine==null||oldLine==null){
					isFileChange =true;
					break;
				}else if(!newLine.equals(oldLine)){
					isFileChange=true;
					break;
				}else if(!checkTime)
					continue;

				if(newLine.contains("<number name=\"nanostamp\"")){
					isFileChange=false;
					break;
				}else if(newLine.contains("<array name=\"rec_fields\"")){
					checkTime=false;
				}
			}
	
			newBr.close();
			oldBr.close();
		}catch(FileNotFoundException e){
			//when new file is newly added, FileNotFoundException oldFileReader can be catched. 
		}
		return isFileChange;
	}
}
