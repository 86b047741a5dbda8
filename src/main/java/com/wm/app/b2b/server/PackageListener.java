package com.wm.app.b2b.server;

/**
 * Told by the package manager when a package is about to load, has loaded, is about to unload
 * and has unloaded (register with PackageManager.addPackageListener). A failure is logged and
 * does not stop the package manager.
 */
public interface PackageListener {

    /**
     * Over one package's life the calls come in the order preload, postload, preunload,
     * postunload.
     */
    public void preload(String pkgName) throws Exception;

    public void postload(String pkgName) throws Exception;

    public void preunload(String pkgName) throws Exception;

    public void postunload(String pkgName) throws Exception;
}
