/*
 * Loads classes and resources for a server built from packages. There is one global loader with no
 * package name, plus one loader per package kept in the static pkgs map. A package loader searches
 * its resource directories, then its jars, then its class directories, using name caches built on
 * first lookup, and then asks the loaders of the packages its manifest requires. The global loader
 * defines nothing itself; it tries every enabled package loader, priority packages first, and
 * caches the classes it gets back. Static methods add, reset and delete package loaders, marking
 * old ones defunct and emptying them, and notify registered listeners before and after each
 * change.
 */
package com.wm.app.b2b.server;

import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Streams;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * The IS ServerClassLoader class is responsible for loading IS packages.
 * There is one global ServerClassLoader and one ServerClassLoader per IS package.
 */
public class ServerClassLoader extends ClassLoader
{
    /**
     * Set from the system properties of the same names through Boolean.getBoolean, so each is on
     * only when its property is the string true, ignoring case. isDebug treats either one as debug
     * mode, and _trace also prints a stack trace on each cache miss of the global loadClass.
     */
    protected static final boolean _debug = Boolean.getBoolean("watt.server.serverclassloader.debug");
    protected static final boolean _trace = Boolean.getBoolean("watt.server.serverclassloader.trace");
    /**
     * Read once when the class is initialized and defaults to true. Any other value makes every
     * loadClass call go straight to the standard ClassLoader path, which bypasses the
     * allLoadedClasses cache of the global loader.
     */
    private static final boolean cacheClasses = Boolean.valueOf(System.getProperty("watt.server.cacheClasses", "true"));
    /**
     * Per-instance switch for the three name caches. cachePackageClasses turns it off when
     * building them fails, and from then on the cacheLookup methods scan the directories and jars
     * directly.
     */
    protected boolean cachePackageClasses = Boolean.valueOf(System.getProperty("watt.server.cacheAvailablePackageClasses", "true"));
    /**
     * Set after the first caching attempt, so the caches are built once, on the first
     * findResourceLocally or findClassLocally call. Files added to a package after that are not
     * found through the caches until the loader is replaced.
     */
    protected boolean cachePackageClassesDone = false;
    public static final int PCKGES0022 = 22;
    public static final int PCKGES0026 = 26;
	public static final int PCKGES0027 = 27;
    public static final int PCKGES0044 = 44;
    public static final int PCKGES0048 = 48;
    public static final int PCKGES0049 = 49;
    private static final int PCKGES0055 = 55;
    /**
     * The global loader, whose pkg is null. getCurrent creates it lazily and reset() replaces it.
     */
    static ServerClassLoader gLoader = null;
    /**
     * Maps each package name to its loader and is shared by all instances. getPackageLoader,
     * setPackageLoader, addPackage and the package reset methods fill it, and delPackage removes
     * names. ConcurrentHashMap defines no key order, and that unspecified order is the order in
     * which the global loader tries packages.
     */
    static ConcurrentHashMap pkgs = new ConcurrentHashMap(1);
    /**
     * Filled by classFromBytes with each class this loader defined, keyed by binary name, and
     * emptied by clean.
     */
    protected ConcurrentHashMap loaded = new ConcurrentHashMap(); // the set of classes we've loaded
    /**
     * Only the global loader uses this map, always inside synchronized(this) in loadClass. It
     * holds only classes whose defining loader is a ServerClassLoader.
     */
    protected HashMap<String, Class> allLoadedClasses = new HashMap<String, Class>(); // classes cached by the global loader
    /**
     * The element order of cldirs, resdirs and jars is the search order, so the first directory or
     * jar that holds a name wins.
     */
    protected Vector cldirs = new Vector(1);    // the directories in which to look for class files
    protected Vector resdirs = new Vector(1);    // the directories in which to look for resource files
    protected Vector jars = new Vector(1);    // the jars to search
    /**
     * These sets hold File(dir, name) paths for every file under the resource and class
     * directories, plus the entry names of every jar, all filled by cachePackageClasses. A hit
     * only proves the name exists somewhere; the lookup methods then find the actual location,
     * because the jar set keeps entry names but not which jar they came from.
     */
    protected Set<File> resourcesCache = Collections.synchronizedSet(new HashSet<File>()); //our "cache" of resources files     
    protected Set<String> jarsCache = Collections.synchronizedSet(new HashSet<String>()); //our "cache" of jars files     
    protected Set<File> classesCache = Collections.synchronizedSet(new HashSet<File>()); //our "cache" of classes files     
    /**
     * Set by reset and delPackage before clean. The global loadClass evicts any cached class whose
     * defining loader has this flag set.
     */
    boolean defunct;
    String pkg;
    protected ClassLoader myLoader;
    /**
     * Package names from watt.server.classloader.pkgpriority that the global loader tries first,
     * in listed order. It is null when the property is unset or blank, and package loaders never
     * set it.
     */
    private LinkedHashSet priorityPkgList = null;
    /**
     * Listeners told about package add, reset and delete. Listeners reporting isDefunct are
     * dropped during notification.
     */
    protected static Vector gLoaderListenerList;

    /**
     * Runs once when the class is initialized, before any loader instance exists.
     */
    static
    {
        // publish the name of this class loader in the server configuration
        Config.setProperty("watt.server.serverclassloadername", ServerClassLoader.class.getName());
        gLoaderListenerList = new Vector(1);
    }
    
    protected static boolean isDebug()
    {
    	return _debug || _trace;
    }

    /**
     * Constructor to create the global ServerClassLoader
     */
    public ServerClassLoader()
    {
        // The parent is the loader that loaded ServerClassLoader, so the standard loadClass path
        // asks it before reaching findClass.
        super(ServerClassLoader.class.getClassLoader());
        loaded = new ConcurrentHashMap(101);
        defunct = false;
        myLoader = this.getClass().getClassLoader();
        // Parsing example: the value " A, B,,A " yields tokens " A", " B" and "A ", because
        // StringTokenizer skips the empty token. Trimming gives A, B, A, and the LinkedHashSet
        // keeps A, B in first-seen order.
        String pkgList = Config.getProperty("watt.server.classloader.pkgpriority");
        if(null == pkgList || pkgList.trim().length() == 0) { 
           priorityPkgList = null;
        } else {
           priorityPkgList = new LinkedHashSet();
           StringTokenizer t =  new StringTokenizer(pkgList, ",");
           while(t.hasMoreTokens()) {
              String token = t.nextToken().trim();
              if(token.length() > 0) {
                 priorityPkgList.add(token);      
              }
           }
        }
    }

    /**
     *
     * Constructor to create the class loader of a single package
     */
    public ServerClassLoader(String pkg)
    {
        /*
         * Use the class loader that loaded ServerClassLoader as the parent.
         */
        super(ServerClassLoader.class.getClassLoader());
        // No directories or jars are added here. addPackage and reset(String, boolean) add them
        // after creation, and the priority list stays null for package loaders.
        this.pkg = pkg;
        myLoader = this.getClass().getClassLoader();
    }

