package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSService;
import com.wm.util.Debug2;
import com.wm.util.Name;
import com.wm.util.Strings;
import com.wm.util.Values;
import com.wm.util.coder.Coder;
import com.wm.util.coder.XMLCoder;
import com.wm.util.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Server-side view of a package: its state, manifest, file store, service table and
 * running-service count.
 */
public class Package extends NSPackage {
	/**
	 * The state of this package.
	 */
	PackageState gState;

	/**
	 * The internal representation of a store.
	 * This is used by the Server to retrieve metadata and
	 * node implementations.
	 */
	PackageStore gLocalStore;

	/**
 	 * The package name.
 	 */
	String gName;

	/**
	 * The <code>IData</code> object describing the services in the package
	 */
	IData gServiceEntries = null;

	/**
	 * A count of the number of currently running services in this package.
	 */
	AtomicInteger runningServices;

	/**
	 * The manifest of this package.
	 */
	Manifest gManifest;

	/**
	 * 2 when the package has a code/libs directory, 0 otherwise.
	 */
	int gPackageType;

	/**
	 * A table of public ACL file mappings.
	 */
	Hashtable gAccessEntries;

	/**
	 * Name of the Java source fragment file found under a node directory.
	 */
	public static final String JAV_FILE  = "java.frag";

	/** Default name of the file (under a service folder) which is
	* used to load a flow service definition.
	*/
	public static final String FLW_FILE  = "flow.xml";

	/**
	* Default name of compiled node file, used for loading compile nodes into IS.
	*/
	public static final String NDF_FILE  = "node.ndf";

	/**
	* Name used to denote an interface node.
	*/
	public static final String IDF_NAME  = "_interface";

	/**
	* Default name of the interface definition file, used for loading interface
	* nodes into IS.
	*/
	public static final String IDF_FILE = "node.idf";

	/**
	* Suffix used to indicate that a service had been deleted and is kept with
	* this extension.
	*/
	public static final String _BAK = ".bak";

	/**
	* Suffix used to indicate the version of a service
	*/
	public static final String _VERSION = "version";

	/**
	 * File suffixes for Java sources and compiled classes.
	 */
	public static final String JAVA_SUFFIX = ".java";
	public static final String CLASS_SUFFIX = ".class";

	/** Location of templates subdir. */
	public static final String TEMPLATES_DIR = "templates";

	/*
	 * Package Log messages.
	 */
	public static final int PCKGES0018 =  18;
	/**
	 * These numbers identify package log messages; the Debug2.log calls below pass 18, 19 and 20
	 * with component 28.
	 */
	public static final int PCKGES0019 =  19;
	public static final int PCKGES0020 =  20;
	public static final int PCKGES0021 =  21;

	/**
	 * Construction.
	 * @param name name of the package.
	 */
	public Package(String name) {
		super(name);
		// init runs after super(name), so the class loader and file store exist before the
		// constructor returns.
		init(name);
	}

	public Package(String name, PackageState state){
		super(name);
		// The state is set before init, so it is already present when init registers the package
		// with ServerClassLoader.
		gState=state;
		init(name);
	}

	private void init(String name) {
		try {
			// A failure to register with the class loader is logged and not rethrown, so the
			// package is still built.
			ServerClassLoader.addPackage(name);
		} catch (Exception e) {
			Server.logError(e);
		}

		gName = name;
		gServiceEntries = IDataFactory.create();
		runningServices = new AtomicInteger();
		gLocalStore = new PackageFS(name);
	}

	public static boolean validatePackageName(String pkgName) {
		if (pkgName == null)
		    return false;
		int nameLength = pkgName.length();
		// An empty name is rejected here, before validateFileName is reached.
		if (nameLength < 1)
		    return false;
		
		try {
			// The name must also be a valid file name, since it names the package directory.
			com.wm.util.io.Files.validateFileName(pkgName);
			return true;
		} catch(IllegalArgumentException iae) {
		    return false;
		}
	}

	public void setState(PackageState state) {
		gState = state;
	}
	public PackageState getState() {
		return gState;
	}

	public void setStore(PackageStore pstore) {
		gLocalStore = pstore;
	}

	public PackageStore getStore() {
		return gLocalStore;
	}

