/*
 * Decides whether packages tied to WmART may load, be depended on or be shown, based on whether
 * WmART is licensed. loadPackage blocks a package whose manifest requires WmART if its name does
 * not start with "Wm" and logs a warning. setPackageState hides WmART itself while it is
 * unlicensed, and addDependency refuses dependencies on it. handleNewKeys reverses the hiding
 * after keys change. Every decision goes through isWmARTLicensed.
 */
package com.wm.app.b2b.server.lic;

import com.wm.app.b2b.server.Manifest;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.PackageState;
import com.wm.util.JournalLogger;

import java.util.Vector;

public class PackageLicenseManager {
   
    /**
     * Compared with equalsIgnoreCase against manifest and dependency names, but passed as-is to
     * PackageManager lookups.
     */
    private static final String WMART = "WmART";
    
    /**
     * A non-Wm package that requires WmART may not be loaded while WmART is unlicensed.
     * 
     * @param packageName
     * @return boolean
     */
    public static boolean loadPackage(String packageName) {

        boolean isPackageLoad = true;
            
        Manifest requiredManifestEntry = PackageManager.getManifest(packageName);

        // A package with no manifest, or a manifest with no requires list, is always allowed to
        // load.
        if (requiredManifestEntry != null) {
            Vector requiredPackages = requiredManifestEntry.getRequires();
            if (requiredPackages != null) {
                int _rqdSize = requiredPackages.size();
                Manifest.Requires eachRequire = null;
                String requirePkgName = null;
                for (int i = 0; i < _rqdSize; i++)  {
                    eachRequire = (Manifest.Requires)requiredPackages.elementAt(i);
                    requirePkgName = eachRequire.getPackage();
                    if (WMART.equalsIgnoreCase(requirePkgName)) {
                        // The prefix test is case-sensitive, so "wmFoo" counts as non-Wm; for
                        // example "Acme" requiring "wmart" is blocked while unlicensed, but
                        // "WmFoo" is not.
                        if (!packageName.startsWith("Wm")) {
                            if (!isWmARTLicensed()) {
                                isPackageLoad = false;
                                // The first WmART requirement that fails settles the result, so
                                // the remaining requires are not examined.
                                break;
                            }
                        }
                    }
            
                }
            }
        }
        
        if (false == isPackageLoad) {
            String args[] = {packageName, WMART};
            JournalLogger.logWarning(5, 1, args);
        }
        
        return isPackageLoad;
        
    }
    
    /**
     * Only ever sets hidden to true, and only for WmART while it is unlicensed; unhiding happens
     * in handleNewKeys.
     */
    public static void setPackageState(String pkgName, PackageState pkgState) {
        boolean isHidden = false;
        
        if (WMART.equalsIgnoreCase(pkgName)) {
            if (!isWmARTLicensed()) {
                isHidden = true;
            }
        }

        if (isHidden) {
            pkgState.setHidden(isHidden);
        }
    }
    
    /**
     * A dependency on WmART is refused while WmART is unlicensed.
     * 
     * @param packageName
     * @param dependentPkgName
     * @return
     */
    public static boolean addDependency(String packageName, String dependentPkgName) {
        boolean returnVal = true;
        
        // The name match ignores case, so "wmart" is refused just as "WmART" is.
        if (WMART.equalsIgnoreCase(dependentPkgName)) {
            if (!isWmARTLicensed()) {
                returnVal = false;
                String args[] = {dependentPkgName};
                JournalLogger.logWarning(6, 1, args);
            }
        }
        return returnVal;
    }
    
    /**
     * Loads or unhides WmART once the keys license it.
     */
    public static void handleNewKeys() {
        boolean isWmARTLicensed = isWmARTLicensed();
        if (isWmARTLicensed) {
            // The package is looked up before any load, so a package loaded here is not unhidden;
            // only one that was already present has its hidden flag cleared.
            com.wm.app.b2b.server.Package pkg = PackageManager.getPackage(WMART);
            if (pkg == null) {
                PackageManager.loadPackage(WMART, false, false);
            }
            if (pkg != null) {
                pkg.getState().setHidden(false);
            }
        }
    }
        
    /**
     * An offline server treats WmART as licensed.
     * 
     * @return boolean
     */
    private static boolean isWmARTLicensed() {
        // An offline server skips the key check and reports WmART as licensed.
        if (PackageManager.isOffline()) {
            return true;
        } else {
            return KeyInfo.getISComponentInfo().isARTLicensed();
        }
    }
    
}