    /**
     * Picks the loader type from the package manifest. A classloader property equal to package,
     * ignoring case, yields a PackageClassLoader; any other value or a missing manifest yields a
     * plain ServerClassLoader. Either result starts with no search paths.
     */
    private static ServerClassLoader create(String pkg)
    {
        // check package manifest to see if we need delegation
        Manifest m = PackageManager.getManifest(pkg);
        if (m != null)
        {
            String ctype = (String) m.getProperty("classloader");
            if (ctype != null && "package".equalsIgnoreCase(ctype))
                return new PackageClassLoader(pkg);
        }
        return new ServerClassLoader(pkg);
    }

    /**
     * Goes through the global loader's full loadClass path. gLoader must already exist, which
     * getCurrent ensures; otherwise this call fails with a NullPointerException.
     */
    public static Class locateClass(String name) throws ClassNotFoundException
    {
        return gLoader.loadClass(name);
    }

    /**
     * Return the current global ServerClassLoader.
     */
    public static ServerClassLoader getCurrent()
    {
        // Lazily creates the global loader on first call; reset() later swaps in a fresh one.
        if (gLoader == null)
        {
            gLoader = new ServerClassLoader();

        }
        return gLoader;
    }

    /**
     * Return the package specific ServerClassLoader.
     */
    public static ServerClassLoader getPackageLoader(String pkg)
    {
        // Lookup first, then putIfAbsent. If two threads miss at the same time, both create a
        // loader, but only the first one stored is kept and returned to both. A loader created
        // here for an unregistered package has no search paths.
        ServerClassLoader sc = (ServerClassLoader) pkgs.get(pkg);
        if (sc == null)
        {
            sc = create(pkg);
            ServerClassLoader alreadyCached = null; 
            alreadyCached = (ServerClassLoader)pkgs.putIfAbsent(pkg,sc);
            if(alreadyCached != null) {
            	//someone beat us to it.
            	//use theirs
            	sc = alreadyCached;
            }
        }
        return sc;
    }
    
    /**
     * Overwrites any existing entry. A null loader is ignored, so this cannot remove a package.
     */
    public static void setPackageLoader(String pkg , ServerClassLoader scl){
    	if(scl != null){
    		pkgs.put(pkg,scl);
    	}
    }
    
    
    /**
     * The old global loader is marked defunct and emptied, which drops every class it cached. The
     * new global loader starts with an empty cache. This requires gLoader to exist already.
     */
    public static void reset()
    {
        gLoader.defunct = true;
        gLoader.clean();
        // create a new classloader
        gLoader = new ServerClassLoader();
    }

    /**
     * Listeners are notified before and after in every case. Only when from_resetclasses is true
     * and the package already has a loader is that loader retired and replaced. The replacement is
     * built with the package's classes.zip, jar directory, class directory and resource directory.
     */
    public static void reset(String pkg, boolean from_resetclasses)
                                   throws IOException, ZipException
    {
        notifyPreReset(pkg, from_resetclasses);

        if (from_resetclasses)
        {
            ServerClassLoader sc = (ServerClassLoader) pkgs.get(pkg);
            if (sc != null)
            {
                sc.defunct = true;
                sc.clean();

                sc = create(pkg);
                Resources res = Server.getResources();
                // classes.zip is added first, so its entries are searched before the jars in the
                // jar directory.
                sc.addJar(new File(res.getPackageCodeDir(pkg), "classes.zip"));
                sc.addJarDir(res.getPackageJarsDir(pkg));
                sc.addClassDir(res.getPackageClassDir(pkg));
                sc.addResourceDir(res.getPackageResourceDir(pkg));
                pkgs.put(pkg, sc);
            }
        }
        notifyPostReset(pkg, from_resetclasses);

    }

    /**
     * Retires the package's registered loader, if there is one, and registers a new one from
     * create; no search paths are added here. When the package has no loader, pkgs is left
     * unchanged but listeners are still notified.
     */
    public static void reset(String pkg)
    {
        notifyPreReset(pkg);

        ServerClassLoader sc = (ServerClassLoader) pkgs.get(pkg);
        if (sc != null)
        {
            sc.defunct = true;
            sc.clean();

            sc = create(pkg);
            // register the fresh loader for the package
            pkgs.put(pkg, sc);
        }
         
        notifyPostReset(pkg);
    }

    /**
     * Builds and registers a loader for a package, overwriting any existing entry without marking
     * it defunct. Jars are searched classes.zip first, then the jar directory; the normal resource
     * directory is searched before the deprecated one. The add methods skip paths that do not
     * exist.
     */
    public static void addPackage(String pkgName) throws IOException, ZipException
    {
        notifyPreAddPackage(pkgName);

        Resources res = Server.getResources();
        ServerClassLoader scl = ServerClassLoader.create(pkgName);
        scl.addJar(new File(res.getPackageCodeDir(pkgName), "classes.zip"));
        scl.addJarDir(res.getPackageJarsDir(pkgName));
        scl.addClassDir(res.getPackageClassDir(pkgName));
        scl.addResourceDir(res.getPackageResourceDir(pkgName));
        scl.addResourceDir(res.getDeprecatedPackageResourceDir(pkgName));
        pkgs.put(pkgName, scl);

        notifyPostAddPackage(pkgName);
    }

    /**
     * An unknown package returns at once without notifying listeners. Otherwise the loader is
     * marked defunct and emptied before it leaves pkgs, and listeners hear about it before and
     * after.
     */
    public static void delPackage(String pkgName)
    {
        ServerClassLoader scl = (ServerClassLoader) pkgs.get(pkgName);

        if (scl == null)
        {
            return;
        }

        notifyPreDeletePackage(pkgName);

        scl.defunct = true;
        scl.clean();
        pkgs.remove(pkgName);

        notifyPostDeletePackage(pkgName);
    }

    public boolean isDefunct()
    {
        return defunct;
    }

    /**
     * This method is replaced by the loadClass call.
     */
    public Class forName(String name) throws ClassNotFoundException
    {
        return this.loadClass(name, true);
    }

    @Override
    protected URL findResource(String name)
    {
        // ClassLoader.getResource asks the parent loader before calling this method. The search
        // then looks in this package first and in required packages second.
        URL url = null;
        if(isDebug())System.out.println("ServerClassLoader.findResource : " + name);

        if (url == null)
        {
            url = findResourceLocally(name);
        }

        if (url == null)
        {
            url = findResourceInDepChain(name);
        }

        return url;

    }

    @Override
    protected Enumeration<URL> findResources(String name) throws IOException{

    	if(isDebug())System.out.println("ServerClassLoader.findResources : "+name);
        // Returns the first non-null group rather than merging them. That is all matches in the
        // resource directories, else in the jars, else in the class directories, else the first
        // required package (or, for the global loader, registered package) that returns any.
        Enumeration<URL> urls = null;

    	urls = findResourcesLocally(name);
    	
    	if (urls == null){
    		urls = findResourcesInDepChain(name);
    	}

		return urls;
    }
    
