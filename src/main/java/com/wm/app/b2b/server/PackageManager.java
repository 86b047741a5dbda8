/*
 * Loads and manages the server's packages from a package root directory. It reads each package's
 * manifest, builds Package and PackageState objects, adds them to the current Namespace, and
 * creates namespace nodes from the node.ndf descriptions on disk or from a per-package service
 * manifest. init must run first: it registers node factories, fixes the package root, makes sure a
 * Default package exists, then reads all manifests and loads packages unless quiesce mode is on.
 * Static state (manifests, the lock list, the package root, listeners) ties together loading,
 * enabling, disabling, quiescing and flushing. Listeners hear each step, and startup and shutdown
 * services run as the admin user.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.csrfguard.CSRFGuardManager;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerManager;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerUtil;
import com.wm.app.b2b.server.lic.PackageLicenseManager;
import com.wm.app.b2b.server.ns.DependencyResolver;
import com.wm.app.b2b.server.ns.DependencyResolverPlugin;
import com.wm.app.b2b.server.ns.HasPersistedFiles;
import com.wm.app.b2b.server.ns.Interface;
import com.wm.app.b2b.server.ns.NSDependencyManager;
import com.wm.app.b2b.server.ns.NSLockManager;
import com.wm.app.b2b.server.ns.NSPlugin;
import com.wm.app.b2b.server.ns.NSPluginNodeFactory;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.packageLoader.AbstractPackageLoader;
import com.wm.app.b2b.server.packageLoader.GraphNode;
import com.wm.app.b2b.server.packageLoader.PackageLoaderFactory;
import com.wm.app.b2b.server.quiesce.framework.IS_STATUS;
import com.wm.app.b2b.server.quiesce.framework.QuiesceAssetHandler;
import com.wm.app.b2b.server.quiesce.framework.QuiesceModeManager;
import com.wm.app.b2b.server.quiesce.handlers.PackageQuiesceHandler;
import com.wm.app.b2b.server.resources.ServerExceptionBundle;
import com.wm.app.b2b.server.resources.ServiceSetupExceptionBundle;
import com.wm.app.b2b.server.wss.WSStackDeploymentUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataSharedCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.ns.EventTypeRegistry;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRESTDescriptor;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.NSTrigger;
import com.wm.lang.ns.NSType;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.util.FileUtil;
import com.wm.util.JournalLogger;
import com.wm.util.Name;
import com.wm.util.ServerException;
import com.wm.util.Strings;
import com.wm.util.Values;
import com.wm.util.VersionComparator;
import com.wm.util.codec.BinaryCodec;
import com.wm.util.codec.CodecObjectInputStream;
import com.wm.util.coder.Coder;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.coder.InvalidDatatypeException;
import com.wm.util.coder.XMLCoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

public class PackageManager
{
       private static final boolean debug = false;

    /**
     * Event type passed to AuditLogManager.securityLog by every audit call in this class; SUCCESS
     * and FAILURE are the status strings that go with it.
     */
    public static final String secEventType = "PACKAGES";
    public static final String SUCCESS = "SUCCESS";
    public static final String FAILURE = "FAILURE";

    public static final int PCKGES0023 = 23;
    public static final int PCKGES0024 = 24;
    public static final int PCKGES0025 = 25;
    
    /**
     * Lives in each package's config directory and holds per-template encodings as templates ->
     * file name -> encoding; read and written by the template encoding methods near the end of the
     * class.
     */
    static final String TEMPLATES_CNF = "templates.cnf";

    /**
     * manifest.v3 is the live package manifest. savePackageConfiguration renames the previous one
     * to manifest.bak before writing, and getManifest falls back to the .bak file when manifest.v3
     * is absent.
     */
    public static final String MANIFEST_V3_INIT = "manifest.v3";
    public static final String MANIFEST_V3_BACK = "manifest.bak";
    public static final String PACKAGES_KEY = "packages";
    public static final String MANIFEST_REL = "manifest.rel";
    /**
     * Stored as java.util.Properties that map each node's full name to its node.ndf path relative
     * to the package's ns directory, in the form getRelativePath builds.
     */
    public static final String MANIFEST_SVC = "manifest.svc"; // Maintains a list of service manifest for the specific package

    private static final String SERVICE_MANIFEST = "Service Manifest";

    /**
     * Package names to handle in offline mode; stays null until getPackagesToDeploy finds its
     * system property, and getAllManifests consults it only when offline.
     */
    private static HashSet<String> pkgsToDeploy;
    public static final String DEFAULT_PKGNAME = "Default";

    /**
     * Not final: getAllManifests replaces it with the on-disk spelling when a package name matches
     * it ignoring case, so later lookups use the real directory name.
     */
    public static String ROOT_PKGNAME = "WmRoot";

    public static String PUBLIC_PKGNAME = "WmPublic";

    /**
     * Root that holds one subdirectory per package; set in init from the server home directory.
     */
    static File gPackDir;
    /**
     * Set once init has run, so a second init call registers the quiesce handler again and then
     * returns.
     */
    static boolean gRunning;
    /**
     * Package name to Manifest cache; built by getAllManifests, updated by getManifest(name, true)
     * and trimmed by flushPackage with remove set.
     */
    static Hashtable<String,Manifest> gManifests;
    static Resources gResources;
    /**
     * Reread from its system property on every registerBaseService call, so backupNodes reflects
     * the property as of the last registration.
     */
    static boolean gBackup;
    static FileUtil gFileUtil;
    /**
     * Names of packages that a load, partial load or disable is working on; guarded by
     * synchronizing on the Vector itself in lockPackages and unlockPackages.
     */
    static Vector<String> gPackagesLocked;
    /**
     * Copy-on-write, so the run* listener loops iterate over a snapshot and listeners may add or
     * remove themselves while a notification is in progress.
     */
    static List<PackageListener> gPackageListenerList = new CopyOnWriteArrayList<PackageListener>();
    /**
     * Captured from Server in init; in safe boot, runStartupServices() runs only the root
     * package's startup services.
     */
    static boolean isSafeBoot = false;

    /**
     * When true, a load that reads nodes from the file system writes manifest.svc for the package
     * afterwards.
     */
    static boolean gGenerateServiceManifest;
    /**
     * When true, nodes are read from manifest.svc first and the file system scan is used only if
     * that file cannot be read.
     */
    static boolean gUseServiceManifest;

    /**
     * Offline mode changes the package root choice, skips the replicator and the Default package
     * setup, limits manifests to the deploy list and loads nodes of disabled packages too.
     */
    static boolean gOffline;

    public static String KEY_PACKAGE_PARALLEL_LOAD =
        "watt.server.package.parallel.load";

    /**
     * Created in init by PackageLoaderFactory; computes load order, builds the dependency graph
     * used by getPredecessors and performs the bulk load. Must be set before getLoadOrder or
     * getPredecessors is called.
     */
    public static AbstractPackageLoader packageLoader = null;
    
    
    /** initialize the package manager, optionally in offline mode
     *
     */
    public static void
    init( boolean offline )
    {
        // The offline flag and the deploy list must be in place before init, since init and
        // getAllManifests branch on isOffline.
        gOffline = offline;
        if ( offline ) {
            getPackagesToDeploy();
        }

        init();
    }

    public static boolean
    isOffline()
    {
        return gOffline;
    }

    public static void
    init()
    {
        // The quiesce handler is registered before the gRunning check, so every call to init
        // registers a new handler, including calls made after the manager is running.
        QuiesceAssetHandler quiesceHandler = new PackageQuiesceHandler();
        QuiesceModeManager quiesceManager = QuiesceModeManager.getInstance();
        quiesceManager.registerHandler(quiesceHandler);
        
        // Everything below runs only on the first successful call.
        if ( gRunning ) return;
        
        // Safe boot is read once here; later changes on Server are not seen by this class.
        isSafeBoot = Server.isSafeBoot();

        // Fresh lock list and file helper; no package can be locked before this point.
        gPackagesLocked = new Vector<String>();
        gFileUtil = new FileUtil();

        // Register node factories for core service types
        NodeMaster.registerFactory( "java",                                  new JavaServiceFactory() );
        // Factories are keyed by the type strings that createNode reads from svc_type, node_type
        // or the record/field/schema keys of a node description, so a type must be registered here
        // or by a plugin before its nodes can load.
        NodeMaster.registerFactory( "flow",                                  new FlowServiceFactory() );
        NodeMaster.registerFactory( "spec",                                  new SpecServiceFactory() );
        NodeMaster.registerFactory( NSField.TYPE.getValue(),                 new NSFieldFactory() );
        NodeMaster.registerFactory( NSRecord.TYPE.getValue(),                new NSRecordFactory() );
        NodeMaster.registerFactory( NSSchema.TYPE.getValue(),                new NSSchemaFactory() );
        NodeMaster.registerFactory( NSTrigger.TYPE_2.getValue(),            new TriggerFactory() );
        NodeMaster.registerFactory( NSWSDescriptor.TYPE.getValue(),          new NSWSDescriptorFactory() );

        NodeMaster.registerFactory( NSRESTDescriptor.TYPE.getValue(),        new NSRESTDescriptorFactory() );

        // Offline there is no package class path setup yet, so plugin factories are registered
        // from the directory named by watt.server.packages.nsplugins.dir.
        if ( isOffline() ) {
            registerPluginConfig();
        }
        

        // determine package root directory, always /packages for main server
        if ( isOffline() && Boolean.getBoolean( "IS.useRootDir" )) {
            // Offline runs with the system property IS.useRootDir set to true use the home
            // directory itself as the package root; every other run uses home/packages.
            gPackDir = Server.getHomeDir();
        } else {
            gPackDir = new File( Server.getHomeDir(), "packages" );
        }

        // first, we need to make sure that there is a valid Default package
        File defaultDir = new File( gPackDir, DEFAULT_PKGNAME );
        // Online only: when packages/Default is not a directory, anything at that path is renamed
        // aside, then the Default directory, its pub, code, templates, ns and web subdirectories,
        // and an enabled version 1.0 manifest.v3 are created.
        if ( ! isOffline() &&
               ( defaultDir == null || ! defaultDir.isDirectory() ) ) {
            // Moves a plain file of the same name out of the way; when nothing is there the rename
            // simply fails and mkdir follows.
            if ( ! defaultDir.isDirectory() ) {
                // make sure it isn't a file...
                defaultDir.renameTo( new File( gPackDir, "Default-ShouldNotBeHere" ) );
            }
            defaultDir.mkdir();
            // The code subdirectory also gets classes and source subdirectories.
            String subdirs[] = {"pub","code","templates","ns","web"};
            for ( int i = 0; i < subdirs.length; i++) {
                File subdir = new File(defaultDir,subdirs[i]);
                subdir.mkdir();
                if ( subdirs[i].equals("code") ) {
                    File cls = new File( subdir, "classes" );
                    cls.mkdir();

                    File src = new File( subdir, "source" );
                    src.mkdir();
                }
            }

            // A minimal manifest: version 1.0 and enabled, so the Default package loads as
            // enabled.
            Manifest man = new Manifest( new Values() );
            man.setVersion( "1.0" );
            man.setEnabled( true );

            File manfile = new File( defaultDir, MANIFEST_V3_INIT );
            Coder coder = new XMLCoder(true);
            try {
                coder.writeToFile( manfile, man.getValues() );
            } catch (Exception e) {
                // A failed write is only logged; the Default directory is still used without a
                // manifest, and getManifest then returns an empty Manifest for it.
                JournalLogger.logError( 11,
                                        28,e.getMessage() + " (creating Default package)");
            }



        }
        
        // Flow support is initialized before any package is loaded, since loading creates flow
        // services.
        FlowManager.init();
        JournalLogger.logInfo( 2, 25);

        // The replicator and release manager are started only when online.
        if ( ! isOffline() ) {
            // initialize the replicator
            PackageReplicator.init();

            PackageReleaseManager.init();
        }
        // Marked running before packages load, so code reached during loading that calls init
        // again returns at the guard.
        gRunning = true;

        //
        // Services configuration section
        //
         
        gBackup = System.getProperty("watt.server.ns.backupNodes", "false").equals("true");
        // Each of these three flags is true only for the exact string true; any other value or an
        // absent property gives false.
        gGenerateServiceManifest = System.getProperty("watt.server.ns.generateServiceManifest", "false").equals("true");
        gUseServiceManifest = System.getProperty("watt.server.ns.useServiceManifest", "false").equals("true");

        // load Resources
        gResources = new Resources( Server.getResources() );
        
        // create package loader (load order)
        packageLoader = PackageLoaderFactory.createPackageLoader();
        
        // load manifests and start active packages
        gManifests = getAllManifests();
        // In quiesce mode the package handler runs at START_UP in place of loadPackages; the
        // manifests are still cached above.
        if(quiesceManager.isQuiesceMode()){
            quiesceHandler.quiesceAssets(IS_STATUS.START_UP);
        }else {
        loadPackages();
        }       
        // set current classloader in coders
        ClassLoader serverClassLoader = ServerClassLoader.getCurrent();
        // The coders and codec streams get the server class loader after loading, so decoding of
        // stored data resolves classes through it.
        IDataBinCoder.setClassLoader( serverClassLoader );
        IDataXMLCoder.setClassLoader( serverClassLoader );
        CodecObjectInputStream.setClassLoader( serverClassLoader );
        BinaryCodec.setClassLoader( serverClassLoader );
    }

    /** get packages load order
     *
     */
    public static String[]
    getLoadOrder()
    {
        // Fills the manifest cache on first use so the load order can be asked for before
        // loadPackages has run; packageLoader must already exist.
        if (gManifests == null) {
            gManifests = getAllManifests();
        }
        return packageLoader.getLoadOrder(gManifests);
    }

    /** get package container directory
     *
     */
    public static File
    getPackageDir()
    {
        return gPackDir;
    }

    /** get package object by name
     *
     */
    public static Package
    getPackage( String name )
    {
        return (Package)Namespace.current().getPackage( name );
    }

    public static Package
    getPackageIgnoreCase( String name )
    {
        // Linear scan in namespace order returning the first name that matches ignoring case, or
        // null; name must not be null.
        Package[] pkgs = getAllPackages();
        for ( int i=0; i < pkgs.length; i++ ) {
            String current = pkgs[i].getName();
            if ( name.equalsIgnoreCase( current ) ) {
                return pkgs[i];
            }
        }
        return null;
    }

    /** get all packages as array
     *
     */
    public static Package[]
    getAllPackages()
    {
        return (Package[])Namespace.current().getAllPackages();
    }

    /** load all packages
     *
     */
    public static void
    loadPackages()
    {
        // Loads every package in one pass through the package loader, passing the safe-boot and
        // offline flags; a missing or non-directory package root only logs a warning.
        JournalLogger.logInfo( 1, 28);
        if ( gPackDir.exists() && gPackDir.isDirectory() ) {

            // Manifests are reread from disk here, so changes made since init are picked up.
            gManifests = getAllManifests();

            packageLoader.loadPackages( gManifests, isSafeBoot, gOffline );

        } else {
            JournalLogger.logWarning( 2, 28);
        }
    }

    public static boolean
    loadPackage( String name )
    {
        // The overload chain fills in defaults: refresh false, loadPredecessors true, lockPackage
        // true and batch false.
        return loadPackage( name, false );
    }

    /** load a package
     *
     */
    public static boolean
    loadPackage( String name, boolean refresh )
    {
        return loadPackage(name, refresh, true);
    }

    public static boolean
    loadPackage( String name, boolean refresh, boolean loadPredecessors )
    {
        return loadPackage(name, refresh, loadPredecessors, true);
    }


    /**
     * Online errors go to the server log; offline, where that log may not be running, the stack
     * trace is printed instead.
     */
    private static void logError(Throwable t){
   		if(!gOffline)
         {
   			Server.logError(t);
         }else{
        	 t.printStackTrace();
         }
   	}
    
    private static void
    registerPluginConfig() {
        // Each subdirectory name under the offline plugins directory is treated as a package name
        // whose nsplugins.cnf is read.
        String pluginsDir = System.getProperty( "watt.server.packages.nsplugins.dir" );
        if ( pluginsDir != null ) {
            File dir = new File( pluginsDir );
            File[] children = dir.listFiles();
            if ( children != null ) {
                for ( File child : children ) {
                    if ( child.isDirectory() ) {
                        registerPluginConfig( child.getName() );
                    }
                }
            }
        }
    }

    /** register package node factories from plugin config
     *
     */

    private static void
    registerPluginConfig( String name )
    {
        // getPluginConfig gives null when there is no nsplugins.cnf. Each entry is either a
        // resolver plugin or a node plugin, and its class is created through the package's class
        // loader by createInstance.
        Vector v = getPluginConfig(name);
        if(v==null)
            return;
        for (int i=0; i<v.size(); i++) {
            Object obj = v.elementAt(i);
            if ( obj instanceof DependencyResolverPlugin ) {
                 DependencyResolverPlugin np = (DependencyResolverPlugin)obj;
               DependencyResolver nf = (DependencyResolver)createInstance( name, np.getResolverClass() );
                if ( nf != null ) {
                    // An existing registration for the same type only triggers a warning, and only
                    // online; the new resolver is registered regardless.
                    if ( DependencyResolverMaster.isResolverRegistered( nf.getNSType(), nf.getNSSubType() ) && !isOffline() ) {
                        JournalLogger.logWarning(27,28,name,name);
                    }
                    DependencyResolverMaster.registerResovler( nf.getNSType(), nf.getNSSubType(), nf);
                }
            } else if ( obj instanceof NSPlugin ) {
                    NSPlugin np = (NSPlugin)obj;
            // Node factories are registered with the package name so flushPackage can remove all
            // of a package's factories with unregisterFactory(name).
            NSPluginNodeFactory nf = (NSPluginNodeFactory)createInstance( name, np.getFactoryClass() );
            if ( nf != null ) {
                if ( NodeMaster.isFactoryRegistered( nf.getNSType() ) && !isOffline()) {
                    JournalLogger.logWarning(27,28,name,name);
                }
                        NodeMaster.registerFactory( nf.getNSType(), nf, name );
                        }
                }
        }
    }

    public static boolean
    loadPackagePartial( String name, NSName[] nsNames )
    {
        // Reloads chosen nodes of a package that is already in the namespace: license check, lock,
        // drop blank names, validate all names, reset the package class loader, then recreate the
        // nodes with unregisterFirst set. The finally block releases the lock and clears the
        // subscription removal signal only if they were taken. Example: names {null, a:b} are
        // reduced to {a:b} before validation.
        boolean triggerSubscription = false;

        Package pkg = getPackage( name );

        // A package not present in the namespace fails before any lock is taken.
        if ( pkg == null ) return false;

        ArrayList<String> missingNames = new ArrayList<String>();
        ArrayList<NSNode> duplicateNodes = new ArrayList<NSNode>();

        boolean lockPackage = false;

        try {

            // An unlicensed package fails here, still before locking.
            if ( ! PackageLicenseManager.loadPackage( name ) ) {
                return false;
            }

            // Fails when any other load or disable already holds this package's name.
            if ( ! lockPackages( name, null ) ) {
                return false;
            }
            lockPackage = true;

            // An empty list succeeds without reloading anything; the finally block still releases
            // the lock.
            if ( nsNames == null || nsNames.length < 1 ) {
                return true;
            }

            ArrayList<NSName> nsNameList = new ArrayList<NSName>(nsNames.length);
            for (int i=0; i<nsNames.length; ++i) {
                // Null and blank names are dropped; if none remain the call succeeds with nothing
                // reloaded.
                if ( nsNames[i]==null || "".equals(nsNames[i].toString().trim()) ) continue;
                nsNameList.add(nsNames[i]);
            }
            if (nsNames.length != nsNameList.size()) {
                nsNames = nsNameList.toArray(new NSName[0]);
                if ( nsNames.length < 1 ) {
                    return true;
                }
            }

            // Any missing name or any name owned by another package rejects the whole request, so
            // nothing is reloaded.
            if ( ! validatePartialNames( pkg, nsNames, missingNames, duplicateNodes ) ) {
                return false;
            }

            try {
                // The package's class loader is reset before nodes are recreated; an I/O failure
                // here aborts with false.
                ServerClassLoader.reset(name, true);
            } catch (IOException ex) {
                logError(ex);
                return false;
            }

            // Recorded before setting the signal so the finally block resets it only when it was
            // set.
            triggerSubscription = true;
            TriggerUtil.setRemoveSubscriptionSignal();

            // unregisterFirst makes loadNodes unregister each existing node before registering the
            // recreated one.
            loadServices( pkg, nsNames, true );

        } finally {

            if ( lockPackage ) {
                unlockPackages( name, null );
            }

            if ( triggerSubscription ) {
                TriggerUtil.resetRemoveSubscriptionSignal();
            }
        }

        return true;
    }

    public static boolean
    validatePartialNames( Package pkg, NSName[] nsNames, ArrayList<String> missingNames, ArrayList<NSNode> duplicateNodes )
    {
       // A name passes when a node with that exact NSName is read from the package, from
       // manifest.svc when enabled and otherwise from the file system. Missing names and nodes the
       // namespace assigns to another package are collected and logged, and either kind makes the
       // result false. Null or empty input passes.
       if ( nsNames == null || nsNames.length < 1 ) {
          return true;
       }

       Vector<NSNode> nodes = null;

       // Null result lists are replaced by local ones, so the checks still run but the caller sees
       // none of the collected names.
       if ( missingNames == null ) {
           missingNames = new ArrayList<String>();
       }
       if ( duplicateNodes == null ) {
           duplicateNodes = new ArrayList<NSNode>();
       }

       // The service manifest is consulted only when enabled; a null result means it could not be
       // read and the file system is scanned instead.
       if ( gUseServiceManifest ) {
           nodes = getServiceManifestNodes( pkg, nsNames );
       }

       if ( nodes == null ) {
           nodes = getFileSystemNodes( pkg, nsNames );
       }

       if ( nodes == null ) {
           for ( int i=0; i< nsNames.length; i++ ) {
                missingNames.add( nsNames[i].toString() );
           }
       } else {
           for ( int i=0; i < nsNames.length; i++ ) {
               boolean found = false;
               for ( int j=0; j < nodes.size(); j++ ) {
                   // A matching name counts as found even when it belongs to another package; such
                   // names are reported as duplicates, not as missing.
                   if ( nsNames[i].equals( nodes.elementAt(j).getNSName() ) ) {

                       NSNode currentNode = Namespace.current().getNode(nsNames[i]);
                       // A name that is not in the namespace yet, or already belongs to this
                       // package, is accepted.
                       if (currentNode != null && pkg != currentNode.getPackage()) {
                           duplicateNodes.add(currentNode);
                           found = true;
                       } else {
                           found = true;
                       }
                       break;
                   }
               }

               if ( ! found ) {
                   missingNames.add( nsNames[i].toString() );
               }
           }
       }

       // All missing names are logged as one message; each duplicate gets its own message naming
       // the package that owns it.
       if ( ! missingNames.isEmpty() || ! duplicateNodes.isEmpty() ) {
            // Log missing nodes from the list
           if ( !missingNames.isEmpty() ) {
               ServiceException se = new ServiceException(ServerExceptionBundle.class,ServerExceptionBundle.PKG_PARTIAL_LOAD_MISSING,null,new Object[] {pkg.getName(),missingNames.toString()});
               logError(se);
           }
           if ( !duplicateNodes.isEmpty() ) {
               for (int i=0; i<duplicateNodes.size(); ++i) {
                   ServiceException se = new ServiceException(ServerExceptionBundle.class,ServerExceptionBundle.PKG_PARTIAL_LOAD_ALREADY_LOADED,null,new Object[] {pkg.getName(),duplicateNodes.get(i).getNSName().toString(),duplicateNodes.get(i).getPackage().getName().toString()});
                   logError(se);
               }
           }
            return false;
       }

       return true;
    }


    public static boolean
    loadPackage( String name, boolean refresh, boolean loadPredecessors, boolean lockPackage )
    {
        // batch defaults to false, so startup services may run on a refresh.
        return loadPackage( name, refresh, loadPredecessors, lockPackage, false );
    }

    public static boolean
        loadPackage( String name, boolean refresh, boolean loadPredecessors, boolean lockPackage, boolean batch )
    {
        // Builds a new Package and PackageState, adds them to the namespace, applies the manifest
        // and loads nodes. With refresh, the package is first shut down and flushed; with refresh
        // and loadPredecessors, all its transitive predecessors from the loader graph are flushed
        // in reverse load order and reloaded in load order afterwards. Errors while building the
        // package are logged and the call still returns true once the license and lock checks
        // pass.
        Package pkg = null;
        PackageState pkgstate = null;
        Vector<String> allPreds = new Vector<String>();

        // The license check comes before locking, so an unlicensed package returns false holding
        // no lock.
        if ( ! PackageLicenseManager.loadPackage( name ) ) {
            return false;
        }

        // With refresh and loadPredecessors the lock set is the package plus every transitive
        // predecessor (getAllPredecessors includes the name itself); otherwise only the name is
        // locked. If any is already locked the call returns false.
        if ( lockPackage ) {
            if ( refresh && loadPredecessors ) {
                getAllPredecessors( name, allPreds );
            }

            if ( ! lockPackages( name, allPreds ) ) {
                return false;
            }

        }

        // The package's outbound password manager entry is dropped before reloading.
        OutboundPasswordAdministrator.removePkgPassMan( name );

        try {
            // Preload listeners run before anything is flushed; their exceptions are logged and do
            // not stop the load.
            runPackageListenersPreload( name );

            // The subscription removal signal stays set for the whole refresh and is reset in the
            // finally block.
            if ( refresh ) {
                TriggerUtil.setRemoveSubscriptionSignal();
            }

            // Walks the load order backwards so later packages are shut down before earlier ones;
            // each enabled package in the lock set, this one included, runs its shutdown services,
            // is flushed without removal and has its manifest reread into gManifests.
            if ( refresh && loadPredecessors ) {
                String[] order = getLoadOrder();
                for ( int i = order.length-1; i >= 0; i-- ) {
                    if ( allPreds.contains( order[i] ) &&
                         getPackage( order[i] ) != null && getPackage( order[i] ).getState().isEnabled() ) {
                        runShutdownServices( getPackage( order[i] ) );
                        // flush the package
                        flushPackage( getPackage( order[i] ) ,false);
                        // reload the manifest
                        getManifest( order[i], true );
                    }
                }
            }

            // flush the package
            Package p = getPackage( name );
            // A refresh without predecessors flushes only this package, if it is loaded.
            if ( refresh && !loadPredecessors && p!=null ) {
                runShutdownServices( p );
                flushPackage( p ,false);
                // reload the manifest
                getManifest( name, true );
            }

            // A fresh Package and PackageState are built on every call, refresh or not, and the
            // state is handed to the license manager before the package goes into the namespace.
            try {
                // create a package object
                pkg = new Package( name );
                // set up the state
                pkgstate = new PackageState( pkg );
                PackageLicenseManager.setPackageState( name, pkgstate );

                pkg.setState( pkgstate );

                if ( gResources.getPackageLibsDir( name ).exists() ) {
                    pkg.setPackageType( 2 );
                }

                // add it into the namespace
                Namespace.current().addPackage( pkg );
                // Factories registered here carry the package name, which flushPackage uses to
                // unregister them together.
                registerPluginConfig( name ); // make sure plugins are there

                // On refresh the manifest is always reread from disk and cached; otherwise the
                // cached one is used and disk is read only when none is cached.
                Manifest manifest = gManifests.get( name );
                if ( refresh ) {
                    // Reload manifest
                    manifest = getManifest( name, true );
                } else {
                    if ( manifest == null ) {
                        manifest = getManifest( name, true );
                    }
                }

                if ( manifest != null ) {
                    packageLoader.getLoadOrder(gManifests);
                    processPackageManifest( pkg, manifest );
                } else {
                    // create an empty manifest
                    manifest = new Manifest( new Values() );
                    // Reached only when reading an existing manifest file failed; the package gets
                    // an enabled version 1.0 manifest and is marked changed so it is saved below.
                    manifest.setVersion( "1.0" );
                    pkg.setManifest( manifest );
                    pkgstate.setEnabled( true );
                    pkg.setChanged(true);
                }

                // Do not run startup services during batch loads
                if ( ! batch ) {
                    // Startup services run here only on a refresh of an enabled package outside a
                    // batch; a first load leaves them to runStartupServices.
                    if ( refresh && pkg.isEnabled() ) {
                        runStartupServices( pkg );
                    }
                }

                // A package whose configuration changed during processing, such as one given a
                // default manifest, is saved to disk.
                if ( pkg.isChanged() ) {
                    savePackageConfiguration( pkg );
                }
            } catch (Throwable tr) {
                // Any Throwable while building the package is logged and the load continues to the
                // pub directory and successor steps.
                logError(tr);
            }

            // The pub directory is registered recursively with the dependency manager whether or
            // not the package is enabled.
            File pubDir = gResources.getPackagePubDir( name );
            registerPubDir(pubDir);

            // Only enabled packages log a loaded or reloaded debug message.
            if ( pkgstate.isEnabled() ) {
                if ( !refresh ) {
                    JournalLogger.logDebugPlus( 1, 32, 28, name );
                } else {
                    JournalLogger.logDebugPlus( 1, 33, 28, name );
                }
            }

            //Making sure successors are loaded only in case of package reload.
            if ( refresh && loadPredecessors ) {
                // The other locked packages are reloaded in forward load order, with refresh on,
                // predecessor handling off and locking off since this call already holds their
                // locks. Example: reloading B with lock set {B, C} and order [A, B, C] reloads C
                // after B.
                String[] order = getLoadOrder();
                for ( int i = 0; i < order.length; i++ ) {
                    if ( allPreds.contains( order[i] ) && !order[i].equals( name ) ) {
                        loadPackage( order[i], true, false, false );
                    }
                }
            }
        } finally {
            // Releases exactly the set taken above, even if a step threw.
            if ( lockPackage ) {
                unlockPackages( name, allPreds );
            }
            if ( refresh ) {
                TriggerUtil.resetRemoveSubscriptionSignal();
            }
        }

        // CSRF guard processing runs after the locks are released and only when no exception
        // escaped.
        CSRFGuardManager.processPackage(name);

        return true;
    }

    /**
     * Registers the given path with the dependency manager when it is non-null, even if it is not
     * a directory, then recurses into each subdirectory; plain files inside are not registered.
     */
    private static void registerPubDir(File pubDir) {
        if ( pubDir != null ) {
            ((NSDependencyManager)NSDependencyManager.current()).register(pubDir);
            if ( pubDir.isDirectory() == true ) {
                File[] subDirs = pubDir.listFiles(new FileFilter() {
                    public boolean accept(File f) {
                        return f.isDirectory();
                    }
                });
                if(subDirs != null) {
                  for(int i = 0;i<subDirs.length;i++) {
                      registerPubDir(subDirs[i]);
                  }
                }
            }
        }
    }

    /**
     * All-or-nothing under the Vector's monitor: with a non-empty predecessor set, every member
     * must be free and then all are added; otherwise only name is checked and added. Example: with
     * A locked, a request for {B, A} returns false and adds nothing.
     */
    private static boolean
    lockPackages( String name, Vector<String> allPreds )
    {
        synchronized (gPackagesLocked) {
            // With a non-empty set, name itself is not checked separately; callers pass sets built
            // by getAllPredecessors, which always contain it.
            if ( allPreds != null && allPreds.size() > 0 ) {
                for ( int i=0; i < allPreds.size(); i++ ) {
                    // Check if the package is already locked
                    if ( gPackagesLocked.contains( allPreds.elementAt(i) ) ) {
                        return false;
                    }
                }

                for ( int i=0; i < allPreds.size(); i++ ) {
                    gPackagesLocked.addElement( allPreds.elementAt(i) );
                }

                return true;
            }

            // Check if the package is already locked
            if ( gPackagesLocked.contains( name ) ) {
                return false;
            }

            gPackagesLocked.addElement( name );
            return true;
        }
    }

    /**
     * Mirrors lockPackages: removes every member of a non-empty set, or just name otherwise;
     * removeElement drops one occurrence per call.
     */
    private static void
    unlockPackages( String name, Vector<String> allPreds )
    {
        synchronized (gPackagesLocked) {
            if ( allPreds != null && allPreds.size() > 0 ) {
               for ( int i=0; i < allPreds.size(); i++ ) {
                   gPackagesLocked.removeElement( allPreds.elementAt(i) );
               }
            } else {
               gPackagesLocked.removeElement( name );
            }
        }
    }

    /**
     * Depth-first walk that adds name first and then each predecessor not yet seen; the contains
     * checks stop cycles. Example: A has predecessors [B] and B has [C, A] gives [A, B, C].
     */
    public static void
    getAllPredecessors( String name, Vector<String> allPreds )
    {
        if( !allPreds.contains( name ) ) {
            allPreds.add(name);
        }

        String[] preds = getPredecessors( name );
        if( preds != null ) {
            for( int i=0; i < preds.length; i++ ) {
                if ( ! allPreds.contains( preds[i] ) ) {
                    getAllPredecessors( preds[i], allPreds );
                }
            }
        }
    }

    /**
     * The package's own manifest is kept if it already has one. The hidden and enabled flags come
     * from the manifest, and nodes and access entries are loaded when the package is enabled or
     * the manager is offline. Errors recorded while the manifest was read are copied into the
     * package state as not-loaded entries.
     */
    static void
    processPackageManifest( Package pkg, Manifest aManifest )
    {
        if ( aManifest == null ) return;

        Manifest manifest = aManifest;
        PackageState pkgstate = pkg.getState();

        // set the manifest
        if ( pkg.getManifest() == null ) pkg.setManifest( manifest );

        // package hidden?
        String hidden = (String)manifest.getProperty( "hidden" );
        // Only the value yes, ignoring case, hides the package; any other value leaves hidden
        // unchanged.
        if ( hidden != null && hidden.equalsIgnoreCase( "yes" ) ) {
            pkgstate.setHidden( true );
        }

        // package enabled ?
        pkgstate.setEnabled( manifest.isEnabled() );
        // Offline runs load nodes even for disabled packages.
        if ( manifest.isEnabled() || isOffline() ) {
            // conditional enabling
            loadServices( pkg );
            readAccessEntries( pkg );
        }

        // merge in any error from the manifest load
        Hashtable errs = aManifest.getErrors();
        // Each error is removed from the manifest's table after copying, so a later call does not
        // record it again.
        if ( errs != null ) {
            Enumeration en = errs.keys();
            while ( en.hasMoreElements() ) {
                String key = (String)en.nextElement();
                pkgstate.setNotLoaded( key, (String)errs.get(key) );

                // remove entries which already have an error flag set
                errs.remove( key );
            }
        }
    }

    /**
     * Reads the comma separated list of packages to deploy in offline mode
     */
    static void
    getPackagesToDeploy()
    {
        // Offline deploy list from a comma-separated property; tokens are not trimmed, so A, B
        // yields A and a name with a leading space.
        String pkgs = System.getProperty( "watt.server.deployer.packages" );
        if (pkgs == null) {
            return;
        }

        pkgsToDeploy = new HashSet<String>();
        StringTokenizer tokens = new StringTokenizer(pkgs, ",");
        while (tokens.hasMoreTokens()) {
            pkgsToDeploy.add(tokens.nextToken());
        }
    }

    /**
     * When we load services, we first register the directories to facilitate wild-carded imports.
     * We then load any service nodes in said directory.
     */
    static public void
    loadServices( Package pkg )
    {
        // Loads every node of the package without unregistering anything first.
        loadServices( pkg, null, false);
    }

    // Unregister first is used when a partial package load is requested
    static private void
    loadServices( Package pkg, NSName[] nsNames, boolean unregisterFirst)
    {
        // Folders are created before nodes so each node's interface exists. Nodes come from
        // manifest.svc when enabled and readable, otherwise from the file system, and are sorted
        // by orderNodes before registration.
        loadFolders( pkg );
        Vector nodes = null;

        if ( gUseServiceManifest ) {
            nodes = getServiceManifestNodes( pkg, nsNames );
            orderNodes( nodes );
        }

        // Fallback to the file system; only this path writes a new manifest.svc when generation is
        // on, so a manifest-derived list is never rewritten.
        if ( nodes == null ) {
            nodes = getFileSystemNodes( pkg, nsNames );

            if (nodes == null) {
                return;
            }

            orderNodes( nodes );

            if ( gGenerateServiceManifest ) {
                generateServiceManifest( pkg, nodes );
            }
        }

        // unregisterFirst is true only for partial reloads.
        loadNodes( pkg, nodes, unregisterFirst );
    }

    /**
     * Returns the nodes listed in the package's manifest.svc, limited to nsNames when given, or
     * null when the file is missing or unreadable so callers fall back to the file system.
     * Properties order is hash order, so callers sort the result.
     */
    static private Vector<NSNode>
    getServiceManifestNodes( Package pkg, NSName[] nsNames )
    {
        // Vector to hold all the new Node objects that have been load from this service manifest
        Vector<NSNode> newNodeList = new Vector<NSNode>();

        PackageStore store = pkg.getStore();
        File configDir = store.getPackageDir();
        File manifestFile = new File( configDir, MANIFEST_SVC );

        Properties properties = new Properties();

        try {
            // FileNotFoundException is caught before the general IOException, so a missing file
            // returns null and only other read errors delete the manifest.
            properties.load( new FileInputStream( manifestFile ) );

            Enumeration names = properties.propertyNames();

            try {
                while ( names.hasMoreElements() ) {
                    String name = (String)names.nextElement();
                    String fileName = properties.getProperty( name );
                    // The ndf path is resolved against the package's ns directory; getNode uses it
                    // only to test writability.
                    File file = new File( store.nsDir, fileName );

                    NSName nsName = NSName.create( name );
                    NSNode newnode = null;
                    // Names are compared as strings; a listed node that is not requested is
                    // skipped without being created.
                    if ( nsNames != null && nsNames.length > 0 ) {
                        // User specified subset of nodes to load
                        for ( int i=0; i < nsNames.length; i++ ) {
                            if ( nsName.toString().equals( nsNames[i].toString() ) ) {
                                newnode = getNode (file, pkg, store, nsName);
                                break;
                            }
                        }
                    } else {
                       // Loading all the nodes in the package
                       newnode = getNode (file, pkg, store, nsName);
                    }

                    if (newnode != null) {
                        newNodeList.add( newnode );
                    }
                }
                return newNodeList;
            } catch (ServiceSetupException e) {
                // A node that fails to build stops the scan; the nodes gathered so far are
                // returned, not null, so no file system fallback happens.
                logError(e);
                return newNodeList;
            }
        } catch (FileNotFoundException e) {
            // Graceful exit, we want to indicate service manifest does not exist
        } catch (IOException e) {
           // General error, delete manifest
           if ( manifestFile.exists() ) {
              manifestFile.delete();
           }
        }

        // Null tells callers that the manifest could not be used.
        return null;
    }

    /**
     * Writes one property per node, full name to relative ndf path. A FileNotFoundException is
     * ignored; any other write error deletes the partly written file so it is not read later.
     */
    static private void
    generateServiceManifest( Package pkg, Vector<NSNode> nodeList )
    {
        PackageStore store = pkg.getStore();
        File configDir = store.getPackageDir();
        File manifestFile = new File( configDir, MANIFEST_SVC );

        Properties properties = new Properties();

        try {
            for ( int i=0; i < nodeList.size(); i++ ) {
                NSNode node = nodeList.get( i );
                NSName nsName = node.getNSName();
                // Path of the node's directory, turned into a relative ndf path by
                // getRelativePath.
                File file = store.getNodePath( nsName );
                String path = getRelativePath( store.getNSDir(), file );
                properties.setProperty( nsName.toString(), path );
            }

            properties.store( new FileOutputStream( manifestFile ), SERVICE_MANIFEST );
        }  catch (FileNotFoundException e) {
           // Graceful exit, we do not care if we can not write the file
        } catch (IOException e) {
           // General error, delete manifest
           if ( manifestFile.exists() ) {
              manifestFile.delete();
           }
        }
    }

    /**
     * No-op for a null package or a missing file.
     */
    public static void
    deleteServiceManifest( Package pkg )
    {
       if ( pkg == null ) {
           return;
       }

       PackageStore store = pkg.getStore();
       File configDir = store.getPackageDir();
       File manifestFile = new File( configDir, MANIFEST_SVC );

       if ( manifestFile.exists() ) {
               manifestFile.delete();
       }
    }

    // Returns the path to the NDF file, relative to the ns directory
    static private String
    getRelativePath( File nsDir, File ndfFile )
    {
        // Strips the ns directory prefix, prepends a dot, appends node.ndf and converts
        // backslashes to slashes. Example: ns dir /p/ns and node directory /p/ns/a/b/svc give
        // ./a/b/svc/node.ndf.
        int len = nsDir.toString().length();
        String path = ndfFile.toString().substring( len );
        path = '.' + path + '\\' + "node.ndf";
        path = path.replace( '\\', '/' );

        return path;
    }

    /**
     * Returns the nodes of a package, read from the service manifest if present,
     * otherwise from the file system.
     */
    static public Vector<NSNode>
    getNodes( Package pkg )
    {
        // Tries manifest.svc even when gUseServiceManifest is off, then the file system; nodes are
        // created but neither sorted nor registered.
        Vector<NSNode> newNodeList = getServiceManifestNodes( pkg, null );
        if ( newNodeList == null ) {
            newNodeList = getFileSystemNodes( pkg, null );
        }

        return newNodeList;
    }

    /**
     * Sorts nodes by score: services, records, fields and schemas -1; the four listed adapter
     * classes 0 to 3 in list order; triggers 4; anything else 5. Collections.sort is stable, so
     * equal scores keep their order. Example: [trigger, service, ListenerNode] becomes [service,
     * ListenerNode, trigger].
     */
    static private void
    orderNodes( Vector nodes )
    {
        if ( nodes == null ) return;

        // Matched by exact class name, so subclasses of these classes get the score of their
        // instanceof category instead.
        final String[] LOAD_ORDER = {
                "com.wm.pkg.art.ns.ConnectionDataNode",
                "com.wm.pkg.art.ns.ListenerNode",
                "com.wm.pkg.art.ns.NotificationNode",
                "com.wm.pkg.art.ns.AdapterServiceNode"
        };

        java.util.Comparator comp = new java.util.Comparator() {
            // The class name test runs first, so a listed class keeps its list index even if it is
            // also one of the instanceof types.
            protected int getScore( Object obj ) {
                String className = obj.getClass().getName();
                for ( int loi = 0; loi < LOAD_ORDER.length; loi++ ) {
                    if ( className.equals( LOAD_ORDER[loi] ) ) {
                        return loi;
                    }
                }

                if ((obj instanceof BaseService) ||
                    (obj instanceof com.wm.lang.ns.NSRecord) ||
                    (obj instanceof com.wm.lang.ns.NSField) ||
                    (obj instanceof com.wm.lang.ns.NSSchema) ) {
                    return -1;
                } else if (obj instanceof com.wm.lang.ns.NSTrigger) {
                    return LOAD_ORDER.length;
                }
                        return LOAD_ORDER.length + 1;

            }

            public int
            compare( Object o1, Object o2 )
            {
                int s1 = getScore( o1 );
                int s2 = getScore( o2 );
                // Scores lie between -1 and 5, so the subtraction cannot overflow.
                return s1 - s2;
            }
        };

        java.util.Collections.sort( nodes, comp );
    }

    /**
     * Registers each node by type, logging and skipping any that throws ServiceSetupException.
     * Services, records, fields and schemas go through their register methods; other nodes are put
     * only when no other package owns the name. If a publishable record was loaded while the
     * server runs, triggers waiting for missing document types are re-registered once at the end.
     */
    static private void
    loadNodes( Package pkg, Vector nodes, boolean unregisterFirst )
    {
        JournalLogger.logInfo( 5, 28, pkg.getName() );
        PackageState pkgstate = pkg.getState();
        boolean hasNewPublishableDocumentTypes = false;
        
        Enumeration enumvar = nodes.elements();
        while ( enumvar.hasMoreElements() ) {
            NSNode newnode = (NSNode)enumvar.nextElement();

            try {
                // For partial reloads the existing registration is removed first; a trigger's
                // execute-enabled flag is read before unregister and restored afterwards, only
                // when it was true.
                if ( unregisterFirst ) {
                    boolean triggerExecutable = false;
                    if(newnode instanceof Trigger) {
                       triggerExecutable = ((Trigger) newnode).getExecuteEnabled();
                    }
                    
                    newnode.unregister();
                    
                    if(triggerExecutable) {
                       ((Trigger)newnode).setExecuteEnabled(triggerExecutable);
                    }
                }
                
                // Service registration throws when another package owns the name or the service
                // type differs, which this loop catches and logs.
                if ( newnode instanceof BaseService ) {
                    registerBaseService( pkg,(BaseService)newnode );
                } else if ( newnode instanceof NSRecord ) {
                    // Publishable records registered while the server runs set the flag that
                    // re-registers triggers after the loop.
                    registerRecord( pkg,(NSRecord)newnode );
                    // Prepare to re-load any triggers that may have a dependency on these publishable doc types
                    if (Server.isRunning() && ((NSRecord)newnode).isPublishable()) {
                        hasNewPublishableDocumentTypes = true;
                    }                   
                } else if (newnode instanceof NSField) {
                    registerField( pkg, (NSField)newnode );
                } else if (newnode instanceof NSSchema) {
                    registerSchema( pkg, (NSSchema)newnode );
                } else if (newnode instanceof NSWSDescriptor) {
                    // before we expose them, make sure the matching combinations 
                    //  of binding style/encoding are deployed to Axis.
                    if (!isOffline()) {
                        // Online, the web service descriptor is deployed to the stack before it
                        // goes into the namespace; a deployment failure is logged and the
                        // descriptor is still registered.
                        try {
                            WSStackDeploymentUtils.deployWSDToAxis((NSWSDescriptor)newnode);
                        } catch (Exception ex) {
                            JournalLogger.logError(9998, 141, ex.getMessage());
                            logError(ex);
                        }
                    }
                    // A name already owned by another package is recorded as not loaded for this
                    // package and logged; otherwise the descriptor is put and recorded as loaded
                    // with type OTHER.
                    NSNode loadedNode = Namespace.current().getNode(newnode.getNSName());                    
                    Package pkg2 = null;                                    
                    if (loadedNode != null) {
                        pkg2 = getPackage(loadedNode.getPackage().getName());                    
                    }
                    if ((loadedNode != null) && (! pkg.equals(pkg2))) {
                        Object[] args = { pkg2.getName() };
                        ServiceSetupException sse = new ServiceSetupException(ServiceSetupExceptionBundle.class, ServiceSetupExceptionBundle.SVC_ALREADY_REGISTERED, "", args );
                        pkgstate.setRecordSchemaNotLoaded( newnode.getNSName(), sse.getMessage() );
                        JournalLogger.logError(41,
                                               28,
                                               newnode.getNSName(),
                                               sse.getLocalizedMessage() );
                    } else {
                        Namespace.current().putNode( newnode, false, pkg );
                        pkgstate.setLoaded( newnode.getNSName().getFullName(), PackageState.NodeType.OTHER );
                    }
                } else {
                    // check if another package has already instantiated this node.
                    NSNode loadedNode = Namespace.current().getNode(newnode.getNSName());                    
                    Package pkg2 = null;                
                    if (loadedNode != null) {                    
                        pkg2 = getPackage(loadedNode.getPackage().getName());
                    }
                    if ((loadedNode != null) && (! pkg.equals(pkg2))) {
                        Object[] args = { pkg2.getName() };
                        ServiceSetupException sse = new ServiceSetupException(ServiceSetupExceptionBundle.class, ServiceSetupExceptionBundle.SVC_ALREADY_REGISTERED, "", args );
                        pkgstate.setRecordSchemaNotLoaded( newnode.getNSName(), sse.getMessage() );                    
                        JournalLogger.logError(41,
                                               28,
                                               newnode.getNSName(), 
                                               sse.getLocalizedMessage() );                                   
                    } else {
                         // Same ownership rule as descriptors, for every node type not handled
                         // above.
                         Namespace.current().putNode( newnode, false, pkg );
                    pkgstate.setLoaded( newnode.getNSName().getFullName(),PackageState.NodeType.OTHER);
                    }
                }
            } catch (ServiceSetupException e) {
                logError(e);
            }           
        }
        // If any new publishable document types have been loaded then re-register any triggers that may need to be stitched against these new types.
        if (hasNewPublishableDocumentTypes) {
            // Runs once after the loop, however many publishable records were loaded.
            TriggerManager.getDefault().reregisterAssociatedTriggers(Trigger.ErrorType.PDT_DOES_NOT_EXIST);            
        }
    }

    // Returns the nodes loaded from the file system
    static private Vector<NSNode>
    getFileSystemNodes( Package pkg, NSName[] nsNames )
    {
        // Vector to hold all the new Node objects that have been load from this file system
        Vector<NSNode> newNodeList = new Vector<NSNode>();

        // Walks the ns directory listing, split into folder and node name at the last slash, and
        // creates a node for each node.ndf found, limited to nsNames when given. Never returns
        // null; an unreadable directory gives an empty list.
        PackageStore store = pkg.getStore();
        File ns = store.getNSDir();

        Hashtable h = gFileUtil.getDirectoryContents( ns );
        if ( h == null ) {
            return newNodeList;
        }

        Enumeration enumvar = h.keys();
        while ( enumvar.hasMoreElements() ) {
            String dir = (String)enumvar.nextElement();
            String nam = dir;
            String ifc;
            String node;
            // Example: key a/b/svc gives folder a.b and node svc; a key without a slash, or with a
            // slash only at position 0, gives an empty folder name.
            int x = nam.lastIndexOf( "/" );
            if ( x > 0 ) {
                ifc = nam.substring( 0, x );
                ifc = ifc.replace( '/','.' );
                node = nam.substring( x+1 );
            } else {
                ifc = "";
                node = nam;
            }
            File[] fils = (File[])h.get( dir );
            if ( fils != null ) {
                for ( int i = 0; i < fils.length; i++ ) {
                    String fname = fils[i].getName();

                    try {
                        // Only node.ndf files describe nodes; other files in the folder are
                        // ignored.
                        if ( fname.equals( "node.ndf" ) ) {
                            // Is the id in the list of ids?
                            NSName sn = NSName.create( ifc, node );
                            NSNode newnode = null;
                            // A subset request compares full names as strings and stops at the
                            // first match.
                            if ( nsNames != null && nsNames.length > 0 ) {
                                // User specified subset of nodes to load
                                for ( int j=0; j<nsNames.length; j++ ) {
                                   if ( sn.toString().equals( nsNames[j].toString() ) ) {
                                      newnode = getNode( fils[i], pkg, store, sn );
                                      break;
                                   }
                                }
                            } else {
                               // Loading all the nodes in the package
                               newnode = getNode( fils[i], pkg, store, sn );
                            }

                            if (newnode != null) {
                               newNodeList.add( newnode );
                            }
                        }
                    } catch (ServiceSetupException e) {
                        logError(e);
                    }
                }
            }
        }

        return newNodeList;
    }

    /**
     * Creates the node from the store's description, then sets its namespace lock: if the ndf file
     * or any existing persisted file of the node is not writable, the node is locked for the
     * system user; otherwise any system lock is released. Returns null when no node could be
     * created or it has no package.
     */
    static private NSNode getNode(File file, Package pkg, PackageStore store, NSName nsName)
                          throws ServiceSetupException {
       Values nodeVals = Values.use( store.getDescription(nsName) );
       NSNode newnode = createNode( pkg, nsName, nodeVals);
       if(newnode == null) {
          return null;
       }
       // Persisted files are checked only while everything seen so far is writable; the first
       // read-only existing file ends the loop.
       boolean hasReadOnly = !file.canWrite();
       if (!hasReadOnly && newnode instanceof HasPersistedFiles) {
          HasPersistedFiles pers = ((HasPersistedFiles)newnode);
          List persistedFiles = pers.getPersistedFiles();
          if (persistedFiles != null){
                     Iterator it = persistedFiles.iterator();
                     while (!hasReadOnly && it.hasNext()){
                        File pfile = (File)it.next();
                        hasReadOnly = pfile.exists() && !pfile.canWrite();
                     }
          }

       }       
       
       if(hasReadOnly)
          NSLockManager.lock(newnode.getNSName().getFullName(), "WM_NS_SYSTEM_USER", ServerAPI.getServerName());
       else 
          NSLockManager.systemUnLock(newnode.getNSName().getFullName(),false);       
       
       // A node created without a package is dropped quietly.
       if ( newnode == null || newnode.getPackage() == null ) {
          return null; // it's not an error if the node was not created
       }
       return newnode;
    }

    /**
     * Creates an Interface for every folder that holds a node.idf file, unless a node with that
     * name already exists, so a folder shared by several packages is put only by the first one
     * loaded. Example: key a/b gives folder a.b. Failures are logged per folder.
     */
    static private void
    loadFolders( Package pkg )
    {
        PackageStore store = pkg.getStore();
        File ns = store.getNSDir();

        // get directory as Hash
        Hashtable h = gFileUtil.getDirectoryContents( ns );
        if ( h == null ) {
            return;
        }

        // iterate over directories to load folders
        Enumeration enumvar = h.keys();
        while ( enumvar.hasMoreElements() ) {

            String dir = (String)enumvar.nextElement();
            String nam = dir;
            String ifc;
            String node;

            int x = nam.lastIndexOf( "/" );
            if ( x > 0 ) {
                ifc = nam.substring( 0, x );
                ifc = ifc.replace( '/','.' );
                node = nam.substring( x+1 );
            } else {
                ifc = "";
                node = nam;
            }

            // run through the files on this level
            File[] fils = (File[])h.get( dir );
            if ( fils != null ) {
                for ( int i = 0; i < fils.length; i++ ) {
                    String fname = fils[i].getName();

                    // node.idf marks a folder; a top-level folder has an empty prefix and is named
                    // by its own name alone.
                    if ( fname.equals( "node.idf" ) ) {
                        NSName sn;
                        if ( ifc.length() == 0 ) {
                            sn = NSName.create( node );
                        } else {
                            sn = NSName.create( Strings.cat( ifc, ".", node ) );
                        }
                        try {
                            Interface newIfc = new Interface( sn );
                            if ( Namespace.current().nodeExists( sn) == false ) {
                                Namespace.current().putNode( newIfc, false, pkg );
                            }
                        } catch ( Exception e ) {
                            logError( e );
                        }
                    }
                }
            }
        }
    }

    /**
     * A publishable record whose broker event type already resolves to an existing node, or a name
     * owned by another package, is recorded as not loaded and logged without throwing. Only a
     * failure inside putNode marks it not loaded, logs and throws.
     */
    public static void
    registerRecord( Package pkg,NSRecord newnode )
        throws ServiceSetupException
    {
        PackageState pkgstate = pkg.getState();
        NSName sn = newnode.getNSName();
        // Checked before the ownership test, so an event type clash is reported even for a record
        // of this same package.
        if (isDuplicateEventTypeDef(newnode)){         
             Name n = newnode.getEventDescription().getBrokerEventTypeName();
             NSName testnsname = EventTypeRegistry.current().resolve(n);
             Object[] args = { sn , n, testnsname};           
             
             ServiceSetupException sse = new ServiceSetupException(ServiceSetupExceptionBundle.class, ServiceSetupExceptionBundle.DUPE_EVENT_TYPE_NAME, "", args);                
             pkgstate.setRecordSchemaNotLoaded( sn, sse.getMessage() );    
             JournalLogger.logError(36,
                                    28,
                                    args );
             return;
        }       
        
        NSNode loadedNode = Namespace.current().getNode(sn);
        if ((loadedNode != null) && (! loadedNode.getPackage().getName().equals(pkg.getName()))) {
            Object[] args = { loadedNode.getPackage().getName() };
            ServiceSetupException sse = new ServiceSetupException(ServiceSetupExceptionBundle.class, ServiceSetupExceptionBundle.SVC_ALREADY_REGISTERED, "", args );            
            pkgstate.setRecordSchemaNotLoaded( sn, sse.getMessage() );          
            JournalLogger.logError(39,
                                   28, sn,  sse.getLocalizedMessage() );           
            return;
        } else {
            // The same package may register the name again; putNode is called without an ownership
            // error.
            try {
                  Namespace.current().putNode( newnode, false, pkg );
                  pkgstate.setRecordSchemaLoaded( sn );
            } catch (Exception e) {
                  pkgstate.setRecordSchemaNotLoaded( sn, e.getLocalizedMessage() );
                  logError(e);
                  throw new ServiceSetupException(e);
            }
        }
    }

    /**
     * Same ownership rule as registerRecord, without the event type check; a name owned by another
     * package is recorded and logged, not thrown.
     */
    public static void
    registerField( Package pkg, NSField newnode )
        throws ServiceSetupException
    {
        PackageState pkgstate = pkg.getState();
        NSName sn = newnode.getNSName();
        NSNode loadedNode = Namespace.current().getNode(sn);
        if ((loadedNode != null) && (! loadedNode.getPackage().getName().equals(pkg.getName()))) {
            Object[] args = { loadedNode.getPackage().getName() };
            ServiceSetupException sse = new ServiceSetupException(ServiceSetupExceptionBundle.class, ServiceSetupExceptionBundle.SVC_ALREADY_REGISTERED, "", args);
            pkgstate.setRecordSchemaNotLoaded( sn, sse.getMessage() );
            JournalLogger.logError(39,
                                   28, 
                                   sn, 
                                   sse.getLocalizedMessage() );                         
            return;
        } else {
            try {
                Namespace.current().putNode( newnode, false, pkg );
                pkgstate.setRecordSchemaLoaded( sn );
            } catch (Exception e) {
                pkgstate.setRecordSchemaNotLoaded( sn, e.getLocalizedMessage() );
                logError(e);
                throw new ServiceSetupException(e);
            }
        }
    }

    /**
     * Ownership is tested by comparing the Package objects, the owner found by name through
     * getPackage; a clash is recorded and logged, not thrown.
     */
    public static void
    registerSchema( Package pkg, NSSchema newnode )
        throws ServiceSetupException
    {
      PackageState pkgstate = pkg.getState();
      NSName sn = newnode.getNSName();
      NSNode loadedNode = Namespace.current().getNode(sn);
      Package pkg2 = null;      
      if (loadedNode != null) {          
          pkg2 = getPackage(loadedNode.getPackage().getName());                    
      }
      if ((loadedNode != null) && (! pkg.equals(pkg2))) {
          Object[] args = { pkg2.getName() };
          ServiceSetupException sse = new ServiceSetupException(ServiceSetupExceptionBundle.class, ServiceSetupExceptionBundle.SVC_ALREADY_REGISTERED, "", args );          
          pkgstate.setRecordSchemaNotLoaded( newnode.getNSName(), sse.getMessage() );
          JournalLogger.logError(40,
                                 28, 
                                 sn,
                                 sse.getLocalizedMessage() );   
      } else {
          Namespace.current().putNode( newnode, false, pkg );
          pkgstate.setRecordSchemaLoaded( sn );
      }
    }

    
    /**
     * Checks whether a publishable NSRecord uses an event type name
     * that already resolves to an existing node.
     */
    private static boolean isDuplicateEventTypeDef(NSRecord nsrec){
        
        //Only publishable document types have an event type
        if ( !nsrec.isPublishable() ){
            return false;
        } 
        
        // A null resolution means the event type name is not registered, so there is no clash.
        Name n = nsrec.getEventDescription().getBrokerEventTypeName();
        NSName testnsname = EventTypeRegistry.current().resolve(n);

        if ( testnsname == null ){
            return false; 
        }       
        
        // Any existing node that the name resolves to counts, whatever package it is in.
        if ( Namespace.current().nodeExists(testnsname)){
            return true;             
        }           
        
        return false;
    }
    /**
     * Scan the requested directory for .access files
     * and load them into the package pub to set the ACL.
     */
    static void
    readAccessEntries( Package pkg )
    {
        // Starts at the package's pub directory and walks its whole tree.
        File pubDir = pkg.getStore().getPubDir();
        readAccessEntry( pkg, pubDir );        
    }
    
    /**
     * Recurses through directories; in each file named .access, ignoring case, every line whose
     * first token names a file and whose second token is present adds that ACL entry to the
     * package. Example: line index.html Developers in pub/docs/.access adds the canonical pub/docs
     * path plus /index.html with Developers. Read errors leave the entries read so far in place.
     */
    static void
    readAccessEntry(Package pkg, File dir){
        // if our directory is not null and it is a directory, traverse recursively
        // otherwise, if the file name is .access, read the file contents.
        if( dir != null && dir.isDirectory() ) {        	
            String[] files = dir.list();
            if ( files.length > 0 ) {
                // build the public repository from the entries.
                for ( int i = 0; i < files.length; i++ ) {
                    File dirFile = new File(dir, files[i]);
                    readAccessEntry( pkg, dirFile);
                }
            }      
        } else if(dir.isFile() && ".access".equalsIgnoreCase(dir.getName())) {
            // have .access file, load into pub.
            try {
                String parent = dir.getParent();
                File parentFile = new File( parent );
                parent = parentFile.getCanonicalPath();
                // The file's encoding is detected per file and mapped to a Java charset name
                // before reading.
                final String charset = com.wm.util.EncUtil.detectEncoding(dir);
                final String fileEncoding = javax.mail.internet.MimeUtility.javaCharset(charset);
                final InputStreamReader isr = new InputStreamReader(new FileInputStream(dir), fileEncoding);
                BufferedReader r = new BufferedReader(isr);
                String line;
                while((line = r.readLine()) != null) {
                    StringTokenizer st = new StringTokenizer(line);
                    // Blank lines have no tokens and are skipped.
                    if ( st.countTokens() < 1 ) {
                        continue;
                    }
                    // build the full path of the file the ACL applies to
                    String file = null;
                    // On case-insensitive file systems the full path is upper-cased so ACL lookups
                    // match regardless of case.
                    if ( FileUtil.isFileSystemCaseSensitive ) {
                        file = Strings.cat( parent, File.separator, st.nextToken() );
                    } else {
                        file = Strings.cat( parent, File.separator, st.nextToken() ).toUpperCase();
                    }
                    
                    // A line with only a file name adds nothing.
                    if ( st.hasMoreElements() ) {
                        String list = st.nextToken();
                        pkg.addPublicACLFile( file, list );
                    }
                }
                r.close();
                r = null;
                parentFile = null;
                dir = null;
            } catch ( IOException e ) {
                // unreadable .access files are ignored
            }
        
        }        	
    }    

    /**
     * Flushes without removing the package from the namespace and without forcing lock removal.
     */
    public static synchronized void
    flushPackage( Package pkg )
    {
       Vector pkgnodes = Namespace.current().getNodes(pkg);
       flushPackage(pkg, false, false, pkgnodes);
    }

    /**
     * With remove set, the package is also deleted from the namespace and the manifest cache, and
     * node locks are removed.
     */
    public static void
    flushPackage( Package pkg, boolean remove )
    {
       Vector pkgnodes = Namespace.current().getNodes(pkg);
       flushPackage(pkg, remove, false, pkgnodes);
    }

    /**
     * removeLocks = true should only be used on a package
     * that is about to be uninstalled.
     */
    public static synchronized void
    flushPackage( Package pkg, boolean remove, boolean removeLocks, Vector pkgnodes )
    {
       // Fires preunload listeners, removes the package's listeners and URL aliases, drops and
       // resets its class loader, then unregisters its nodes in reverse sorted order so triggers
       // and adapter nodes go before the services and records they may use. Finally its factories
       // are unregistered, the package is removed when asked, and postunload listeners run. A null
       // package is logged and ignored.
       JournalLogger.logInfo( 42, 28, pkg == null ? "null" : pkg.getName() );
       if (pkg == null) return;
									 
       runPackageListenersPreunload( pkg.getName() );  
       
       // The node list passed in is replaced by a fresh read from the namespace.
       pkgnodes = Namespace.current().getNodes(pkg);
       ListenerAdmin.removePackage(pkg);
       URLAliasAdmin.removePackage(pkg);

       PackageState pkgstate = pkg.getState();
       // The class loader is dropped before nodes are deleted.
       ServerClassLoader.delPackage(pkg.getName());
       ServerClassLoader.reset( pkg.getName() );

       orderNodes( pkgnodes );
       OutboundPasswordAdministrator.removePkgPassMan( pkg.getName() );

       if ( pkgnodes != null ) {
           // Walking the sorted list from the end reverses the load order of orderNodes.
           for ( int i = pkgnodes.size()-1; i >=0; i-- ) {              
              NSNode node = (NSNode)pkgnodes.elementAt(i);
              if ( node != null ) {
                  //unregister using NSNode's name rather than node object itself
                  //node might have been loaded by different packages also
                  //as error.   
                  NSName nsname = node.getNSName();
                 
                  NSNode loadedNode = Namespace.current().getNode(nsname);
                  
                  // A node the namespace now assigns to another package is skipped, so a clashing
                  // copy in this package's list never deletes the other package's node.
                  if ((loadedNode == null) || (loadedNode.getPackage().getName().equals(pkg.getName()))) {
                      // Unlock and unregister the node
                      // More on removeLocks parameter in method description above.
                     if (remove  || removeLocks)
                        NSLockManager.systemUnLock(nsname.getFullName(), true);
                     else					 
        	            NSLockManager.systemUnLock(nsname.getFullName(), false);
              
                      // Both loaded and not-loaded records for the node are cleared so a reload
                      // starts clean.
                      if ( pkgstate.isLoaded(nsname) ) {
                          pkgstate.removeLoaded(nsname);
                      }
                      if ( pkgstate.isNotLoaded(nsname) ) {
                          pkgstate.removeNotLoaded(nsname);
                      }
                      // Web service descriptors are undeployed from the stack first; a failure is
                      // logged and the node is still deleted.
                      if (node.getNodeTypeObj().equals(NSWSDescriptor.TYPE)) {
                          try {
                            WSStackDeploymentUtils.undeployWSDFromAxis( (NSWSDescriptor)node );
                          } catch (ServiceException e){
                            logError(e);
                          }
                      }
                      // Non-permanent delete: the node leaves the namespace and the info log for
                      // permanent deletes is not written.
                      deleteService(nsname, false);
                  }
              }
           }
       }

       // Removes the factories registerPluginConfig registered under this package's name.
       NodeMaster.unregisterFactory(pkg.getName());

       // Only a removing flush drops the package from the namespace and the manifest cache;
       // otherwise the Package object stays registered.
       if ( remove ) {
          Namespace.current().deletePackage( pkg );
          gManifests.remove( pkg.getName() );
       }

       // Fire off a package listener if one is registered
       runPackageListenersPostunload( pkg.getName() );
    }

    /**
     * Starts at the root interface and descends into each top-level folder that isPkgNode says
     * belongs to the package, deleting nodes of the given type, or of any type when nst is null.
     */
    private static void
    unregisterNodes( com.wm.lang.ns.NSType nst,Package pkg )
    {
        Interface inf = Namespace.getInterface(null);

        if ( inf != null ) {
            NSNode[] nodes = inf.getNodes();

            for ( int j=0; nodes != null && j < nodes.length; j++ ) {
                if ( isPkgNode( nodes[j],pkg ) ) {
                    unregisterNodes( (Interface)nodes[j],pkg,nst );
                }
            }
        }
    }

    private static void
    unregisterNodes( Interface inf,Package pkg,com.wm.lang.ns.NSType nst )
    {
       if (inf != null) {
          NSNode[] nodes;

          // With a type given, only the children getNodesByType returns for that type are visited.
          if ( nst != null ) {
              NSType[] nsType = {nst};
              nodes = inf.getNodesByType( nsType );
              unregisterNodes(nodes, pkg, nst);
          } else {
              nodes = inf.getNodes();
              unregisterNodes(nodes, pkg, nst);
          }

       }
    }

    private static void
    unregisterNodes( NSNode[] nodes, Package pkg, com.wm.lang.ns.NSType nst )
    {
       // Folders owned by the package are recursed into; any other owned node is deleted
       // non-permanently.
       for ( int j=0; nodes != null && j < nodes.length; j++ ) {
           if ( isPkgNode( nodes[j],pkg ) ) {

               if ( nodes[j].getNodeTypeObj().equals(NSInterface.TYPE) ) {
                   unregisterNodes( (Interface)nodes[j],pkg,nst );
               } else {
                   deleteService( nodes[j].getNSName(), false);
               }
           }
       }
    }


    /**
     * Folders can be shared by several packages, so a folder counts as the package's when the
     * package's store has a description path for it; other nodes count only when their Package is
     * the same object. Null nodes never count.
     */
    public static boolean
    isPkgNode( NSNode node, Package pkg )
    {
       if (node == null) {
          return false;
       }
       if ( node.getNodeTypeObj().equals(NSInterface.TYPE) ) {
          return pkg.getStore().descriptionPathExists( node.getNSName() );
       } else {
          return (pkg == (Package)node.getPackage());
       }
    }

    /**
     * True when VersionComparator.compare(required, actual) is zero or negative.
     */
    public static boolean
    checkDependencyVersion( String reqVersion, String actualVersion )
    {
        VersionComparator versionComparator = new VersionComparator();
        int cmp = versionComparator.compare( reqVersion, actualVersion );
        return (cmp <= 0 ? true : false);
    }

    /**
     * Returns the names of the packages that depend on package "name", or null.
     */
    public static String[]
    getPredecessors(String name)
    {
        // Builds a new dependency graph from the cached manifests on every call and returns a copy
        // of the named package's predecessor list, or null when the package is not in the graph or
        // has no list.
        String predecessors[] = null;
        List<GraphNode> gNodesWithNoDeps = new LinkedList<GraphNode>();
        Hashtable<String,GraphNode> graph = packageLoader.makeGraph(gManifests,gNodesWithNoDeps);
        GraphNode g = graph.get(name);
        List<String> l = null;
        if(g != null && (l = g.getPredecessorList()) != null) {
            predecessors = new String[l.size()];
            for(int i=0;i<l.size();i++) {
                predecessors[i] = l.get(i);
            }
        }
        return predecessors;
    }

    /**
     * Same lookup against a graph supplied by the caller, so many lookups can share one graph.
     */
    public static String[]
    getPredecessors(java.util.Hashtable<String,GraphNode> graph, String name)
    {
        String predecessors[] = null;
        GraphNode g = graph.get(name);
        List<String> l = null;
        if(g != null && (l = g.getPredecessorList()) != null) {
            predecessors = new String[l.size()];
            for(int i=0;i<l.size();i++) {
                predecessors[i] = l.get(i);
            }
        }
        return predecessors;
    }

    /**
     * Returns a copy of the successor list of the named package, or null when it is absent from
     * the graph or has no list.
     */
    public static String[]
    getSuccessors(Hashtable<String,GraphNode> graph, String name)
    {
        String[] successors = null;
        GraphNode g = graph.get( name );
        List<String> l = null;
        if(g != null && (l = g.getSuccessorList()) != null) {
            successors = new String[l.size()];
            for(int i=0;i<l.size();i++) {
                successors[i] = l.get(i);
            }
        }
        return successors;
    }

    // get all manifests
    public static Hashtable<String,Manifest>
    getAllManifests()
    {

        // Reads the manifest of every package known to Server resources into a new table without
        // touching gManifests. Returns null when the resource list is null; packages whose
        // manifest read fails are left out.
        Resources resources = Server.getResources();
        String[] pkgnames = resources.getPackageList();
        if ( pkgnames == null ) {
            return null;
        }
        Hashtable<String,Manifest> manifests = new Hashtable<String,Manifest>( pkgnames.length );

        for ( int i = 0; i < pkgnames.length; i++ ) {

            // If wmroot is defined in uppercase, change the global value to match it
            if ( ROOT_PKGNAME.equalsIgnoreCase( pkgnames[i] ) ) {
              // Keeps ROOT_PKGNAME in step with the directory's actual case.
              ROOT_PKGNAME = pkgnames[i];
            }

            // Offline, only packages in the deploy list are included.
            if ( !isOffline() || (isOffline() && pkgsToDeploy.contains( pkgnames[i] ) ) ) {
               Manifest manifest = getManifest( pkgnames[i] );
               if ( manifest != null ) {
                   manifests.put( pkgnames[i],manifest );
               }
            }
           
        }
        return manifests;
    }

    /**
     * Reads without updating the manifest cache.
     */
    public static Manifest getManifest( String name )
    {
        return getManifest( name, false );
    }

    // get a package manifest
    public static Manifest getManifest( String name, boolean update )
    {
        // Reads manifest.v3, or manifest.bak when it is absent, and caches the result when update
        // is set. Neither file gives an uncached empty Manifest; a read or data type error is
        // logged and gives null. update requires the cache to exist.
        Manifest manifest = null;

        File pkgdir = new File( gPackDir, name );
        File manifestFile = new File( pkgdir, MANIFEST_V3_INIT );
        boolean hasManifest = false;

        // Falling back to the backup is logged, since it means the last save did not leave a
        // manifest.v3.
        if ( manifestFile.exists() ) {
            hasManifest = true;
        } else {
            manifestFile = new File( pkgdir, MANIFEST_V3_BACK );
            if ( manifestFile.exists() ) {
                JournalLogger.logInfo(8, 28 );
                hasManifest = true;
            }
        }

        if ( hasManifest ) {
            Coder coder = new XMLCoder(true);
            try {
                Values manvals = coder.readFromFile( manifestFile );
                manifest = new Manifest( manvals );
                // Only a successful read is cached; errors leave the cached entry as it was.
                if ( update ) {
                    gManifests.put( name, manifest );
                }
            } catch (IOException e) {
                JournalLogger.logError( 9, 28, name );
            } catch (InvalidDatatypeException ide) {
                JournalLogger.logError( 9, 28, name );
            }
        } else {
            // Packages without any manifest file get an empty Manifest, never null.
            manifest = new Manifest();
        }

        return manifest;
    }

    /**
     * Loads className through the package's class loader and creates it with its no-argument
     * constructor. Only node plugin factories and dependency resolvers are returned; any other
     * type, a missing loader or class, and any Throwable are logged and give null.
     */
    private static Object
    createInstance( String pkg, String className )
    {
        try {
            ServerClassLoader sc = ServerClassLoader.getPackageLoader( pkg );
            if ( sc != null ) {
                Class c = sc.forName( className );
                if ( c != null ) {
                    Object o = c.newInstance();
                    // The casts only narrow the static type; the same object is returned.
                    if ( o instanceof NSPluginNodeFactory ) {
                        return (NSPluginNodeFactory)o;
                    } else if ( o instanceof DependencyResolver ) {
                        return (DependencyResolver)o;
                    } else {
                        JournalLogger.logError( 29, 28, className, pkg );
                        return null;
                    }
                }
            }
            // Reached when the package has no class loader or forName gave null.
            JournalLogger.logError( 28, 28, new String[] {className, pkg, null} );
        } catch (Throwable t) {
            JournalLogger.logError( 28, 28, new String[] {className, pkg, t.getClass().getName() } );
        }
        return null;
    }

    /**
     * Offline the file comes from the plugins directory property, online from the package config
     * directory. Returns the Vector under nsplugins, or null when the file is missing or cannot be
     * decoded.
     */
    public static Vector
    getPluginConfig(String pkgName) {
        File	config = null;
        if(isOffline()) {
            String pluginsDir = System.getProperty( "watt.server.packages.nsplugins.dir" );
            config = new File( new File( pluginsDir, pkgName ), "nsplugins.cnf" );
        } else {
            config = new File( Server.getResources().getPackageConfigDir( pkgName ),
            		                "nsplugins.cnf" );
        }

        if ( config.exists() ) {

            IDataXMLCoder coder = new IDataXMLCoder();
            Vector plugins = null;
            try {
                // Any failure to decode or read the key is logged and gives null.
                IData data = coder.decode( new FileInputStream( config ) );
                IDataSharedCursor c = data.getSharedCursor();
                c.first( "nsplugins" );
                plugins = (Vector)c.getValue();
                c.destroy();
            } catch (Throwable t) {
                JournalLogger.logError( 26,
                                        28, pkgName );
            }

            return( plugins );

        } else {
            return( null );
        }
    }

    /**
     * Only node plugin factories provide display data; the result holds plugin_display_name and
     * plugin_display_info in the given locale. A null type, an unknown type or any other factory
     * gives null.
     */
    static public  IData
    getPluginInfo( String typeName, Locale locale ){
	   if(typeName==null)
		   return null;
	   NodeFactory nf = NodeMaster.getFactory( typeName );
	   if(nf==null){
		   return null;
	   }else if ( nf instanceof NSPluginNodeFactory ) {
		   NSPluginNodeFactory pnf = (NSPluginNodeFactory) nf;
		   IData pluginData = IDataFactory.create();
		   IDataCursor idc= pluginData.getCursor();
		   IDataUtil.put(idc,"plugin_display_name",pnf.getDisplayName(locale ));
		   IDataUtil.put(idc,"plugin_display_info",pnf.getDisplayInfo( locale));
		   idc.destroy();
		   return pluginData;
	   }
	   return null;
   }

    /**
     * Does not create the directory.
     */
    public static File
    getNSPath( File root, NSName node )
    {
        return( getNSPath( root, node, false ) );
    }

    
    public static File
    getNSPath( File root, NSName node, boolean create )
    {
        // Only the node's interface name is used, dots turned into path separators; for folder a.b
        // the result is root/a/b. With create set, missing directories are created.
        String rpath = node.getInterfaceName().toString()
                           .replace( '.', File.separatorChar );
        File dir = new File( root, rpath );
        if ( !dir.exists() && create ) {
            dir.mkdirs();
        }
        return( dir );
    }

    /**
     * Reflects the system property as last read, in init or in the latest registerBaseService
     * call.
     */
    public static boolean backupNodes()
    {
        return( gBackup );
    }
    
    /**
     * Picks the factory by the first present key: svc_type, then record, field or schema, then
     * node_type. Java services with subtype webtap are skipped; a missing factory is a debug
     * message for widl types and an error otherwise. Returns the factory's node, or null for every
     * skipped case.
     */
    public static NSNode
    createNode( Package pkg, NSName name, Values nodeDef )
        throws ServiceSetupException
    {

        // A missing name throws, unlike a missing definition which only logs.
        if ( name == null ) {
            throw new ServiceSetupException( ServiceSetupExceptionBundle.class, ServiceSetupExceptionBundle.SVC_NAME_MISSING, "" );
        }

        NodeFactory factory = null;

		// A node with no description is logged as unknown and skipped.
		if ( nodeDef == null ) {
			JournalLogger.logError( 10, 28, "unknown", name.toString() );
			return( null );
		}
			
		String sType = nodeDef.getString( "svc_type" );
		String nType = nodeDef.getString( "node_type" );
			
		// Example: svc_type flow uses the flow factory even when a record key is also present.
		if ( sType != null ) {
			factory = NodeMaster.getFactory( sType );
		} else if ( nodeDef.getString( "record" ) != null ) {
			factory = NodeMaster.getFactory( "record" );
		} else if ( nodeDef.getString( "field" ) != null ) {
			factory = NodeMaster.getFactory( "field" );
		} else if ( nodeDef.getString( "schema" ) != null ) {			
			factory = NodeMaster.getFactory( "schema" );
		} else if ( nType != null ) {
			factory = NodeMaster.getFactory( nType );
		}

        // Checked after the factory is chosen, so a webtap java service is skipped even when a
        // factory exists.
        if (sType != null && sType.startsWith("java")) {
            if ("webtap".equals(nodeDef.getString("svc_subtype"))) {
                Object[] o = {nodeDef.getString("svc_subtype"), name.toString(), pkg.getName()};
                JournalLogger.logDebug(30, 28, o);
                return null;
            }
        }

		if ( factory != null ) {
            return( factory.createFromNodeDef( pkg, name, nodeDef ) );
		} else if ( sType != null && sType.startsWith( "widl" ) ) {
			Object[] o = {sType, name.toString(), pkg.getName()};
			JournalLogger.logDebug(30, 28, o);
		} else {
			JournalLogger.logError( 10, 28, sType, name.toString() );
		}
		return( null );
    }
    
    /**
     * Registers without writing to disk and with validation.
     */
    public static void
    registerBaseService( Package pkg, BaseService svc )
        throws ServiceSetupException
    {
        registerBaseService( pkg, svc, false, true );
    }
    
    public static void
    registerBaseService( Package pkg, BaseService svc, boolean commitToDisk )
        throws ServiceSetupException
    {
        registerBaseService( pkg, svc, commitToDisk, true );
    }

    /**
     * Synchronized. Puts a service into the namespace, replacing an earlier service of the same
     * package and type. Another package owning the name, or the same name with another service
     * type, throws; other setup errors and Errors mark the service unavailable and not loaded and
     * are only logged. Example: package A registering a name package B owns throws
     * SVC_ALREADY_REGISTERED to the caller.
     */
    public static synchronized void
    registerBaseService( Package pkg, BaseService svc, boolean commitToDisk, boolean validate )
        throws ServiceSetupException
    {
        boolean floatup = false;
        PackageState pkgstate = pkg.getState();

        JournalLogger.logDebugPlus( 1, 1, 26, svc.getNSName().toString() );
        
        // Caching and prefetch are switched on only online and only when the service is flagged
        // for them.
        if ( ! isOffline() ) {
            if ( svc.isCacheEnabled() ) {
                svc.enableCache();
            }
            if ( svc.isPrefetchEnabled() ) {
                svc.enablePrefetch();
            }
        }

        svc.setPackageName( pkg.getName() );

        gBackup = System.getProperty("watt.server.ns.backupNodes", "false").equals("true");
        // The package manifest must exist, since the system flag is read from it.
        svc.setSystemService( pkg.getManifest().isSystemPkg() );

        BaseService bs = Namespace.getService( svc.getNSName() );

        try {
            NSNode loadedNode = Namespace.current().getNode(svc.getNSName());
            // floatup marks the errors that must reach the caller; the catch below rethrows only
            // those.
            if ( loadedNode != null ) {
                Package pkg2 = (Package)loadedNode.getPackage();
                if ( ! pkg.getName().equals(pkg2.getName()) ) {
                    floatup = true;
                    throw new ServiceSetupException( ServiceSetupExceptionBundle.class, ServiceSetupExceptionBundle.SVC_ALREADY_REGISTERED, "", pkg2.getName() );
                }
                if ( bs != null ) {
                    if ( ! svc.getServiceType().equals(bs.getServiceType()) ) {
                        floatup = true;
                        Object[] args = { svc, pkg2.getName() };
                        throw new ServiceSetupException( ServiceSetupExceptionBundle.class, ServiceSetupExceptionBundle.SVC_NAME_ALREADY_USED, "", args );
                    }
                    // The old service of the same type is deleted non-permanently before the new
                    // one is put.
                    try {
                        Namespace.current().deleteNode( bs.getNSName(), false, null );
                    } catch (Exception e) {
                        throw new ServiceSetupException( e );
                    }
                }
            }

            try {
                Namespace.current().putNode( svc, false, pkg );
            } catch (Exception e) {
                throw new ServiceSetupException( e );
            }
            
            // commitToDisk saves the service info with the package, and for flow services also the
            // flow itself.
            if ( commitToDisk ) {
                pkg.setServiceInfo( svc.getNSName(), svc );   // save info for restart
            }

            // Java services are validated unless lazy evaluation is on, in which case only their
            // ACL is initialized; flow services validate only when asked.
            if ( svc.getServiceType().isJavaService() ) {
                if ( !Server.isLazyEval() && validate ){
                    ((JavaService)svc).validate();
                } else if ( Server.isLazyEval() ) {
                    svc.initAcl();
                }
            } else if ( svc.getServiceType().isFlowService() ) {
                if ( commitToDisk ) {
                    FlowManager.saveFlow( svc );
                }
                if ( validate ) {
                    ((FlowSvcImpl)svc).validate();
                }
            }

            // Marked loaded only after registration and validation succeed.
            pkgstate.setLoaded( svc.getNSName() );
        } catch (Error err) {
            // Errors such as linkage failures are caught so one bad service does not stop the
            // package from loading; the localized message, or failing that the plain message or
            // toString, is recorded.
            String msg = err.getMessage();
            if ( msg == null ) msg = err.toString();
            String locMsg = err.getLocalizedMessage();
            if ( locMsg == null ) locMsg = msg;
            JournalLogger.logError( 2,
                                    26,
                                    svc.getNSName().toString(),
                                    locMsg );
            svc.setAvailable( false );
            svc.setLoadErr( locMsg );
            pkgstate.setNotLoaded( svc.getNSName(), locMsg );
        } catch (ServiceSetupException sse) {
            JournalLogger.logError( 2,
                                    26,
                                    svc.getNSName().toString(),
                                    sse.getLocalizedMessage() );
            svc.setAvailable( false );
            svc.setLoadErr( sse.getMessage() );
            pkgstate.setNotLoaded( svc.getNSName(), sse );
            // Ownership and type clashes are rethrown wrapped; other setup failures end here.
            if ( floatup ) {
                throw new ServiceSetupException( sse );
            }
        }
    }
    
    /**
     * Clears the package's stored service info and both state records, then deletes the node
     * permanently.
     */
    public static void removeService( Package pkg, NSName sn )
        throws ServerException
    {
        PackageState pkgstate = pkg.getState();
        pkg.setServiceInfo( sn, null );
        pkgstate.removeLoaded( sn );
        pkgstate.removeNotLoaded( sn );
        deleteService( sn );
    }
    
    /** delete a service from the namespace
     */

    public static void
    deleteService( NSName name )
    {
        // Permanent delete.
        deleteService(name, true);
    }

    public static void
    deleteService( NSName name, boolean permanent )
    {
       // Failures are only debug-logged; a permanent delete also writes an info message.
       try {
          Namespace.current().deleteNode( name, permanent );

          if (permanent) {
             JournalLogger.logInfo( 54, 28, name.toString() );
          }
       } catch (Exception e) {
          JournalLogger.logDebugPlus( 1, 23, 28, e );
       }

    }
    
    /** setup service and put it in the namespace.
     *  if the Java PackageType is not well known, then we assume it is a custom node
     *  for which a plugin must exist.
     */
    public static NSService
    registerService( String pkgname, NSName name, boolean validate, NSServiceType impltype, String parm1, String parm2 ) 
        throws ServiceSetupException
    {
       return registerService(pkgname, name, validate, impltype, parm1, parm2, null);
    }

    /**
     * Builds a node description from the implementation type and registers the result. Java
     * services get svc_type java and, when a class is given, class and method; spec services get
     * svc_type spec. A flow service without flow.xml is only saved as an empty flow and the method
     * returns null. The package must exist.
     */
    public static NSService
    registerService( String pkgname, NSName name, boolean validate, NSServiceType impltype, String parm1, String parm2, Values vals ) 
        throws ServiceSetupException
    {
        Values nodeVals = null;
        NSService result = null;

        // No null check: an unknown package name fails when its state is read.
        Package pkg = getPackage( pkgname );
        PackageState pkgstate = pkg.getState();
        PackageStore store = pkg.getStore();
        boolean     create = true;

        if(vals == null)
           nodeVals = new Values();
        else 
           nodeVals = vals;
        
        if ( impltype.isSpecService() ) {
           nodeVals.put("svc_type","spec");
        }
        
        if ( impltype.isJavaService() ) {
            if ( parm1 != null ) {
                Values implvals = new Values();
                implvals.put("class",parm1);
                implvals.put("method",parm2);
                nodeVals.put("java_data", implvals );
            }
            
            nodeVals.put("svc_type","java");
            
        } else if ( impltype.isFlowService() ) {
            // Example: a new flow service whose node directory has no flow.xml is saved with an
            // empty FlowRoot, and no node is created in this call.
            File flowDir = store.getNodePath( name );
            File flow = new File( flowDir, "flow.xml" );
            if ( !flow.exists() ) {
               // file doesn't exist yet, service is hollow service
               FlowRoot fr = new FlowRoot( new Values() );

               FlowManager.saveFlow( pkg, fr, name );
               JournalLogger.logInfo( 53, 28, name.toString() );
               create = false;
            }

        }

        // Nodes that are not BaseService objects are dropped and null is returned.
        if ( create == true ) {
            NSNode node = PackageManager.createNode( pkg, name, nodeVals );
            if ( node != null && node instanceof BaseService ) {
                result = (BaseService)node;


                // Registration writes to disk and validates as requested; a disabled package
                // throws UNABLE_TO_REG_SVC.
                if ( pkgstate.isEnabled() ) {
                    PackageManager.registerBaseService( pkg, (BaseService)node, true, validate );

                    JournalLogger.logInfo( 53, 28, name.toString() );
                
                // The audit code depends on the implementation type; types other than flow, java
                // and spec share one code.
                if ( AuditLogManager.isSecurityLogEnabled() ) {
                                        if ( impltype.isFlowService() ) {
                        AuditLogManager.securityLog( PackageManager.secEventType, "40", PackageManager.SUCCESS, new Object[] { name.toString(), pkgname } );
                    } else if ( impltype.isJavaService() ) {
                        AuditLogManager.securityLog( PackageManager.secEventType, "41", PackageManager.SUCCESS, new Object[] { name.toString(), pkgname } );
                    } else if ( impltype.isSpecService() ) {
                        AuditLogManager.securityLog( PackageManager.secEventType, "276", PackageManager.SUCCESS, new Object[] { name.toString(), pkgname } );
                    } else {
                        AuditLogManager.securityLog(PackageManager.secEventType, "288", PackageManager.SUCCESS, new Object[] { name.toString(), pkgname });
                    }
                }
                } else {
                    throw new ServiceSetupException( ServiceSetupExceptionBundle.class, ServiceSetupExceptionBundle.UNABLE_TO_REG_SVC, "", pkgname );
                }
            }
        }                    
        return result;
    }
    
    /** saves a Package manifest.
     *
     * The previous manifest is kept as the backup file.
     *
     * @see       com.wm.app.b2b.server.Manifest
     */
    
    public synchronized static void
    savePackageConfiguration( String pkgname )
    {
        // An unknown name is ignored, since getPackage gives null.
        savePackageConfiguration( getPackage( pkgname ) );
    }

    public synchronized static void
    savePackageConfiguration( Package pkg )
    {
        // Writes the package manifest as manifest.v3 after moving the old file to manifest.bak. A
        // package with no manifest gets a new version 1.0 one written, which is not attached to
        // the package. Write errors are logged and leave the changed flag set.
        if ( pkg == null ) return;

        Manifest manifest = pkg.getManifest();
        PackageStore store = pkg.getStore();

        // create if it didn't exist on disk
        if ( manifest == null ) {
            manifest = new Manifest( new Values() );
            manifest.setVersion( "1.0" );
        }
        // fix if version didn't exist
        if ( manifest.getVersion() == null ) {
            manifest.setVersion( "1.0" );
        }

        Coder coder = new XMLCoder(true);
        File backfile = new File( store.getPackageDir(), MANIFEST_V3_BACK );
        File savefile = new File( store.getPackageDir(), MANIFEST_V3_INIT );

        // rename to .bak if savefile exists
        if ( savefile.exists() ) {
            // The old backup is deleted and the current file becomes the backup before the new
            // write, so a failed write leaves only manifest.bak, which getManifest then reads.
            backfile.delete();
            savefile.renameTo( backfile );
        }
        try {
            coder.writeToFile( savefile, manifest.getValues() );
            pkg.setChanged( false );
        } catch (Exception e) {
            JournalLogger.logError( 11,
                                    28,e.getMessage() );
        }
    }

    /** hide a package
     */

    public static boolean
    hidePackage( String pkgName, boolean isHidden )
    {
        // Writes yes or no into the manifest and saves it; processPackageManifest honours only yes
        // when a package is loaded.
        Package pkg = getPackage( pkgName );
        if ( pkg == null ) return( false );
        Manifest man = pkg.getManifest();
        PackageState pkgstate = pkg.getState();
        if ( isHidden ) {
            pkgstate.setHidden( true );
            man.setProperty( "hidden", "yes" );
        } else {
            pkgstate.setHidden( false );
            man.setProperty( "hidden", "no" );
        }
        savePackageConfiguration(pkg);
        return( true );
    }

    /** enable a package, run startup services
     */

    public static boolean
    enablePackage( String pkgName )
    {
       // Not logical: the enabled flag is saved to disk.
       return enablePackage( pkgName, false );
    }

    public static boolean
    enablePackage( String pkgName, boolean isLogical )
    {
        // Checks validity, sets the manifest enabled, saves it unless the change is logical,
        // reloads the package and runs its startup services if it ended up enabled. Unknown and
        // invalid packages fail with an audit entry.
        Package pkg = getPackage( pkgName );

        if ( pkg == null ) {
            if ( AuditLogManager.isSecurityLogEnabled() ) {
                AuditLogManager.securityLog( PackageManager.secEventType,
                        "117", PackageManager.FAILURE, new Object[] { pkgName } );
            }
            return( false );
        }

        // Invalid means unlicensed, or a required package missing, disabled or too old.
        boolean valid = packageIsValid( pkg );
        if ( ! valid ) {
            if ( AuditLogManager.isSecurityLogEnabled() ) {
                AuditLogManager.securityLog( PackageManager.secEventType,
                        "116", PackageManager.FAILURE, new Object[] { pkgName } );
            }

            return( false );
        }

        Manifest man = pkg.getManifest();
        PackageState pkgstate = pkg.getState();

        man.setEnabled( true );
        if ( !isLogical ) {
        savePackageConfiguration(pkg);
        }

        // reload package
        loadPackage( pkgName );
        // loadPackage registered a new Package object, so the one fetched before is stale.
        pkg = getPackage( pkgName );
        pkgstate = pkg.getState();
        PackageLicenseManager.setPackageState( pkgName, pkgstate );

        // check state
        if ( isEnabled( pkgName ) ) {
            // run startup services
            runStartupServices( pkg );

            if ( AuditLogManager.isSecurityLogEnabled() ) {
                AuditLogManager.securityLog( PackageManager.secEventType,
                        "118", PackageManager.SUCCESS, new Object[] { pkgName } );
            }

            return( true );

        } else {
            return( false );
        }
    }

    /** check whether a package is valid (dependencies satisfied)
     */

    public static boolean
    packageIsValid( Package pkg )
    {
        // An unlicensed package is disabled together with its predecessors and is invalid. Each
        // requires entry must name a loaded, enabled package whose version passes
        // checkDependencyVersion; the first failing entry logs and returns false.
        Manifest man = pkg.getManifest();
        String pkgName = pkg.getName();

        // First check for the presence of any "unlicensed" packages
        boolean valid = PackageLicenseManager.loadPackage( pkgName );
        if ( ! valid ){
            disablePackage( pkgName, true, false );
            return( false );
        }


        // A manifest without requires entries is valid.
        Vector reqList = man.getRequires();
        if ( reqList != null ) {
            for ( int i = 0; i < reqList.size(); i++ ) {
                Manifest.Requires req = (Manifest.Requires)reqList.elementAt(i);
                Package reqPkg = getPackage( req.getPackage() );
                if ( reqPkg == null ) {
                    JournalLogger.logCritical( 6,
                                               28,
                                               pkgName );
                    JournalLogger.logInfo( 7,
                                           28,
                                           req.getPackage(), req.getVersion().trim() );
                    return( false );
                } else {
                    PackageState reqPkgstate = reqPkg.getState();
                    if ( ! reqPkgstate.isEnabled() ) {
                        JournalLogger.logCritical( 6,
                                                   28,
                                                   pkgName );
                        JournalLogger.logInfo( 7,
                                               28,
                                               req.getPackage(), req.getVersion().trim() );

                        return ( false );
                    } else {
                        // Compare the package version with version specified in requires
                        boolean match = checkDependencyVersion( req.getVersion(), reqPkg.getVersion() );
                        if ( ! match ) {
                            JournalLogger.logCritical( 6, 28,
                                                       pkgName );
                            JournalLogger.logInfo( 7, 28,
                                                   req.getPackage(), req.getVersion().trim() );
                            return ( false );
                        }
                    }
                }
            }
        }
        return( true );
    }

    /**
     * Checks if there is any dependant package exists for given package.
     * It logs as info for user visibility only message contains dependant package exists
     * 
     */

    public static boolean isDependantFor(String pkgName, String operation) {
        // Reports whether any loaded, enabled predecessor both requires this package and passes
        // the version check against its version, and logs one info message naming them all.
        // Missing versions default to 1.0.
        boolean dpndantExst = false;
        String []dependants = getPredecessors(pkgName);
        Package targetPkg = getPackage(pkgName);
        String targetVersion = "1.0";
        if(targetPkg != null) {
            Manifest targetManifest = targetPkg.getManifest();
            if(targetManifest != null) {
                targetVersion = targetManifest.getVersion();
            }
        }
        if(dependants != null) {            
            int dSize = dependants.length;
            List<String> pkgList = new ArrayList<String>();
            String dependentVersion = "1.0";
            for(int index=0;index<dSize;index++) {
                Package pkg = getPackage(dependants[index]);
                if(pkg != null) {
                    Manifest manifest = pkg.getManifest();
                    if(manifest != null) {
                        Vector requires = manifest.getRequires();
                        Manifest.Requires mr = null;
                        if(requires != null && requires.size() > 0) {
                            for(int i=0;i<requires.size();i++) {
                                mr = (Manifest.Requires) requires.get(i);
                                // Only the first requires entry for this package counts.
                                if(mr != null && pkgName != null && pkgName.equals(mr.getPackage())) {
                                    dependentVersion = mr.getVersion();
                                    break;
                                }
                            }
                        }
                        if(manifest.isEnabled() && checkDependencyVersion(dependentVersion, targetVersion)) {
                            pkgList.add(pkg.getName());
                            dpndantExst = true;
                        }
                    }
                }
            }
            if(dpndantExst) {
                // Example: operation Disable on A with dependent B logs Cannot disable A. Enabled
                // packages [B] depend on A.
                String pattern = "Cannot {0} {1}. Enabled packages {2} depend on {1}";
                Object[] args = { operation.toLowerCase(), pkgName, pkgList.toString() };
                String message = MessageFormat.format(pattern, args);
                JournalLogger.logInfo(9999, 28, message);
            }
        }
        return dpndantExst;
    }

    /**
     * disable package, optionally disabling those packages dependent upon this package
     */

    public static boolean disablePackage( String pkgName )
    {
        // Disables only this package and saves the manifest.
        return disablePackage(pkgName, false, false);
    }

    public static boolean
    disablePackage( String pkgName, boolean disableDependents, boolean isLogical )
    {
        // Collects the package and all its predecessors when dependents must go too, then locks
        // them as a group. Without dependents the package runs its shutdown services, is flushed,
        // marked disabled and, unless logical, saved. Returns false only when the lock cannot be
        // taken.
        Vector<String> allPreds = new Vector<String>();

        if ( disableDependents ) {
            getAllPredecessors( pkgName, allPreds );
        }

        // A failed lock is audited as a failure and nothing changes.
        if ( ! lockPackages( pkgName, allPreds ) ) {
            if ( AuditLogManager.isSecurityLogEnabled() ) {
                AuditLogManager.securityLog( PackageManager.secEventType,
                        "119", PackageManager.FAILURE, new Object[] { pkgName } );
            }
            return( false );
        }

        try {

            if ( disableDependents ) {
                String[] order = getLoadOrder();
                for ( int i = order.length-1; i >= 0; i-- ) {
                    // Dependents are disabled in reverse load order. Each name's lock is released
                    // just before the inner call takes its own lock on it, and taken back after.
                    // allPreds also holds pkgName, so the package itself is disabled in this same
                    // loop.
                    if ( allPreds.contains( order[i] ) && getPackage( order[i] ).getState().isEnabled() ) {
                        unlockPackages( order[i], null );
                        disablePackage( order[i], false, isLogical );
                        lockPackages( order[i], null );
                    }
                }
            } else {

                // The single-package path; getPackage must find the package, since its state is
                // read at once.
                JournalLogger.logDebugPlus( 0, 34, 28, pkgName );

                Package pkg = getPackage( pkgName );
                PackageState pkgstate = pkg.getState();
                runShutdownServices( pkg );
                flushPackage( pkg, false );

                if ( pkg != null ) {
                    pkgstate.setEnabled( false );

                    PackageLicenseManager.setPackageState( pkgName, pkgstate );
                }

                Manifest man = pkg.getManifest();
                man.setEnabled( false );
                if ( !isLogical ) {
                    savePackageConfiguration( pkg );
                }
            }
        } finally {
            // Releases the same set locked above and drops the package's outbound password manager
            // entry.
            unlockPackages( pkgName, allPreds );
            OutboundPasswordAdministrator.removePkgPassMan( pkgName );
        }

        if ( AuditLogManager.isSecurityLogEnabled() ) {
            AuditLogManager.securityLog( PackageManager.secEventType,
                    "120", PackageManager.SUCCESS, new Object[] { pkgName } );
        }

        return( true );
    }

    /**
     * release quiesce lock and restart package
     */
    public static void resumePackage( String packagename )
    {
        // Clears the quiesced flag and reloads with refresh, so predecessors are reloaded too; the
        // audit entry is written whatever the reload returns.
        Package pkg = getPackage( packagename );
        if ( pkg != null ) {
            pkg.getState().setQuiesced( false );
        }
        loadPackage( packagename, true );
        if ( AuditLogManager.isSecurityLogEnabled() ) {
            AuditLogManager.securityLog( PackageManager.secEventType,
                    "121", PackageManager.SUCCESS, new Object[] { packagename } );
        }
    }

    /**
     * shutdown package and activate quiesce lock
     */
    public static void quiescePackage( String pkgName )
    {
        // Shuts the package down like a disable but without the lock list and without saving: the
        // manifest is set disabled only in memory, and the state is marked quiesced.
        JournalLogger.logDebugPlus( 0, 34, 28, pkgName );
        Package pkg = getPackage( pkgName );
        PackageState pkgstate = pkg.getState();
        runShutdownServices( pkg );
        flushPackage( pkg, false );
        if ( pkg != null ) {
            pkgstate.setEnabled( false );

            PackageLicenseManager.setPackageState( pkgName, pkgstate );
        }
        Manifest man = pkg.getManifest();
        man.setEnabled( false );
        if ( pkg != null ) {
            pkg.getState().setQuiesced( true );
        }
        if ( AuditLogManager.isSecurityLogEnabled() ) {
            AuditLogManager.securityLog( PackageManager.secEventType,
                    "122", PackageManager.SUCCESS, new Object[] { pkgName } );
        }

        OutboundPasswordAdministrator.removePkgPassMan( pkgName );

    }

    /**
     * release quiesce lock for all packages
     */
    public static void resumeAllPackages( Values exclusions )
    {
        // Skips the package literally named wmroot, ignoring case, and any name present as a key
        // in exclusions.
        Package[] pkgs = getAllPackages();

        for ( int i=0; i<pkgs.length; i++ ) {
            String pkg = pkgs[i].getName();
            if ( !pkg.equalsIgnoreCase( "wmroot" ) ) {
               if ( exclusions == null || !exclusions.containsKey( pkg ) ) {
                  resumePackage( pkg );
               }
            }
        }
    }

    /**
     * shut down all packages, activate quiesce locks
     */
    public static void quiesceAllPackages( Values exclusions )
    {
        // Same skipping rules as resumeAllPackages.
        Package[] pkgs = getAllPackages();

        for ( int i=0; i<pkgs.length; i++ ) {
            String pkg=pkgs[i].getName();
            if ( !pkg.equalsIgnoreCase( "wmroot" ) ) {
               if ( exclusions == null || !exclusions.containsKey( pkg ) ) {
                  quiescePackage( pkg );
               }
            }
        }
    }

    /** return enabled stated of package
     */
    public static boolean
    isEnabled( String pkgName )
    {
        // Unknown packages count as disabled.
        Package pkg = getPackage( pkgName );
        return( pkg == null ? false : pkg.getState().isEnabled() );
    }

    /** get the encoding of a template within a package
     */
    public static String
    getTemplateEncoding( String pkgname, String filename )
    {
        // Reads templates.cnf from the package config directory and returns templates -> filename
        // -> encoding, or null when the package, file, section or entry is missing or the file
        // cannot be read.
        Package pkg = getPackage( pkgname );

        if ( pkg == null ) return( null );

        File configDir = Server.getResources().getPackageConfigDir( pkg.getName() );
        File config = new File( configDir, TEMPLATES_CNF );
        Values vals;

        try {
            vals = load_template_enc( config );
        } catch (IOException ioe) {
            return( null );
        }

        if ( vals == null ) return( null );

        Values templates = vals.getValues( "templates" );

        if ( templates == null ) return( null );

        if ( templates.containsKey( filename ) ) {
            Values v = (Values)templates.getValue( filename );
            return( (String)v.getValue( "encoding" ) );
        }
        return( null );
    }

    /** set the encoding of a template within a package
     */
    public static void
    setTemplateEncoding( String pkgname, String filename, String encoding )
    {
        // Creates the file's sections as needed and writes it back; read errors leave the file
        // untouched and write errors are ignored. Example: a new file name adds templates -> name
        // -> encoding.
        Package pkg = getPackage( pkgname );

        if ( pkg == null ) return;

        File configDir = Server.getResources().getPackageConfigDir( pkg.getName() );
        File config = new File( configDir, TEMPLATES_CNF );
        Values vals;

        try {
            vals = load_template_enc( config );
        } catch (IOException ioe) {
            return;
        }

        if ( vals == null ) vals = new Values();

        Values templates = vals.getValues( "templates" );
        // A missing section is created here and attached below when the new entry is added.
        if ( templates == null ) templates = new Values();

        if ( templates.containsKey( filename ) ) {
            Values v = (Values)templates.getValue( filename );
            v.setValue( "encoding", encoding );
        } else {
            Values v = new Values();
            v.setValue( "encoding", encoding );
            templates.setValue( filename, v );
            vals.setValue( "templates", templates );
        }

        // Write failures are ignored; the caller is not told.
        try {
            _save_template_enc( config, vals );
        } catch (IOException ioe) {
        }
    }

    /** remove template encoding
     */
    public static void
    removeTemplateEncoding( String pkgname, String filename )
    {
        // Removes the entry and writes the file back, even when the entry was not there; a missing
        // file or section leaves nothing to do.
        Package pkg = getPackage( pkgname );

        if ( pkg == null ) return;

        File configDir = Server.getResources().getPackageConfigDir( pkg.getName() );
        File config = new File( configDir, TEMPLATES_CNF );
        Values vals;

        try {
            vals = load_template_enc( config );
        } catch (IOException ioe) {
            return;
        }

        if ( vals == null ) return;

        Values templates = vals.getValues( "templates" );

        if ( templates == null ) return;

        if ( templates.containsKey( filename ) ) {
            templates.remove( filename );
        }

        try {
            _save_template_enc( config, vals );
        } catch (IOException ioe) {
        }
    }

    /** load template encodings
     */
    private static Values
    load_template_enc( File file )
        throws IOException
    {
        // Missing, non-regular or empty files give null rather than an exception.
        if ( file.exists() && file.isFile()&& file.length() > 0 ) {
            XMLCoder coder = new XMLCoder(true);
            coder.setUseOIDs( false );
            return( coder.readFromFile( file ) );
        } else {
            return( null );
        }
    }

    /** save template encodings
     */
    protected static void
    _save_template_enc( File file, Values vals )
        throws IOException
    {
        // Writes with OIDs off to match load_template_enc.
        XMLCoder coder = new XMLCoder(true);
        coder.setUseOIDs( false );
        coder.writeToFile( file, vals );
    }

    /** add package listener
     */
    public static void
    addPackageListener ( PackageListener pl )
    {
        // Duplicates by equals are not added, so a listener is called once per event.
        if ( !gPackageListenerList.contains( pl ) ) {
            gPackageListenerList.add( pl );
        }
    }

    /** remove a package listener
     */
    public static void
    removePackageListener ( PackageListener pl )
    {
        // Removing a listener that is not registered does nothing.
        gPackageListenerList.remove( pl );
    }

    /** run package listener preload
     */
    public static void
    runPackageListenersPreload( String pkgName )
    {
        // Each listener's exception is logged and the remaining listeners still run.
        Iterator it = gPackageListenerList.iterator();
        while ( it.hasNext() ) {
            PackageListener pl = (PackageListener)it.next();
            try {
                pl.preload( pkgName );
            } catch (Throwable tr) {
                logError( tr );
            }
        }
    }

    /** run package listener postload
     */
    public static void
    runPackageListenersPostload( String pkgName )
    {
        // Errors go straight to the server log, even offline.
        Iterator it = gPackageListenerList.iterator();
        while ( it.hasNext() ) {
            PackageListener pl = (PackageListener)it.next();
            try {
                pl.postload( pkgName );
            } catch (Throwable tr) {
                Server.logError( tr );
            }
        }
    }

    /** run package listener preunload
     */
    public static void
    runPackageListenersPreunload( String pkgName )
    {
        // Called by flushPackage before the package is taken apart.
        Iterator it = gPackageListenerList.iterator();
        while ( it.hasNext() ) {
            PackageListener pl = (PackageListener)it.next();
            try {
                pl.preunload( pkgName );
            } catch (Throwable tr) {
                logError( tr );
            }
        }
    }

    /** run package listener postunload
     */
    public static void
    runPackageListenersPostunload( String pkgName )
    {
        // Called by flushPackage after nodes are deleted and the package is removed when asked.
        Iterator it = gPackageListenerList.iterator();
        while ( it.hasNext() ) {
            PackageListener pl = (PackageListener)it.next();
            try {
                pl.postunload( pkgName );
            } catch (Throwable tr) {
                logError( tr );
            }
        }
    }

    public static void
    runStartupServices()
    {
        // In safe boot only the root package's startup services run, without an enabled check;
        // otherwise every enabled package runs them in load order. Listeners and URL aliases are
        // not started from here.
        String[] pkgs = getLoadOrder();
        if ( isSafeBoot ) {
            Package p = getPackage( ROOT_PKGNAME );
            runStartupServices( p, false);
        } else {
            for ( int i = 0; i < pkgs.length; i++ ) {
                Package p = getPackage( pkgs[i] );
                if ( p != null && p.getState().isEnabled() ) {
                    runStartupServices( p, false );
                }
            }
        }
    }

    public static void
    runStartupServices( Package pkg )
    {
        // Also starts the package's listeners and URL aliases.
        runStartupServices( pkg, true );
    }

    public static void
    runStartupServices( Package pkg, boolean startListenersAndAliases )
    {
        // Runs each startup service in list order through a startup session as the admin user,
        // logging names that are not in the namespace, then fires postload listeners, optionally
        // starts listeners and aliases, and loads the package's key stores when the server is in
        // ILive.
        if ( pkg == null ) return;

        Vector initializers = pkg.getStartupServices();

        // One session serves all of this package's startup services.
        Session ssn = new Session( "startup",0,"Administrator" );
        ssn.setUser( UserManager.adminUser );

        if ( initializers != null ) {
            for ( int i = 0; i < initializers.size(); i++ ) {

                String sn = (String)initializers.elementAt(i);
                BaseService se = Namespace.getService( NSName.create(sn) );

                if ( se != null ) {
                    // in quiesce mode the root package's transaction init service is skipped
                    if ( QuiesceModeManager.getInstance().isQuiesceMode() && 
                    		"WmRoot".equalsIgnoreCase( pkg.getName() ) && 
                    		"wm.server.tx:init".equalsIgnoreCase( sn ) ) {
                    		JournalLogger.logDebugPlus( 908, 145 );
                    } else {
                    	JournalLogger.logInfo( 12, 28, pkg.getName(), sn );
                    	invokeService( se, ssn, 13 );
                    }
                } else {
                    JournalLogger.logError( 14, 28, pkg.getName(), sn );
                }
            }
        }

        // Fire off a package listener if one is registered
        runPackageListenersPostload( pkg.getName() );

        // Listeners and aliases start only after startup services and postload listeners have run.
        if ( startListenersAndAliases ) {
            ListenerAdmin.processPackage(pkg);
            URLAliasAdmin.processPackage(pkg);
        }
        
        // Key stores loaded here are unloaded by runShutdownServices; a failure is logged and does
        // not stop anything.
        if (Server.inILive()) {
            // load stores (as key stores) for the package (will be unloaded in runShutdownServices)
            try {
                ISKeyStoreManager.getInstance().loadPackageStores(pkg.getName());
            } catch (Exception e) {
                JournalLogger.logError(62, 28, pkg.getName());
                Server.logError(e);
            }
        }
    }

    /**
     * Invokes the service hot-deployable in the given session as the admin user; a $error string
     * in the output or a thrown exception is logged with the given message id.
     */
    private static void
    invokeService( BaseService inSvc, Session inSession, int inErrMsgId )
    {
    	try {
                SessionInvoke sessInv = new SessionInvoke( inSession, UserManager.adminUser, inSvc.getNSName(), null );
                sessInv.setHotDeployable( true );
                String err = inSession.invoke( sessInv ).getString( "$error" );
    		if ( err != null ) {
    			JournalLogger.logError( inErrMsgId, 28, err );
    		}
    	} catch (Exception e) {
    		JournalLogger.logError( inErrMsgId, 28, e.toString() );
    	}
    }

    public static void
    runShutdownServices()
    {
        // Walks the load order backwards; each enabled package runs its shutdown services and then
        // has its nodes unregistered.
        String[] pkgs = getLoadOrder();
        for ( int i = pkgs.length-1; i >= 0; i-- ) {
            Package p = getPackage( pkgs[i] );
            if ( p != null && p.getState().isEnabled() ) {
                runShutdownServices( p );
                unregisterPackageNodes( p );
            }
        }
    }


    /**
     * Unregisters, in reverse sorted order, every namespace node of an enabled package whose
     * package name matches; failures are logged per node. The root and public names are compared
     * case-sensitively, unlike ROOT_PKGNAME handling elsewhere.
     */
    static void
    unregisterPackageNodes(Package pkg)
    {
       // remove all Services, Records, Fields, and Schemas from the NS
       Package p = pkg;

       // the nodes of the root and public packages are never unregistered
       if ( p.getName().equals("WmRoot") )
           return;
       if ( p.getName().equals("WmPublic") )
           return;
// The label lets a null node list leave the block without unregistering anything.
concurrent_unregister:
       if (p != null && p.getState().isEnabled() ) {
          Vector nodes = Namespace.current().getNodes(p);
          if (nodes == null)
             break concurrent_unregister;

          orderNodes(nodes);

          for (int j=nodes.size()-1; j >=0; j--) {
             NSNode node = (NSNode)nodes.elementAt(j);
             // Nodes whose package or package name is missing, or belongs to another package, are
             // left alone.
             if (node != null && node.getPackage() != null && node.getPackage().getName() != null && p.getName().equals(node.getPackage().getName())) {
                try {
                   node.unregister();
                }
                catch (Exception ex) {
                   JournalLogger.logError(43, 28, node, ex.getLocalizedMessage());
                }
             }
          }
       }
    }

    /**
     * Runs each shutdown service through a startup session as the admin user; missing services and
     * exceptions are logged, and the $error value is read but not logged. Key stores are then
     * unloaded when the server is in ILive.
     */
    public static void
    runShutdownServices( Package pkg )
    {
        if ( pkg == null ) return;

        Session ssn = new Session( "startup", 0, "Administrator" );
        ssn.setUser( UserManager.adminUser );

        Vector finalizers = pkg.getShutdownServices();
        if ( finalizers != null ) {
            for ( int i = 0; i < finalizers.size(); i++ ) {

                String sn = (String)finalizers.elementAt(i);
                BaseService se = Namespace.getService( NSName.create(sn) );

                if ( se != null ) {
                    JournalLogger.logInfo( 15, 28, pkg.getName(), sn );
                    try {                            
                        SessionInvoke sessInv = new SessionInvoke( ssn, UserManager.adminUser, se.getNSName(), null );
                        sessInv.setHotDeployable( true );
                        // Hot deployment is requested, as for startup services.
                        ssn.invoke( sessInv ).getString( "$error" );
                    } catch (Exception e) {
                        logError( e );
                        JournalLogger.logError( 16, 28, e.toString() );
                    }
                } else {
                    JournalLogger.logError( 17, 28, pkg.getName(), sn );
                }
            }
        }

        // A key store unload failure is logged and does not affect the shutdown.
        if (Server.inILive()) {
            // unload the stores (keystores) for the package if any                
            try {
                ISKeyStoreManager.getInstance().unLoadPackageStores(pkg.getName());
            } catch (Exception e) {
                JournalLogger.logError(63, 28, pkg.getName());
                Server.logError(e);
            }
        }
    }
}
