package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * A "place" to hold definitions.
 * A package stores the definition or component.
 */
public abstract class PackageStore {

    /**
     * Service implementation file name.
     */
    public final static String JAV_FILE = "java.frag";
 
    /**
     * Service flow file name.
     */
    public final static String FLW_FILE = "flow.xml";

    /**
     * Service signature file name.
     */
    public final static String NDF_FILE = "node.ndf";
     
    /**
     * Interface node name.
     */
    public final static String IDF_NAME = "_interface";
    /**
     * File name that goes with IDF_NAME.
     */
    public final static String IDF_FILE = "node.idf";

    /**
     * Backup file suffix.
     * This string is added to package file names when 
     * those files are backed up prior to re-writing them.
     */
    public final static String _BAK = ".bak";

    /**
     * Version key.
     */
    public final static String _VERSION = "version";
    

    public static final String JAVA_SUFFIX = ".java";

    public static final String CLASS_SUFFIX = ".class";

    public static final String TEMPLATES_DIR = "templates";

    public static final String WEB_DIR = "web";
 
    /**
     * Root Directory.
     */
    File rootDir;

    /**
     * Package Directory.
     */
    File pkgDir;

    /**
     * Code Directory.
     */
    File codeDir;

    /**
     * Class file Directory.
     */
    File classDir;

    /**
     * Source Directory.
     */
    File srcDir;

    /**
     * Package name.
     */
    String gName;

    /**
     * Namespace Directory.
     */
    File nsDir;

    /**
     * Config Directory.
     */
    File cfgDir;

    /**
     * Get a package name. 
     * 
     * @return The package name.
     */
    public String getName() {
	return gName;
    }

    /**
     * Updates a node in this package Store.
     * 
     * @param name NSName of node to update.
     * @param _FILE Name of node in this package Store to add srcIData to.
     * @param srcIData IData containing information about node to add.
     */    
    public abstract void addToNode(NSName name, String _FILE, 
				   IData srcIData) throws IOException;

    /**
     * Removes a node from in this package store.
     * 
     * @param name NSName of node to remove.
     */
    public abstract void deleteFromNode(NSName name, String _FILE);

    /**
     * Gets an IData in a node.
     *
     * @param name NSName of node.
     */
    public abstract IData getFromNode(NSName name, String _FILE);

    
    /**
     * Create or update a service's descriptor file.
     *
     * @param name NSName of service description.
     * @param description Service's IData package store descriptor file.
     */
    public abstract void updateDescription(NSName name, IData description);
    
    /**
     * Remove a service's descriptor file.
     *
     * @param name NSName of service's descriptor.
     */
    public abstract void deleteDescription(NSName name);
    
    /**
     * Get an IData of a service's description from the package store.
     *
     * @param name NSName of service's descriptor file.
     */
    public abstract IData getDescription(NSName name);
    
    /**
     * Determine if the node.ndf descriptor file exists on the file system.
     *
     * @param name NSName of the service's descriptor.
     */
    public abstract boolean descriptionExists(NSName name);
    
    public abstract boolean descriptionPathExists(NSName name);

    /**
     * Delete all files associated with service.
     *
     * @param name NSName of service.
     */
    public abstract void cleanupFiles(NSName name);
    
    /**
     * Get the file system path to the service that is use to invoke the service.
     *
     * @param name NSName of the service.
     */
    public abstract File getNodePath(NSName name);

    /**
     * Shutdown.
     * Runs before a PackageStore Object is deleted.
     */
    public abstract void shutdown();

    /**
     * Every node can be written by default; subclasses may restrict this.
     */
    public boolean canWrite(NSName name)
    {
	return true;
    }
    
    /**
     * Get the File pointer to the package directory.
     *
     * @return File  The package directory.
     */
    public File getPackageDir()
    {
	return this.pkgDir;
    }

    /**
     * Get the File pointer to the namespace part of this package directory.
     *
     * @return File  The namespace part of this package directory.
     */
    public File getNSDir()
    {
	return this.nsDir;
    }

    /**
     * Get the File pointer to web dir of this package directory.
     *
     * @return File  The web dir of this package directory.
     */
    public File getWebDir()
    {
        return new File(pkgDir, WEB_DIR);
    }

    /**
     * Get the File pointer to the templates dir of this package directory.
     *
     * @return File  The templates dir of this package directory.
     */
    public File getTemplateDir()
    {
        return getTemplateDir(null);
    }

    /**
     * Get the File pointer to the templates dir of this package directory 
     * for given locale.
     *
     * @return File  The templates dir of this package directory.
     */
    public File getTemplateDir(Locale locale)
    {
        File f;
        // A null locale means the base templates directory, with no locale search.
        if (locale == null) {
            f = new File(pkgDir, TEMPLATES_DIR);
        } else {
            // Search order: full locale such as "de_DE", then its language "de", then the default
            // locale and its language, then the base directory.
            f = new File(pkgDir, TEMPLATES_DIR + "/" + locale.toString());
            if (!f.isDirectory()) {
                f = new File(pkgDir, TEMPLATES_DIR + "/" + locale.getLanguage());                
            }
            if (!f.isDirectory()) {
                f = new File(pkgDir, TEMPLATES_DIR + "/" + Locale.getDefault().toString());
                if (!f.isDirectory()) {
                    f = new File(pkgDir, TEMPLATES_DIR + "/" + Locale.getDefault().getLanguage());
                }
                if (!f.isDirectory()) {
                    // The base directory is returned even when it does not exist; callers must
                    // check.
                    f = new File(pkgDir, TEMPLATES_DIR);   
                }
            }
        }
        return f;
    }

    /**
     * Get the File pointer to the pub dir of this package directory.
     *
     * @return File  The pub dir of this package directory.
     */
    public File getPubDir()
    {
        return new File(pkgDir, "pub");
    }
}
