/*
 * Tracks names of packages whose load or unload is in progress: it registers itself with
 * PackageManager on construction, adds a name at each pre event and removes it at the matching
 * post event.
 */
package com.zallador.is.util;

import com.wm.app.b2b.server.PackageListener;
import com.wm.app.b2b.server.PackageManager;

import java.util.ArrayList;
import java.util.Collection;

public class PackageMonitor implements PackageListener {
  private Collection<String> _activePkgs;

  public PackageMonitor() {
    PackageManager.addPackageListener(this);
    _activePkgs = new ArrayList<String>();
  }

  public Collection getActivePackages() {
    // Returns the live list, so callers see later changes.
    return _activePkgs;
  }

  public boolean hasActivePackages() {
    return !_activePkgs.isEmpty();
  }

  public void preload(String pkgName) throws Exception {
    // ArrayList allows duplicates; each remove drops one occurrence.
    _activePkgs.add(pkgName);
  }

  public void postload(String pkgName) throws Exception {
    _activePkgs.remove(pkgName);
  }

  public void preunload(String pkgName) throws Exception {
    _activePkgs.add(pkgName);
  }

  public void postunload(String pkgName) throws Exception {
    _activePkgs.remove(pkgName);
  }
}