	/**
	 * Method used to remove classes from the scope of the package.
	 */
	public void resetClasses() {
		try {
			ServerClassLoader.reset(getName(), true);
		} catch (Exception e) {
			Server.logError(e);
		}
	}

	public void setManifest(Manifest manifest) {
		gManifest = manifest;
	}

	public Manifest getManifest() {
		return gManifest;
	}

	public void setVersion(String id) {
		// This fails if no manifest has been set; only setProperty creates one on demand.
		gManifest.setVersion(id);
	}

	public String getVersion() {
		return gManifest.getVersion();
	}

	public void setPackageType(int type) {
		gPackageType = type;
	}

	public int getPackageType() {
		return gPackageType;
	}

	public String getName() {
		return gName;
	}

	/**
	 * Utility method for properties
	 */
	public synchronized void setProperty(String key, Object value) {
		// A missing manifest is created here, so the first property write on a new package cannot
		// fail.
		if (null == gManifest)
			gManifest = new Manifest();

		gManifest.setProperty(key, value);
		setChanged(true);

		// Every property change is saved at once, so a series of setProperty calls writes the
		// configuration once per call.
		PackageManager.savePackageConfiguration(this);
	}

	public Object getProperty(String key) {
		return (gManifest == null) ? null : gManifest.getProperty(key);
	}

	public IData getProperties() {
		return gManifest.getProperties();
	}

	/**
	 * Utility method for access entries
	 */
	public void addPublicACLFile(String filePath, String acl) {
		if (gAccessEntries == null)
			gAccessEntries = new Hashtable();
		gAccessEntries.put(filePath, acl);
	}

	public Hashtable getPublicACLMapping() {
		if (gAccessEntries == null)
			gAccessEntries = new Hashtable();

		return gAccessEntries;
	}

	public boolean isChanged() {
		return gManifestHasChanged;
	}

	public void setChanged(boolean b) {
		gManifestHasChanged = b;
	}

	boolean gManifestHasChanged = false;

	/**
	 * Method for services.
	 */
	public void addStartupService(String name) {
		addStartupService(NSName.create(name));
	}

	public void addStartupService(NSName name) {
		gManifest.addStartupService(name);
		// Startup, shutdown and replication lists are saved after each single change; unlike
		// setProperty, these do not mark the package as changed.
		PackageManager.savePackageConfiguration(gName);
	}

	public void removeStartupService(String name) {
		removeStartupService(NSName.create(name));
	}

	public void removeStartupService(NSName name) {
		gManifest.removeStartupService(name);
		PackageManager.savePackageConfiguration(gName);
	}

	public Vector getStartupServices() {
		return gManifest.getStartupServices();
	}

	public void addShutdownService(String name) {
		addShutdownService(NSName.create(name));
	}

	public void addShutdownService(NSName name) {
		gManifest.addShutdownService(name);
		PackageManager.savePackageConfiguration(gName);
	}

	public void removeShutdownService(String name) {
		removeShutdownService(NSName.create(name));
	}

	public void removeShutdownService(NSName name) {
		gManifest.removeShutdownService(name);
		PackageManager.savePackageConfiguration(gName);
	}

	public Vector getShutdownServices() {
		return gManifest.getShutdownServices();
	}

	public void addReplicationService(String name) {
		addReplicationService(NSName.create(name));
	}

	public void addReplicationService(NSName name) {
		gManifest.addReplicationService(name);
		PackageManager.savePackageConfiguration(gName);
	}

	public void removeReplicationService(String name) {
		removeReplicationService(NSName.create(name));
	}

	public void removeReplicationService(NSName name) {
		gManifest.removeReplicationService(name);
		PackageManager.savePackageConfiguration(gName);
	}

	public Vector getReplicationServices() {
		return gManifest.getReplicationServices();
	}

	/**
	 * Get information for the given node.
	 */
	public NSService getServiceInfo(String name) {
		return getServiceInfo( NSName.create(name) );
	}
	public NSService getServiceInfo(NSName name) {
		NSService ns = null;
		IDataCursor ptr = gServiceEntries.getCursor();
		// Entries are keyed by the node's full name; an unknown name returns null.
		if (ptr.first(name.getFullName())) {
			ns = (NSService)ptr.getValue();
		}
		ptr.destroy();
		return ns;
	}

