/*
 * Holds a package's manifest settings in typed fields: the enabled, system and web-app-load flags,
 * the version, the list ACL, the startup, shutdown and replication service lists, and the
 * dependency list. It keeps them next to a backing Values map that holds all properties. setValues
 * fills the typed fields from that map, and getValues writes them back into the same map before
 * returning it, so changes made through the mutators reach the map only when getValues is called.
 * Service lists are Vectors of name strings and dependencies are Requires entries; both are stored
 * in the map as a Values keyed by name. A list stays null until something is added to it or it is
 * read from a map.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.lic.PackageLicenseManager;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Container for a package's metadata.  This information includes the startup
 * services for the package as well as the package's version; this object
 * maintains the values associated with both.
 */
public class Manifest implements ValuesCodable
{
    /*
     * Constants
     */
    public static final String KEY_STARTUP = "startup_services";
    /**
     * These keys, with KEY_STARTUP, name the map entries that getValues writes and setValues reads
     * back.
     */
    public static final String KEY_SHUTDOWN = "shutdown_services";
    public static final String KEY_REQUIRES = "requires";
    public static final String KEY_REPLICATE = "replication_services";
    public static final String KEY_VERSION = "version";
    public static final String KEY_ENABLED = "enabled";
    public static final String KEY_LISTACL = "listACL";
    public static final String KEY_SYSTEM_PKG = "system_package";
    public static final String KEY_WEBAPP_LOAD = "webappLoad";


    /**
     * Boolean flags are written as "yes" or "no". booleanValue compares against "yes" ignoring
     * case, so any other present string reads as false.
     */
    public static final String _YES = "yes";
    public static final String _NO = "no";
    /*
     * Members
     */
    private Vector gStartup;
    private Vector gShutdown;
    /**
     * Vector of Requires entries; null means no dependencies have been loaded or added.
     */
    private Vector gRequires;
    private Vector gReplicate;

    private String gVersion;
    /**
     * Created on the first setError call; a later error under the same key replaces the earlier
     * text.
     */
    private Hashtable gErrors;

    /**
     * Backing map. getValues overwrites only the manifest keys, so any other properties placed
     * here pass through unchanged.
     */
    private Values gPackageProps;

    /**
     * Starts true, the same default setValues uses when KEY_ENABLED is absent.
     */
    private boolean gEnabled = true;
    private boolean gSystemPkg;
    private boolean gWebAppLoad;
    /**
     * Null means unset; getBrowseAcl then substitutes the default system ACL.
     */
    private String gListACL;

    /**
     * Constructor.
     */
    public Manifest()
    {
        // Only the property map is created; version and all lists start null.
        gPackageProps = new Values();
    }


    /**
     * Constructor for a manifest based on Values object.
     *@param vals Values An IData object representing a Manifest.
     */
    public Manifest( Values vals)
    {
        // The given map becomes the backing map itself rather than a copy, and a null argument
        // becomes an empty map.
        setValues(vals);
    }

    /**
     * Presents a mutable data structure for managing the 'requires' data in
     * the package manifest.
     */
    public class Requires {
        /**
         * These fields are public and are read directly by valuesFromRequires, which writes pkg as
         * the key and ver as the value.
         */
        public String pkg;
        public String ver;

        public Requires( String pkgname, String version )
        {
            pkg = pkgname;
            ver = version;
        }

        public String getPackage()
        {
            return pkg;
        }

        public String getVersion()
        {
            return ver;
        }

        public String toString()
        {
            return pkg + " " + ver;
        }

        public String toPrettyString()
        {
            // The semicolon form matches the "pkg;version" input that getPkgNVers parses.
            return pkg + ";" + ver;
        }
    }

    /*
     * Accessors
     */
    public Object getProperty( String key)
    {
        return gPackageProps.get(key);
    }

    public Values getProperties()
    {
        return gPackageProps;
    }

    public String getVersion()
    {
        return gVersion;
    }