    /**
     * Only the first match counts, checked in the order resource directories, jars, class
     * directories. The global loader has no local paths and gets null. A malformed URL is logged
     * and yields null, so findResource moves on to the dependency chain.
     */
    protected URL findResourceLocally(String name)
    {
		if (pkg == null){
			return null;
		}

        // Builds the name caches on first use. cachePackageClasses catches its own failures and
        // turns caching off.
        if(cachePackageClasses && cachePackageClassesDone == false){
        	if(isDebug()){ System.out.println("findResourceLocally:ServerClassLoader ("+pkg+"): Started caching."); }
        	cachePackageClasses();
        	if(isDebug()){ System.out.println("findResourceLocally:ServerClassLoader ("+pkg+"): Completed caching."); }
        	cachePackageClassesDone = true;
        }

        File rfile;
        if ((rfile = cacheLookupResourceFile(name)) != null)
        {
            try
            {
                return rfile.toURL();
            }
            catch (MalformedURLException mue)
            {
                JournalLogger.log(PCKGES0049, 28, name);
                AuditLogManager.errorLog(mue);		
                return null;
            }            
        }

        URL url = null;
        
        File jarfile;
        // A jar hit returns a jar: URL into the first jar, in jars order, that holds the entry.
        if ((jarfile=cacheLookupJarFile(name)) != null)
        {
			try {
                url = createJarFileUrl(jarfile, name);
            } catch (MalformedURLException mue) {
                JournalLogger.log( PCKGES0049, 28, name);
                AuditLogManager.errorLog(mue);                    
            }
            return url;
        }
        
        File cfile;
        if ((cfile=cacheLookupClassFile(name)) != null)
        {
            try
            {
                return cfile.toURL();
            }
            catch (MalformedURLException mue)
            {
                JournalLogger.log(PCKGES0049, 28, name);
                AuditLogManager.errorLog(mue);                    
                return null;
            }
        }        

        return null;
    }
    
    /**
     * Unlike findResourceLocally, this ignores the name caches and checks the disk and the jars on
     * every call.
     */
    protected Enumeration<URL> findResourcesLocally(String name)
    {
 		if (pkg == null){
			return null;
		}

        Enumeration<URL> urls = null;
        
    	// look through all resource directories first...
    	List<File> rfiles;
        if ((rfiles = lookupResourceFiles(name)) != null) {
            try {
                urls = convertFilesToURLs(rfiles);
            } catch(MalformedURLException mue) {
                JournalLogger.log(PCKGES0049, 28, name);
                AuditLogManager.errorLog(mue);
                return null;
            }
            return urls;
        }
        
    	// then the jars
        List<File> jarfiles;
        // Each jar that holds the entry contributes one jar: URL, in jars order.
        if ((jarfiles = lookupJarFiles(name)) != null) {
			try {
                urls = convertJarFilesToURLs(jarfiles,name);
            } catch (MalformedURLException mue) {
                JournalLogger.log( PCKGES0049, 28, name);
                AuditLogManager.errorLog(mue);
                return null;
            }
            return urls;
        }

        // now files in class path
    	List<File> cfiles;
        if ((cfiles = lookupClassFiles(name)) != null) {
            try {
                urls = convertFilesToURLs(cfiles);
            } catch (MalformedURLException mue) {
                JournalLogger.log(PCKGES0049, 28, name);
                AuditLogManager.errorLog(mue);
                return null;
            }
            return urls;
        }  else 
        	return null;
    }

	/**
	 * The URLs keep the order of jarFiles. One malformed URL aborts the whole conversion, and the
	 * caller then returns null.
	 */
	private Enumeration<URL> convertJarFilesToURLs(List<File> jarFiles,String name) throws MalformedURLException {
		Vector<URL> urls = new Vector<URL>();
		for (File jarFile : jarFiles) {
			urls.add(createJarFileUrl(jarFile, name));
		}

		return urls.elements();
	}

	/**
	 * The URLs keep the order of rfiles. One malformed URL aborts the conversion.
	 */
	private Enumeration<URL> convertFilesToURLs(List<File> rfiles) throws MalformedURLException {
		Vector<URL> urls = new Vector<URL>();
		for (File file : rfiles) {
			urls.add(file.toURI().toURL());
		}
		return urls.elements();
	}
    
    /**
     * Fills the three caches in order: resources, then jar entries, then class files. Any
     * throwable switches cachePackageClasses off for this loader and leaves the caches partly
     * filled; later lookups then scan directly and ignore that partial data. Only success sets
     * cachePackageClassesDone here.
     */
    protected synchronized void cachePackageClasses(){
    	if(isDebug()){ System.out.println("cachePackageClasses:ServerClassLoader ("+pkg+"): Started caching."); }
		try{
			cacheResourceFiles();
			cacheJarFiles();
			cacheClassFiles();
		}catch(Throwable t){
			cachePackageClasses=false; //turn off cache
			if(isDebug()){ System.out.println("cachePackageClasses:ServerClassLoader ("+pkg+"): Failed caching. Following error occured:"); 
			               t.printStackTrace(System.out); }			
			return; 
		}
		if(isDebug()){ System.out.println("cachePackageClasses:ServerClassLoader ("+pkg+"): Completed caching."); }
    	cachePackageClassesDone=true;
    }
    
    private void cacheResourceFiles() throws Throwable{
    	for (int i = 0; i < resdirs.size(); i++) {
			File resDir = (File)resdirs.elementAt(i);
			cacheResourceDir(resDir);
		}   	
    }

    /**
     * Recurses into subdirectories and stores each file as new File(dir, name). For a resource
     * a/b.txt under root R, this gives the same path as the new File(R, "a/b.txt") that
     * cacheLookupResourceFile builds, so the set can be probed by path equality. A non-directory
     * argument adds nothing.
     */
    private void cacheResourceDir(File dir) throws Throwable {
    	try{
			if (dir.isDirectory()){
				File [] resourceFiles = dir.listFiles();
				for (File resourceFile : resourceFiles) {
					if(resourceFile.isDirectory()){
						cacheResourceDir(resourceFile);
					}else{
						resourcesCache .add(new File(dir,resourceFile.getName()));
					}
				}
			}
    	}catch(Throwable t){
			// The directory is logged and the error rethrown, so cachePackageClasses turns caching
			// off.
			JournalLogger.logWarning(PCKGES0055,28,dir,t.getMessage());
    		throw t;
    	}
	}
    
    private void cacheClassFiles() throws Throwable{
    	for (int i = 0; i < cldirs.size(); i++) {
			File resDir = (File)cldirs.elementAt(i);
			cacheClassDir(resDir);
		}
    }
    /**
     * Same recursive walk as cacheResourceDir, but it fills classesCache from the class
     * directories.
     */
    private void cacheClassDir(File dir) throws Throwable {
    	try{
			if (dir.isDirectory()){
				File [] classFiles = dir.listFiles();
				for (File classFile : classFiles) {
					if(classFile.isDirectory()){
						cacheClassDir(classFile);
					}else{
						classesCache.add(new File(dir,	classFile.getName()));
					}
				}
			}
    	}catch(Throwable t){
			JournalLogger.logWarning(PCKGES0055,28,dir,t.getMessage());
    		throw t;
    	}
	}
    private void cacheJarFiles() throws Throwable{
    	for(Object jarObj:jars){
    		File jarDir = (File)jarObj;
    		cacheJarFile(jarDir);
    	}
    	
    }
    