	/**
	 * Set information for the given node.
	 */
	public void setServiceInfo(String name, BaseService ns) {
		setServiceInfo( NSName.create(name), ns );
	}

	public void setServiceInfo(NSName name, BaseService ns) {
		if (gServiceEntries != null && name != null) {
			IDataCursor ptr = gServiceEntries.getCursor();
			if (ns != null) {
				// An existing entry for the name is replaced; otherwise a new entry is added.
				if (ptr.first(name.getFullName())) {
					ptr.setValue(ns);
				} else {
					ptr.insertAfter(name.getFullName(), ns);
				}

				// Store the service description as well.
				getStore().updateDescription(name, ns.getNodeValues());

			} else {
				// A null service removes both the table entry and the stored description.
				if (ptr.first(name.getFullName())) {
					ptr.delete();
				}
				getStore().deleteDescription(name);
			}
			ptr.destroy();
		}
	}

	public boolean canWrite(NSName name) {
		return getStore().canWrite(name);
	}

	public void addToNode(NSName name, String fname, Values data)
		throws IOException {
			gLocalStore.addToNode(name, fname, data);
	}

	public boolean existsDF(NSName name) {
		return gLocalStore.descriptionExists(name);
	}

	public File getPackageDir() {
		return gLocalStore.getPackageDir();
	}

	public boolean isEnabled() {return gState.isEnabled();}
	public Enumeration getLoaded() {return gState.getLoaded();}

	/**
	 * This counter is atomic because services in the package may start and finish on different
	 * threads; hasRunningServices relies on it.
	 */
	public int incrementRunningSvcCount() {
		return runningServices.incrementAndGet();
	}
	public int decrementRunningSvcCount() {
		return runningServices.decrementAndGet();
	}
	public boolean hasRunningServices() {
		return runningServices.get() > 0;
	}

	/*
	 * The time this package was last synchronised with its git repository
	 */
	long lastGitUpdate = 0;
	
	public long getLastGitUpdate() { return this.lastGitUpdate; }
	public void setLastGitUpdate(long lastUpdate) {this.lastGitUpdate = lastUpdate; }

	/*
	** SUPPORT for <code>nsIO</code> abstracted methods.
	*/
	static Coder gDFCoder = new XMLCoder(true); // reads and writes node definition files.

	public File getPubDir() {
		return gLocalStore.getPubDir();
	}

	public File getTemplateDir() {
		return gLocalStore.getTemplateDir(null);
	}

	/**
	 * Get the physical directory for the given node.
	 */
	public File getNodeSubDir(NSName name) {
		File subdir = null;
		File f = PackageManager.getNSPath(gLocalStore.getNSDir(), name);
		if (f != null) {
			Name node = name.getNodeName();
			// An interface node's files sit directly in its namespace directory; a service node
			// gets its own subdirectory named after the node.
			if (name.isInterface()) {
				subdir = f;
			} else {
				subdir = new File(f, node.toString());
			}
		}
		return subdir;
	}

	/**
	 * Updates the given service definition. creating a directory if necessary.
	 */
	public void updateDF(NSName name, Values definition) {
		File file;
		File subdir = getNodeSubDir(name);
		if (subdir != null) {
			if (!subdir.exists()) {
				// The mkdirs result is not checked; a write failure below is only logged.
				subdir.mkdirs();
			}
		}
		name.getNodeName();
		if (name.isInterface())
			file = new File(subdir, IDF_FILE);
		else
			file = new File(subdir, NDF_FILE);

		try {
			gDFCoder.writeToFile(file, definition);
		} catch (Exception e) {
			Debug2.log(18, 28);
			Debug2.log(19, 28, e.getMessage());
			Server.logError(e);
		}
	}