    public Hashtable getErrors()
    {
        return gErrors;
    }

    public Vector getStartupServices()
    {
        return gStartup;
    }

    public Vector getShutdownServices()
    {
        return gShutdown;
    }

    public Vector  getReplicationServices()
    {
        return gReplicate;
    }

    public Vector getRequires()
    {
        return gRequires;
    }

    /**
     * Returns null, not an empty array, when there are no dependencies; each entry has the form
     * "PkgA;1.*".
     */
    public String[] getRequiresAsStr()
    {
        if (gRequires == null || gRequires.size() == 0)
            return null;

        String[] depends = new String[gRequires.size()];
        for (int i = 0; i< gRequires.size(); i++)
            depends[i] = ((Requires) gRequires.elementAt(i)).toPrettyString();

        return depends;
    }

    public String[] getRequiredPackageNames()
    {
        if (gRequires == null || gRequires.size() == 0)
            return null;

        String[] depends = new String[gRequires.size()];
        for (int i = 0; i< gRequires.size(); i++)
            depends[i] = ((Requires) gRequires.elementAt(i)).getPackage();

        return depends;
    }

    /**
     * Splits at the first ';'. With which true it returns the package part, otherwise everything
     * after the separator. For example, "PkgA;2.0" gives "PkgA" and "2.0", and "PkgA" with no ';'
     * gives "PkgA" and "1.*".
     */
    private String getPkgNVers(String pkgNversion, boolean which)
    {
        String pkgVersion;
        String pkgDep;

        int delimit = pkgNversion.indexOf(";");
        if (delimit == -1){
            // default to 1.* version
            delimit = pkgNversion.length();
            pkgVersion = new String("1.*");
        } else
            pkgVersion = pkgNversion.substring(delimit+1,pkgNversion.length());
        if (!which) return pkgVersion;

        pkgDep = pkgNversion.substring(0,delimit);
        return pkgDep;
    }

    /**
     * Removes only the first entry whose package and version both match ignoring case, and reports
     * the outcome as a message string rather than a boolean.
     */
    public String delDependency(String pkgNversion)
    {
        Requires req;
        Vector reqs;

        String pkg = getPkgNVers(pkgNversion, true);
        String pkgVersion = getPkgNVers(pkgNversion, false);

        reqs = getRequires();
        String msg = new String("Could not delete dependency.");
        if (reqs != null) {
            // do a linear search.
            for(int i=0; i < reqs.size(); i++) {
                req = (Requires) reqs.elementAt(i);
                if (req != null && pkg.equalsIgnoreCase(req.getPackage()) &&
                    pkgVersion.equalsIgnoreCase(req.getVersion())) {
                    // Returning right after the removal keeps the loop from running over the
                    // shifted elements.
                    reqs.removeElementAt(i);
                    return new String("Removed dependency");
                }
            }
        }

        return msg;
    }

    /**
     * Clears statusMsg, asks PackageLicenseManager to allow the dependency, rejects an entry with
     * the same package and version ignoring case, and otherwise appends it. statusMsg is left
     * holding text that describes the outcome. The same package with a different version is
     * accepted as a separate entry.
     */
    public boolean addDependency(String parentPkg, String pkgNversion, StringBuffer statusMsg)
    {
        Requires req, newReq;
        Vector reqs;

        String msg = new String("Could not add dependency.");

        String pkg = getPkgNVers(pkgNversion, true);
        String pkgVersion = getPkgNVers(pkgNversion, false);

        if (statusMsg != null) statusMsg.setLength(0);

        // The license check runs before the duplicate search, so a duplicate still goes through
        // PackageLicenseManager.addDependency.
        if (!PackageLicenseManager.addDependency(parentPkg, pkg)) {
            if(statusMsg != null) statusMsg.insert(0,msg);
            return false;
        }

        reqs = getRequires();
        if (reqs != null) {
            // do a linear search.
            for(int i=0; i<reqs.size(); i++) {
                req = (Requires) reqs.elementAt(i);
                if (req != null && pkg.equalsIgnoreCase(req.getPackage()) &&
                    pkgVersion.equalsIgnoreCase(req.getVersion())) {
                    if (statusMsg != null) statusMsg.insert(0, "Duplicate entries.");
                    return false;
                }
            }
        } else {
            // create new vector.
            gRequires = new Vector();
            // Assigning reqs here makes the append below land in the new gRequires.
            if ((reqs = gRequires) == null) {
                if (statusMsg != null) statusMsg.insert(0, msg);
                return false;
            }
        }

        newReq = new Requires(pkg, pkgVersion);
        reqs.addElement(newReq);
        if (statusMsg != null) statusMsg.insert(0, "Added dependency.");
        return true;
    }