    /**
     * Records every non-directory entry name from one jar, such as a/b/C.class. The jar is closed
     * in every case, and a failure to open or read it is logged and rethrown.
     */
    private void cacheJarFile(File jarDir) throws Throwable{
    	ZipFile zFile = null;
		try{
			zFile = new ZipFile(jarDir);
			for (Enumeration <? extends ZipEntry> zipEntry = zFile.entries(); zipEntry.hasMoreElements();){
				ZipEntry entry = zipEntry.nextElement();
				if(!entry.isDirectory()){
					jarsCache.add(entry.getName());
				}
			}
		}catch(Throwable t){
			JournalLogger.logWarning(PCKGES0055,28,jarDir,t.getMessage());
			throw t;
		}finally{
			try{
				if(zFile != null){
					zFile.close();
				}
			}catch(Throwable t){}
		}
    }
    
    /**
     * A package loader asks each required package that is enabled and registered, in manifest
     * order, through its findResource; that call in turn searches the dependency's own
     * requirements. The global loader asks every other registered, enabled package in map order.
     * The first non-null URL wins, and a missing package or manifest gives null.
     */
    protected URL findResourceInDepChain(String name)
    {
        ServerClassLoader loader;
        URL url = null;

        if (pkg != null)
        {
            Package p = PackageManager.getPackage(pkg);
            if (p == null)
            {
                return null;
            }
            Manifest m = p.getManifest();
            if (m == null)
            {
                return null;
            }
            String[] depends = m.getRequiredPackageNames();
            if (depends != null)
            {
                for (int i = 0; i < depends.length; i++)
                {
                    if (depends[i] == null)
                    {
                        continue;
                    }
                    if (PackageManager.isEnabled(depends[i]))
                    {
                        loader = (ServerClassLoader) pkgs.get(depends[i]);
                        if (loader != null)
                        {
                            url = loader.findResource(name);
                            if (url != null)
                            {
                                return url;
                            }
                        }
                    }
                }
            }
        }
        else
        {
    		if(isDebug())System.out.println("ServerClassLoader.findResourceInDepChain : " + name);
    		Enumeration en = pkgs.keys();
            while (en.hasMoreElements())
            {
                String pkgName = (String) en.nextElement();
                if (pkgName != null && PackageManager.isEnabled(pkgName))
                {
                    loader = (ServerClassLoader) pkgs.get(pkgName);
                    if (loader != null && loader != this)
                    {
                        url = loader.findResource(name);
                        if (url != null){
                            return url;
                        }
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Same walk as findResourceInDepChain, but it returns the first non-null enumeration from
     * findResources instead of merging results across packages.
     */
    protected Enumeration<URL> findResourcesInDepChain(String name) throws IOException
    {
        ServerClassLoader loader;
        Enumeration<URL> url = null;

        if (pkg != null){
            Package p = PackageManager.getPackage(pkg);
            if (p == null){
                return null;
            }
            Manifest m = p.getManifest();
            if (m == null){
                return null;
            }
            String[] depends = m.getRequiredPackageNames();
            if (depends != null)
            {
                for (int i = 0; i < depends.length; i++)
                {
                    if (depends[i] == null)
                    {
                        continue;
                    }
                    if (PackageManager.isEnabled(depends[i]))
                    {
                        loader = (ServerClassLoader) pkgs.get(depends[i]);
                        if (loader != null)
                        {
                        	url = loader.findResources(name);
                            if (url != null)
                            {
                                return url;
                            }
                        }
                    }
                }
            }
        }
        else
        {
    		if(isDebug())System.out.println("ServerClassLoader.findResourceInDepChain : " + name);
    		Enumeration en = pkgs.keys();
            while (en.hasMoreElements())
            {
                String pkgName = (String) en.nextElement();
                if (pkgName != null && PackageManager.isEnabled(pkgName))
                {
                    loader = (ServerClassLoader) pkgs.get(pkgName);
                    if (loader != null && loader != this)
                    {
                    	url = loader.findResources(name);
                        if (url != null){
                            return url;
                        }
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Finds the class with the specified binary name in this classloaders class path.
     * Remember it too so we can tell what we have loaded if needed.
     */
    @Override
    protected Class findClass(String name) throws ClassNotFoundException
    {
        // Searches locally first, then the dependency chain. Either ClassNotFoundException is
        // replaced by a new one that carries only the name, so causes raised in classFromBytes are
        // not passed on to the caller.
        if (isDebug()) { System.out.println("ServerClassLoader (" + pkg + "): looking for class " + name); }
        try
        {
            // check our local directories first
            return findClassLocally(name);
        }
        catch (ClassNotFoundException cnfe1)
        {
            try
            {
                // check the dependency chain
                return findClassInDepChain(name);
            }
            catch (ClassNotFoundException cnfe2)
            {
                // returning a CNFE with application class name anyway.
                throw new ClassNotFoundException(name);
            }
        }
    }

    protected Class findClassLocally(String name) throws ClassNotFoundException
    {

        // Maps the binary name to an entry path, for example a.b.Foo to a/b/Foo.class. The class
        // is defined from the first source holding that path: resource directories, then jars,
        // then class directories. A hit whose bytes cannot be read throws at once instead of
        // trying the next source, and the global loader always throws.
        if (pkg == null){
            throw new ClassNotFoundException(name);
        }
    	String clname = name.replace('.', '/').concat(".class");
    	// Same one-time cache building as in findResourceLocally.
    	if(cachePackageClasses && cachePackageClassesDone == false){
    		if(isDebug()){ System.out.println("findClassLocally:ServerClassLoader ("+pkg+"): Started caching."); }
    		cachePackageClasses();
    		if(isDebug()){ System.out.println("findClassLocally:ServerClassLoader ("+pkg+"): Completed caching."); }
    		cachePackageClassesDone = true;
    	}
        
        File rfile;
        if ((rfile = cacheLookupResourceFile(clname)) != null)
        {
        	byte[] classBytes = bytesFromFile(rfile);
        	if(classBytes == null){
        		throw new ClassNotFoundException(name);
        	}
        	return classFromBytes(classBytes,name);
        }

        File jarfile;
        if ((jarfile=cacheLookupJarFile(clname)) != null)
        {
        	// Reopens the jar for this single entry. Any read failure is logged and becomes null,
        	// which is then reported as ClassNotFoundException.
        	byte[] classBytes = bytesFromZip(jarfile,clname);
        	if(classBytes == null){
        		throw new ClassNotFoundException(name);
        	}
            return classFromBytes(classBytes,name);
        }

        File cfile;
        if ((cfile=cacheLookupClassFile(clname)) != null)
        {
        	byte[] classBytes = bytesFromFile(cfile);
        	if(classBytes == null){
        		throw new ClassNotFoundException(name);
        	}
            return classFromBytes(classBytes,name);
        }

        throw new ClassNotFoundException(name);
    }
    
    private byte[] bytesFromFile(File inFile) throws ClassNotFoundException{
    	InputStream strm = null;
    	try{
    		strm = new FileInputStream(inFile);
    		return Streams.readFully(strm);
    	}catch(Throwable t){
			if(isDebug()) Server.logError(t);      
			JournalLogger.log(PCKGES0048, 28, inFile.getName());
			AuditLogManager.errorLog(t);
			return null;
		}finally{
			if(strm != null){
				try{
					strm.close();
				}catch(Throwable t){}
			}
		}
    }
    private byte[] bytesFromZip(File inFile,String inName) throws ClassNotFoundException{
    	ZipFile zFile = null;
    	InputStream strm = null;
    	try{
    		zFile = new ZipFile(inFile);
    		strm = zFile.getInputStream(zFile.getEntry(inName));  
    		return Streams.readFully(strm);    		
    	}catch(Throwable t){
			if(isDebug()) Server.logError(t);      
			JournalLogger.log(PCKGES0048, 28, inFile.getName());
			AuditLogManager.errorLog(t);
			return null;
		}finally{
			if(zFile != null){
				try{
					if(strm != null){
						strm.close();
					}
					zFile.close();
				}catch(Throwable t){}
			}
		}
    }
    
    private Class classFromBytes(byte[] inBytes,String inName) throws ClassNotFoundException{
    	 try
         {
             // Defines the class in this loader and records it in loaded. Any failure, such as a
             // LinkageError from defineClass, is logged and rethrown as ClassNotFoundException
             // with the original cause attached.
             if (isDebug()) { System.out.println("ServerClassLoader (" + this.pkg + "): defining class " + inName); }

             // For a.b.Foo, lastIndexOf('.') is 3, so the package is a.b; it is defined with all
             // attributes null if it does not exist yet. A name without a dot skips this step.
             int pkgIndex = inName.lastIndexOf('.');
             if (pkgIndex != -1)
             {
                 /*
                 ** define a package if there isn't one defined yet.
                 */
                 String pkgName = inName.substring(0, pkgIndex);
                 java.lang.Package pkg = getPackage(pkgName);
                 if (pkg == null)
                 {
                     definePackage(pkgName, null, null, null, null, null, null, null);
                 }
             }
             Class c = defineClass(inName, inBytes, 0, inBytes.length);
             loaded.put(inName, c);
             return c;
         }
         catch (Throwable t)
         {
             if(isDebug())t.printStackTrace();
         	JournalLogger.log(PCKGES0048, 28, new Object[]{inName});
             AuditLogManager.errorLog(t);
             throw new ClassNotFoundException(inName,t);
         }
    }
    protected Class findClassInDepChain(String name) throws ClassNotFoundException
    {
        // A package loader asks each enabled, registered required package in manifest order
        // through its full loadClass, so the dependency's parent and its own requirements are
        // searched too; a ClassNotFoundException there just moves on to the next. The global
        // loader tries the priority packages, then every other registered package in map order,
        // skipping itself. ClassNotFoundException is thrown only after every candidate has failed.
        ServerClassLoader loader = null;
        if (pkg != null)
        {
        	Package p  = PackageManager.getPackage(pkg);
            Manifest m = p.getManifest();
            if (m == null) {
           		throw new ClassNotFoundException("ServerClassLoader.findClassInDepChain - Manifest for package "+
           				pkg+" not found.");
            }
            String[] depends = m.getRequiredPackageNames();
            if (depends != null)
            {
                for (int i = 0; i < depends.length; i++)
                {
                    if (PackageManager.isEnabled(depends[i]))
                    {
                        loader = (ServerClassLoader) pkgs.get(depends[i]);
                        if (loader != null)
                        {
                            try
                            {
                                return loader.loadClass(name);
                            }
                            catch (ClassNotFoundException e)
                            {
                            }
                        }
                    }
                }
            }
        }
        else
        {
    		if(isDebug())System.out.println("Trying to lookup for "+name+" using all package class loaders.");
        	long start = 0;
    		// start is set only in debug mode, where the timing messages use it.
    		if(isDebug())start =  System.currentTimeMillis();
    		if(priorityPkgList != null) {
               for(Iterator ite =priorityPkgList.iterator();ite.hasNext();) {
                  String pkgName = (String)ite.next();
                  if (PackageManager.isEnabled(pkgName))
                  {
                      loader = (ServerClassLoader) pkgs.get(pkgName);
                      if (loader != null && loader != this)
                      {
                          try
                          {
                              Class clz = loader.loadClass(name);
					    	if(isDebug())System.out.println("Loaded "+name+" in "+(System.currentTimeMillis()-start)+" msec using "+pkgName+" priority classloaser");
                              return clz;
                          }
                          catch (ClassNotFoundException e)
                          {
                          }
                      }
                  }
               }
            }
		    if(isDebug())System.out.println (name+"not found using priority package classloaders.Try lookup using other package classloaders");
            Enumeration en = pkgs.keys();
            while (en.hasMoreElements())
            {
                String pkgName = (String) en.nextElement();
                // Priority packages were already tried in the loop above, so this loop skips them.
                if(priorityPkgList !=null && priorityPkgList.contains(pkgName)) {
                    continue;
                }
                if (PackageManager.isEnabled(pkgName))
                {
                    loader = (ServerClassLoader) pkgs.get(pkgName);
                    if (loader != null && loader != this)
                    {
                        try
                        {
                        	Class classz = loader.loadClass(name);
					    	if(isDebug())System.out.println("Loaded "+name+" in "+(System.currentTimeMillis()-start)+" msec "+" using "+pkgName+" normal classloaser");
                        	return classz;
                        }
                        catch (ClassNotFoundException e)
                        {
                        }
                    }
                }
            }
        }
        throw new ClassNotFoundException(name);
    }

    /**
     * Both public overloads go through the three-argument loadClass, so the caching rules apply to
     * every caller.
     */
    @Override
    public Class loadClass(String name) throws ClassNotFoundException
    {
        return this.loadClass(name, false, true);
    }

    /**
     * Load the class with the specified binary name, resolving it if requested.
     */
    @Override
    public Class loadClass(String name, boolean resolve) throws ClassNotFoundException
    {
        return this.loadClass(name, resolve, true);
    }

    /**
     * Used to do the real work, since it is called by each of the super class's
     * loadClass() methods.
     * Load the class with the specified binary name. The default implemenation
     * of this method searches for classes in the following order:
     *     - check the cache to see if the class has already been loaded
     *     - check Java runtime classes
     *     - then look in our class path.
     */
    protected Class loadClass(String name, boolean resolve, boolean recurse) throws ClassNotFoundException
    {
    	if(isDebug()){
            System.out.println("ServerClassLoader.loadClass : " + name);
    	}
        // With watt.server.cacheClasses off, every loader uses plain ClassLoader delegation:
        // findLoadedClass, then the parent, then findClass.
        if(cacheClasses == false){
        	return super.loadClass(name, resolve);
        }
        // Only the global loader caches. The lock on this serializes all of its loadClass calls,
        // including the package search that runs inside findClass.
        if (pkg == null){
        	// single global loader... let java do it, caching the result
            synchronized (this){
            	Class loadedClass = allLoadedClasses.get(name);
            	if (loadedClass != null){
                	ClassLoader loadedClassLoader = loadedClass.getClassLoader();
                	// Example: a class first loaded through package A's loader is cached here.
                	// After reset("A"), that loader is defunct, so the entry is removed and the
                	// lookup runs again against the loaders now in pkgs.
                	if( ( loadedClassLoader instanceof ServerClassLoader) && ( ((ServerClassLoader)loadedClassLoader).defunct ) ){
                		allLoadedClasses.remove(name); // remove from cache...
                    	loadedClass = null;
                	}
                	if (loadedClass != null) return loadedClass;
            	}
            	if(isDebug() && name.indexOf("Bundle") <0){
                    System.out.println("ServerClassLoader.loadClass. Not found in cache.");
                    if (_trace) {
                        System.out.println("loadClass call stackstrace : ");
                        new Exception().printStackTrace();
                    }
            	}
            	// The parent is tried first, then findClass, which for the global loader searches
            	// the package loaders.
            	loadedClass = super.loadClass(name, resolve);
            	// Only classes defined by some ServerClassLoader are kept here; classes from the
            	// parent loader chain are not.
            	if(loadedClass.getClassLoader() instanceof ServerClassLoader){ //don't self-cache
            		allLoadedClasses.put(name,loadedClass);
            	}
            	return loadedClass;
            }
        }else{
        	// package loaders let java do it...
        	return super.loadClass(name, resolve);
        }
    }
    
    /**
     * Example: jar file /p/lib/x.jar and entry a/b.txt give jar:file:/p/lib/x.jar!/a/b.txt.
     */
    protected URL createJarFileUrl(File jarfile, String entry) throws MalformedURLException
    {
        URL result = null;
        result = new URL("jar:" + jarfile.toURL() + "!/" + entry);
        return result;
    }

    
    /**
     * Internal: tell us where to find resource files.
     *
     * @param dir the directory in which to look
     */
    protected void addResourceDir(File dir)
    {
        // A null or non-directory path is ignored, so a package without this directory simply has
        // one fewer place to search. addClassDir below applies the same rule.
        if ((dir != null) && (dir.isDirectory() == true))
        {
            this.resdirs.addElement(dir);
        }
    }

    /**
     * Internal: tell us where to find class files (the path).
     *
     * @param dir the directory in which to look
     */
    protected void addClassDir(File dir)
    {
        if ((dir != null) && (dir.isDirectory() == true))
        {
            this.cldirs.addElement(dir);
        }
    }

    /**
     * Internal: tell us were to find jar files (the path).
     *
     * @param jardir the jar file directory
     */
    protected void addJarDir(File jardir)
                                         throws IOException, ZipException
    {
        // Adds every entry whose name ends in .jar or .zip, ignoring case (so Lib.JAR qualifies),
        // in the order File.list returns them, which is not guaranteed. Subdirectories are not
        // searched.
        if ((jardir != null) && (jardir.exists() == true))
        {
            String[] l = jardir.list();
            String low;
            for (int i = 0; i < l.length; i++)
            {
                low = l[i].toLowerCase();
                if (low.endsWith(".jar") || low.endsWith(".zip"))
                {
                    this.jars.addElement(new File(jardir, l[i]));
                }
            }
        }
    }

    /**
     * Add a new jar to the class loader.
     * Can be used if an instance of a pkg is running, and e.g. a new jar was installed.
     *
     * @param jar the jar file
     */
    private void addJar(File jar)
                         throws IOException, ZipException
    {
        // Only an existing path that is not a directory is added, after any jars already present.
        if ((jar != null) && (jar.exists() == true) && (jar.isDirectory() == false))
        {
            this.jars.addElement(jar);
        }
    }

    /**
     * Remove a jar from the class loader.
     * Can be used if an instance of a pkg is running, and e.g. a jar is uninstalled.
     *
     * @param jar the jar file
     */
    private void delJar(File jar)
    {
        // Removal matches by File.equals, so the path must equal the one that was added.
        // delClassDir below works the same way.
        this.jars.removeElement(jar);
    }

    /**
     * Walks the jar files of a directory; nothing is removed from the class loader.
     *
     * @param dir the jar file directory
     */
    private void delJarDir(File dir)
    {
        if ((dir != null) && (dir.isDirectory() == true))
        {
            String[] l = dir.list();
            String low;
            for (int i = 0; i < l.length; i++)
            {
                low = l[i].toLowerCase();
                if (low.endsWith(".jar") || low.endsWith(".zip"))
                {
                }
            }
        }
    }

    /**
     * Remove a class directory from the class loader.
     * Can be used if an instance of a pkg is running, and e.g. a jar is uninstalled.
     *
     * @param dir the class directory
     */
    private void delClassDir(File dir)
    {
        this.cldirs.removeElement(dir);
    }

    /**
     * Return the URLs of the class directories and jars of this ServerClassLoader.
     */
    public URL[] getURLs()
    {
        // Collects class directories first, then jars, each as a canonical file URL. Entries whose
        // canonical path cannot be resolved are logged and left out, and resource directories are
        // never included.
        Vector urls = new Vector();
        File f= null;
        int i;
        
        for (i = 0; i < this.cldirs.size(); i++)
        {
            f = (File)this.cldirs.get(i);
            if (f != null)
            {
                try
                {
                    urls.add(f.getCanonicalFile().toURL());
                }
                catch (IOException e)
                {
                	if(isDebug()) System.out.println("ServerClassLoader.getURLs : " + e);
                    JournalLogger.logWarning(PCKGES0044, 28, f);
                }
            }
        }
        
        for (i = 0; i < this.jars.size(); i++)
        {
            f = (File)this.jars.get(i);
            if (f != null)
            {
                try
                {
                    urls.add(f.getCanonicalFile().toURL());
                }
                catch (IOException e)
                {
                	if(isDebug()) System.out.println("ServerClassLoader.getURLs : " + e);
                    JournalLogger.logWarning(PCKGES0044, 28, f);
                }
            }
        }
        
        return (URL[]) urls.toArray(new URL[urls.size()]);
    }
    
    /**
     * Get all URLs from all ServerClassLoaders.
     */
    public URL[] getAllURLs(Vector visited)
    {
        // visited stops the recursion on packages already collected, which also breaks dependency
        // cycles. A package is marked before its dependencies are walked.
        if(pkg != null && visited.contains(pkg))
            return null;
        // Cycle example: A requires B and B requires A. A marks itself and walks B; B marks itself
        // and gets null back from A. B returns its own URLs, so A's result is B's URLs followed by
        // A's.
        if(pkg != null)
            visited.add(pkg);
        
        
        Vector allUrls = new Vector();
        ServerClassLoader scl = null;

        // A package loader returns its required packages' URLs depth first in manifest order, then
        // its own. getPackageLoader registers an empty loader for any required package not yet in
        // pkgs. The global loader returns only each other registered loader's own URLs, without
        // following requirements.
        if(pkg != null)
        {
            Package p = PackageManager.getPackage(pkg);
            Manifest manifest = (p != null) ? p.getManifest() : null;
            if (manifest != null)
            {
                String[] depends = manifest.getRequiredPackageNames();
                if (depends != null)
                {                
                    for(int i=0;i<depends.length;i++)
                    {
                        scl = getPackageLoader(depends[i]);                
                        if(scl != null)
                        {
                            URL[] urls = scl.getAllURLs(visited);
                            if(urls != null && urls.length > 0)
                                allUrls.addAll(Arrays.asList(urls));                
                        }
                    }
                }
            }
            
            allUrls.addAll(Arrays.asList(getURLs()));
        }
        else
        {
            Enumeration en = pkgs.keys();
            while(en.hasMoreElements())
            {
                scl = (ServerClassLoader) pkgs.get(en.nextElement());
                if (scl != null && scl != this)
                {                
                    URL[] urls = scl.getURLs();
                    
                    if(urls != null && urls.length > 0)
                        allUrls.addAll(Arrays.asList(urls));
                }
            }
        }


        return (URL[]) allUrls.toArray(
	            new URL[allUrls.size()]);
    }
    

    /**
     * [Old] is a fixed marker in the text. Resource directories are not shown.
     */
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(super.toString());
        sb.append(" [Old][");
        sb.append(this.pkg).append("] jars:<");
        sb.append(this.jars).append("> classes dirs:<");
        sb.append(this.cldirs).append(">");
        return sb.toString();
    }

    /**
     * Returns the first resource directory, in resdirs order, where the name exists as a file or a
     * directory.
     */
    protected File lookupResourceFile(String name)
    {
        File rfile;
        for (int i = 0; i < this.resdirs.size(); i++)
        {
            rfile = new File((File) this.resdirs.elementAt(i), name);
            if (rfile.exists() == true)
            {
                return rfile;
            }
        }
        return null;
    }

    /*
     * Find all matching resource files that matching the name passed in
     * if no file or resource is found null is returned
     */
    protected List<File> lookupResourceFiles(String name)
    {
        // Collects every resource directory that holds the name. It returns null rather than an
        // empty list, so findResourcesLocally can fall through to the next source.
        List<File> resourceFiles = new Vector<File>();
        File rfile;
        for (int i = 0; i < this.resdirs.size(); i++)
        {
            rfile = new File((File) this.resdirs.elementAt(i), name);
            if (rfile.exists() == true)
            {
                resourceFiles.add(rfile);
            }
        }
        return (resourceFiles.size() == 0 ? null : resourceFiles);
    }    
    /**
     * With caching on, the name is probed against resourcesCache under each resource directory. A
     * hit triggers a fresh disk check through lookupResourceFile, which returns null if the file
     * has since been removed. A miss returns null without touching the disk, and with caching off
     * this is a direct scan.
     */
    private File cacheLookupResourceFile(String name){
    	File resourceFile = null;
    	if(cachePackageClasses){
    		for(Object resDirObj: resdirs){
    			 resourceFile = new File((File)resDirObj,name);
    			 if(resourcesCache.contains(resourceFile)){
    				 if(isDebug()) System.out.println("ServerClassLoader.cacheLookupResourceFile, found in the cache : "+name);				 
    				 return lookupResourceFile(name);
    			 }
    		}
			if(isDebug()) System.out.println("ServerClassLoader.cacheLookupResourceFile, could not find : "+name);				 
    		return null;
    	}else{
        	return lookupResourceFile(name);			
    	}
    }
    
    /**
     * Opens each jar in order and returns the first one holding the entry. A jar that cannot be
     * opened is logged and skipped.
     */
    protected File lookupJarFile(String name)
    {
        ZipFile zfile = null;
        File jarfile;
        for (int i = 0; i < this.jars.size(); i++)
        {
            try
            {
                //open our jarfile up
                jarfile = (File) this.jars.elementAt(i);
                zfile = new ZipFile(jarfile);
                if (zfile.getEntry(name) != null)
                {
                    return jarfile;
                }
            }
            catch (Exception e)
            {
                JournalLogger.log(PCKGES0026, 28, name);
            }
            finally
            {
                try
                {
                    zfile.close();
                }
                catch (Throwable t){}
            }
        }
        return null;
    }
    

    /*
     * Find all _jar_ files that match the name passed in
     * if no jar files or resources within a jar file matches
     * null is returned  
     */
    protected List<File> lookupJarFiles(String name)
    {
        // Opens every jar and collects each one that holds the entry, returning null when none do.
        ZipFile zfile = null;
        List<File> jarFiles = new Vector<File>();
        for (int i = 0; i < this.jars.size(); i++)
        {
            try
            {
                //open our jarfile up
                File jarfile = (File) this.jars.elementAt(i);
                zfile = new ZipFile(jarfile);
                if (zfile.getEntry(name) != null)
                {
                    jarFiles.add(jarfile);
                }
            }
            catch (Exception e)
            {
                JournalLogger.log(PCKGES0026, 28, name);
            }
            finally
            {
                try
                {
                    zfile.close();
                }
                catch (Throwable t){}
            }
        }
        return (jarFiles.size() == 0 ? null : jarFiles);
    }
    
    /**
     * jarsCache only says that some jar has the entry, so a hit still opens the jars in order
     * through lookupJarFile to find which one. A miss avoids opening any jar.
     */
    private File cacheLookupJarFile(String name){    	
    	if(cachePackageClasses){
    		if(jarsCache.contains(name)){
				 if(isDebug()) System.out.println("ServerClassLoader.cacheLookupJarFile, found in the cache : "+name);				
				 return lookupJarFile(name);
			 }
			if(isDebug()) System.out.println("ServerClassLoader.cacheLookupJarFile, could not find : "+name);				 
			return null;
    	}else{
    		return lookupJarFile(name);
    	}
    }

    /**
     * Returns the first class directory, in cldirs order, where the name exists.
     */
    protected File lookupClassFile(String name)
    {
        File cfile;
        for (int i = 0; i < this.cldirs.size(); i++)
        {
            cfile = new File((File) this.cldirs.elementAt(i), name);
            if (cfile.exists() == true)
            {
                return cfile;
            }
        }
        return null;
    }
    
    /*
     * Find all file locations that match the name on the class path and return it
     * if no file found then null is returned
     */
    protected List<File> lookupClassFiles(String name)
    {
        // Same collection rule as lookupResourceFiles, applied to the class directories.
        List<File> classFiles = new Vector<File>();
    	File cfile;
        for (int i = 0; i < this.cldirs.size(); i++)
        {
            cfile = new File((File) this.cldirs.elementAt(i), name);
            if (cfile.exists() == true){
               classFiles.add(cfile); 
            }
        }
        return (classFiles.size() == 0 ? null : classFiles);
    }
    
    /**
     * Same scheme as cacheLookupResourceFile, but checked against classesCache and cldirs.
     */
    private File cacheLookupClassFile(String name){
    	File classFile = null;
    	if(cachePackageClasses){
    		for(Object dirObj: cldirs){
    			 classFile = new File((File)dirObj,name);
    			 if(classesCache.contains(classFile)){
    				 if(isDebug()) System.out.println("ServerClassLoader.cacheLookupClassFile, found in the cache : "+name);				    				 
    				 return lookupClassFile(name);
    			 }
    		}
			if(isDebug()) System.out.println("ServerClassLoader.cacheLookupClassFile, could not find : "+name);				 
    		return null;
    	}else{
        	return lookupClassFile(name);			
    	}
    }
    
    /**
     * Duplicates are detected with equals and ignored, so a listener registered twice is still
     * notified once.
     */
    public static void addLoaderListener(ServerClassLoaderListener l)
    {
        if (!gLoaderListenerList.contains(l))
        {
            if (isDebug()) { System.out.println("ServerClassLoader.addLoaderListener added:" + l); }
            gLoaderListenerList.add(l);
        }
        else
        {
            if (isDebug()) { System.out.println("ServerClassLoader.addLoaderListener dup call for:" + l); }
        }
    }

    public static void removeLoaderListener(ServerClassLoaderListener l)
    {
        gLoaderListenerList.remove(l);
    }

    /**
     * Every notify method works the same way. Listeners are called in registration order, and a
     * listener reporting isDefunct is removed through the iterator instead of being called. A
     * throwable from one listener is logged and does not stop the rest.
     */
    public static void notifyPreReset(String pkgName, boolean from_resetclasses)
    {
        if (isDebug()) { System.out.println("ServerClassLoader.notifyPreReset pkg:" + pkgName + " from_resetclasses:" + from_resetclasses); }

        Iterator it = gLoaderListenerList.iterator();
        while (it.hasNext())
        {
            ServerClassLoaderListener l = (ServerClassLoaderListener) it.next();
            try
            {
            	if(!l.isDefunct()){
            		l.preReset(pkgName,from_resetclasses);
            	}else{
            		it.remove();
            	}
            }
            catch (Throwable tr)
            {
                Server.logError(tr);
            }
        }
    }

    /**
     * Same loop as notifyPreReset, except a listener failure is also printed to standard error.
     */
    public static void notifyPostReset(String pkgName, boolean from_resetclasses)
    {
        if (isDebug()) { System.out.println("ServerClassLoader.notifyPostReset pkg:" + pkgName + " from_resetclasses:" + from_resetclasses); }

        Iterator it = gLoaderListenerList.iterator();
        while (it.hasNext())
        {
            ServerClassLoaderListener l = (ServerClassLoaderListener) it.next();
            try
            {
            	if(!l.isDefunct()){
            		l.postReset(pkgName,from_resetclasses);
            	}else{
            		it.remove();
            	}
            }
            catch (Throwable tr)
            {
            	tr.printStackTrace();
                Server.logError(tr);
            }
        }
    }

	/**
	 * This single-argument form serves reset(String) and calls the listener methods without the
	 * from_resetclasses flag.
	 */
	public static void notifyPreReset(String pkgName)
    {
        if (isDebug()) { System.out.println("ServerClassLoader.notifyPreReset pkg:" + pkgName); }
        Iterator it = gLoaderListenerList.iterator();
        while (it.hasNext())
        {
            ServerClassLoaderListener l = (ServerClassLoaderListener) it.next();
            try
            {
            	if(!l.isDefunct()){
            		l.preReset(pkgName);
            	}else{
            		it.remove();
            	}
            }
            catch (Throwable tr)
            {
                Server.logError(tr);
            }
        }
    }

    public static void notifyPostReset(String pkgName)
    {
        if (isDebug()) { System.out.println("ServerClassLoader.notifyPostReset pkg:" + pkgName); }

        Iterator it = gLoaderListenerList.iterator();
        while (it.hasNext())
        {
            ServerClassLoaderListener l = (ServerClassLoaderListener) it.next();
            try
            {
            	if(!l.isDefunct()){
            		l.postReset( pkgName);
            	}else{
            		it.remove();
            	}
            }
            catch (Throwable tr)
            {
                Server.logError(tr);
            }
        }
    }

	/**
	 * addPackage calls this before the new loader is built.
	 */
	public static void notifyPreAddPackage(String pkgName)
    {
        if (isDebug()) { System.out.println("ServerClassLoader.notifyPreAddPackage pkg:" + pkgName); }

        Iterator it = gLoaderListenerList.iterator();
        while (it.hasNext())
        {
            ServerClassLoaderListener l = (ServerClassLoaderListener) it.next();
            try
            {
            	if(!l.isDefunct()){
            		l.preAddPackage(pkgName);
            	}else{
            		it.remove();
            	}
            }
            catch (Throwable tr)
            {
                Server.logError(tr);
            }
        }
    }

    /**
     * addPackage calls this after the new loader is stored in pkgs.
     */
    public static void notifyPostAddPackage(String pkgName)
    {
        if (isDebug()) { System.out.println("ServerClassLoader.notifyPostAddPackage pkg:" + pkgName); }

        Iterator it = gLoaderListenerList.iterator();
        while (it.hasNext())
        {
            ServerClassLoaderListener l = (ServerClassLoaderListener) it.next();
            try
            {
            	if(!l.isDefunct()){
            		l.postAddPackage(pkgName);
            	}else{
            		it.remove();
            	}
            }
            catch (Throwable tr)
            {
                Server.logError(tr);
            }
        }
    }

    /**
     * delPackage calls this only when the package has a loader, before that loader is retired.
     */
    public static void notifyPreDeletePackage(String pkgName)
    {
        if (isDebug()) { System.out.println("ServerClassLoader.notifyPreDeletPackage pkg:" + pkgName); }

        Iterator it = gLoaderListenerList.iterator();
        while (it.hasNext())
        {
            ServerClassLoaderListener l = (ServerClassLoaderListener) it.next();
            try
            {
            	if(!l.isDefunct()){
                    l.preDeletePackage(pkgName);
            	}else{
            		it.remove();
            	}
            }
            catch (Throwable tr)
            {
                Server.logError(tr);
            }
        }
    }

    /**
     * delPackage calls this after the loader has been removed from pkgs.
     */
    public static void notifyPostDeletePackage(String pkgName)
    {
        if (isDebug()) { System.out.println("ServerClassLoader.notifyPostDeletPackage pkg:" + pkgName); }

        Iterator it = gLoaderListenerList.iterator();
        while (it.hasNext())
        {
            ServerClassLoaderListener l = (ServerClassLoaderListener) it.next();

            try
            {
            	if(!l.isDefunct()){
                    l.postDeletePackage(pkgName);
            	}else{
            		it.remove();
            	}
            }
            catch (Throwable tr)
            {
                Server.logError(tr);
            }
        }
    }

    /**
     * Joins the paths of the URLs from getURLs, each followed by the platform path separator, so a
     * non-empty result ends with one. Example on Unix: /p/classes/ and /p/jars/a.jar give
     * /p/classes/:/p/jars/a.jar:. With no paths, the result is empty.
     */
    public String getClasspath()
    {
    	StringBuffer sb = new StringBuffer(4000);
    	
    	String path = null;
    	String separator = System.getProperty("path.separator");
        URL[] urls = getURLs();
        for (int i = 0; i < urls.length; i++)
        {
            path = urls[i].getPath();
            sb.append(path);
        	sb.append(separator);
        }
        
        return sb.toString();
    }
    
    /**
     * Empties the class records, the search paths and the name caches, after which the loader
     * finds nothing locally; callers mark it defunct first. cachePackageClassesDone is not reset,
     * so an emptied loader does not rebuild its caches.
     */
    private void clean(){
    	loaded.clear();
    	allLoadedClasses.clear();
    	cldirs.clear();
    	resdirs.clear();
    	jars.clear();
    	resourcesCache.clear();
    	jarsCache.clear();
    	classesCache.clear();
    }
}