	/**
	 * Delete a definition file...or move it to a backup file.
	 */
	public void deleteDF(NSName name) {
		File df;
		File nf = null;
		File subdir = getNodeSubDir(name);
		if (subdir != null) {
			name.getNodeName();
			boolean canDeleteSubdir = true;
			File test;
			if (name.isInterface()) {
				df = new File(subdir, IDF_FILE);
				nf = new File(subdir, Strings.cat(IDF_FILE, _BAK));

				test = new File(subdir, NDF_FILE);
				if (test.exists()) {
					canDeleteSubdir = false;
				}

			} else {
				df = new File(subdir, NDF_FILE);
				nf = new File(subdir, Strings.cat(NDF_FILE, _BAK));

				test = new File(subdir, IDF_FILE);
				if (test.exists()) {
					canDeleteSubdir = false;
				}
			}
			// An earlier backup is removed first so the rename that follows has a free target.
			if (nf.exists()) {
				nf.delete();
			}

			// With backups on, the definition file is renamed to ".bak" and the directory is kept.
			// With backups off, the whole directory is removed only when it holds no other kind of
			// node file.
			if (PackageManager.backupNodes()) {
				df.renameTo(nf);
			} else {
				// Recursively delete the dir when nodes are not backed up
				if (canDeleteSubdir) {
					com.wm.util.Files.rmrf(subdir);
				} else {
					df.delete();
				}
			}
		}
		df = null;
		nf = null;
	}

	public boolean existsDFDir(NSName name) {
		boolean exists = false;
		File subdir = getNodeSubDir(name);
		if (subdir != null) {
			try {
				String rpath =
					name .getInterfaceName() .toString() .replace('.', File.separatorChar);
				String cpath = subdir.getCanonicalPath();
				// The canonical path must end with the interface path, so a directory reached by a
				// link or a differently cased name does not count as a match.
				exists = subdir.exists() && cpath.endsWith(rpath);
			} catch (Exception e) {
				exists = false;
			}
		}
		return exists;
	}

	/**
	 * Attempts to deserialize the given service definition.
	 */
	public Values getDF(NSName name) {
		File df;
		Values rvals = null;
		File subdir = getNodeSubDir(name);
		if (subdir != null) {
			name.getNodeName();
			if (name.isInterface())
				df = new File(subdir, IDF_FILE);
			else
				df = new File(subdir, NDF_FILE);
			// A missing file or a read failure both return null; read failures are also logged.
			if (df.exists()) {
				try {
					rvals = gDFCoder.readFromFile(df);
				} catch (Exception e) {
					Debug2.log(20, 28);
					Debug2.log(19, 28, e.getMessage());
					Server.logError(e);
				}
			}
		}
		return rvals;
	}
	
	private Set<String> findNestedRequiredPackageNames(Package pkg, Set<String> visitedPackages) {
		Set<String> result = new HashSet<>();
		
		if (pkg == null) return result;
		
		String[] reqPkgNames = pkg.getManifest().getRequiredPackageNames();
		// A package already visited, or one with no requirements, adds nothing more, which stops
		// the recursion on cyclic dependencies.
		if(reqPkgNames == null || reqPkgNames.length <= 0 || visitedPackages.contains(pkg.getName())) {
			visitedPackages.add(pkg.getName());
			return result;
		}

		visitedPackages.add(pkg.getName());
		for (String reqPkgName : reqPkgNames) {
			// A required package that is not loaded is still listed by name, and the null guard at
			// the top ends that branch.
			Package reqPkg = PackageManager.getPackage(reqPkgName);
			
			result.add(reqPkgName);
			Set<String> deeperList = findNestedRequiredPackageNames(reqPkg, visitedPackages);
			result.addAll(deeperList);
		}
		
		visitedPackages.add(pkg.getName());
		
		return result;
	}
	
	public String[] getNestedRequiredPackageNames() {
		Set<String> nestedReqPkgNames = findNestedRequiredPackageNames(this, new HashSet<String>());
		return nestedReqPkgNames.toArray(new String[nestedReqPkgNames.size()]);
	}
	
	/**
     * Finds a required package by name
     * @param findPkgName The name of the required package to be searched
     * @return true if the given name is found in the required package list from manifest either in direct or in nested hierarchy
     */
	public boolean findRequiredNestedPackage(String findPkgName) {
		Set<String> nestedReqPkgNames = findNestedRequiredPackageNames(this, new HashSet<String>());

		// A null name always returns false, even if the dependency set is not empty.
		if (findPkgName != null && nestedReqPkgNames.contains(findPkgName))
			return true;
		
		return false;
	}

	public boolean isSystemPackage() {
		Manifest manifest = getManifest();
		IData manifestProperties = manifest.getProperties();
		Object value = manifestProperties.getValue("system_package");
		// A missing "system_package" property returns false; only the exact value "yes"
		// counts as a system package.
		return "yes".equals(value);
	}
}