    public boolean isEnabled()
    {
        return gEnabled;
    }

    public boolean isSystemPkg()
    {
        return gSystemPkg;
    }

    public boolean isWebAppLoad()
    {
        return gWebAppLoad;
    }

    /*
     * Mutators
     */
    public void setVersion( String version)
    {
        gVersion = version;
    }
    
    /**
     * Set the ACL used for the listing of the services in the package. Note: that 
     * does not have anything to do with the ACL group required to access the 
     * services.
     * @param browseacl
     */
    public void setBrowseAcl(String browseacl)
    {
        if (browseacl != null && browseacl.startsWith("<")) {
            browseacl = null; // values starting with '<' are treated as unset
        }
        gListACL = browseacl;
    }
    
    /**
     * @return the ACL (group name) used for the listing of the services in the package 
     */
    public String getBrowseAcl()
    {
        // An unset or cleared ACL reads back as ACLManager.defaultSystemACL, but getValues still
        // writes the raw gListACL value.
        if ( gListACL == null ) {
            return ACLManager.defaultSystemACL;
        }
        return gListACL;
    }

    public void setProperty( String key, Object value)
    {
        gPackageProps.put(key,value);
    }

    public void setError( String key, String text)
    {
        if ( gErrors == null )
            gErrors = new Hashtable();

        gErrors.put(key,text);
    }

    public void addStartupService( NSName name)
    {
        if ( gStartup == null)
            gStartup = new Vector();
        
        // Adding does not check for duplicates, and the name's string form is what the remove
        // methods match on.
        gStartup.addElement(name.toString());
    }

	public void addShutdownService( NSName name)
    {
        if ( gShutdown == null)
            gShutdown = new Vector();
        
        gShutdown.addElement(name.toString());
    }

    public void addReplicationService( NSName name)
    {
        if ( gReplicate == null)
            gReplicate = new Vector();

        gReplicate.addElement(name.toString());
    }

    /**
     * removeElement drops only the first equal string and does nothing when the list was never
     * created.
     */
    public void removeStartupService( NSName name)
    {
        if ( gStartup != null)
            gStartup.removeElement(name.toString());
    }

    public void removeShutdownService( NSName name)
    {
        if ( gShutdown != null)
            gShutdown.removeElement(name.toString());
    }

    public void removeReplicationService( NSName name)
    {
        if ( gReplicate != null)
            gReplicate.removeElement(name.toString());
    }

    public void setEnabled( boolean b)
    {
        gEnabled = b;
    }

    public void setSystemPkg( boolean b)
    {
        gSystemPkg = b;
    }

    public void setWebAppLoad( boolean b)
    {
        gWebAppLoad = b;
    }

    /*
     * ValuesCodable methods
     */
    public Values getValues()
    {
        // Each typed field is written into the backing map, and that same map is returned. A null
        // list field is passed to put as a null value.
        gPackageProps.put(KEY_ENABLED, gEnabled ? _YES : _NO);
        gPackageProps.put(KEY_SYSTEM_PKG, gSystemPkg ? _YES : _NO);
        gPackageProps.put(KEY_VERSION,gVersion);
        // Each name becomes a key with a null value, so repeated names in the Vector end up under
        // the same key.
        gPackageProps.put(KEY_STARTUP,valuesFromStringVector(gStartup));
        gPackageProps.put(KEY_SHUTDOWN,valuesFromStringVector(gShutdown));
        gPackageProps.put(KEY_REPLICATE,valuesFromStringVector(gReplicate));
        // Dependencies are stored keyed by package name with the version as the value.
        gPackageProps.put(KEY_REQUIRES,valuesFromRequires());
        gPackageProps.put(KEY_LISTACL,gListACL);
        gPackageProps.put(KEY_WEBAPP_LOAD,gWebAppLoad ? _YES : _NO);
        return gPackageProps;
    }

    /**
     * The backing map is set before any reads so that booleanValue and the casts always see a
     * non-null map. Absent flags default to enabled true, system false and web-app-load true.
     */
    public void setValues( Values vals)
    {
        gPackageProps = vals;
        
        if (gPackageProps == null) {
            gPackageProps = new Values();
        }

        gEnabled = booleanValue(gPackageProps,KEY_ENABLED, true);
        gSystemPkg = booleanValue(gPackageProps,KEY_SYSTEM_PKG, false);
        // Cast directly, so a non-String value under these keys throws ClassCastException.
        gVersion = (String)gPackageProps.get(KEY_VERSION);
        gListACL = (String)gPackageProps.get(KEY_LISTACL);
        gStartup = vectorFromKeys(gPackageProps, KEY_STARTUP);
        gShutdown = vectorFromKeys(gPackageProps, KEY_SHUTDOWN);
        // Each key of the requires map becomes a package name, and its value becomes the version.
        gRequires = vectorFromRequires(gPackageProps, KEY_REQUIRES);
        gReplicate = vectorFromKeys(gPackageProps, KEY_REPLICATE);
        gWebAppLoad = booleanValue(gPackageProps,KEY_WEBAPP_LOAD, true);
    }

    /*
     * Private utilities
     */
    private Vector vectorFromKeys( Values vals, String key)
    {
        Vector v = null;
        Values tmp = (Values)vals.get(key);
        if ( tmp != null ) {
            v = new Vector();
            for ( Enumeration en = tmp.keys();en.hasMoreElements(); )
                v.addElement(en.nextElement());
        }
        return v;
    }

    /**
     * The version is whatever string the map holds for the package key, which may be null. The
     * order follows the key enumeration.
     */
    private Vector vectorFromRequires( Values vals, String key)
    {
        Vector v = null;
        Values tmp = (Values)vals.get(key);
        if ( tmp != null ) {
            String pkg, ver;
            v = new Vector();

            for ( Enumeration en = tmp.keys();en.hasMoreElements(); ) {
                pkg = (String)en.nextElement();
                ver = (String)tmp.get(pkg);

                v.addElement(new Requires(pkg, ver));
            }
        }

        return v;
    }

    /**
     * Mirrors vectorFromKeys: the names become keys with null values, and a null Vector gives
     * null.
     */
    private Values valuesFromStringVector( Vector vec)
    {
        Values v = null;
        if ( vec != null ) {
            v = new Values();
            for ( int i = 0; i < vec.size(); i++ )
                v.put((String)vec.elementAt(i),null);
        }
        return v;
    }

    private Values valuesFromRequires()
    {
        Values v = null;
        if ( gRequires != null ) {
            v = new Values();
            for ( int i = 0; i < gRequires.size(); i++ ) {
                Requires r = (Requires)gRequires.elementAt(i);
                v.put(r.pkg,r.ver);
            }

        }
        return v;
    }

    /**
     * For example, "YES" gives true, "no" or any other present string gives false, and a missing
     * key gives def.
     */
    private boolean booleanValue(Values vals, String key, boolean def)
    {
        String val  = vals.getString(key);
        return (val != null) ? val.equalsIgnoreCase(_YES) : def;
    }
}
