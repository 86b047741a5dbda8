package com.wm.app.b2b.server.packageLoader;

import com.wm.app.b2b.server.Manifest;
import com.wm.app.b2b.server.PackageManager;

import java.util.Hashtable;
import java.util.List;

/**
 * A Base Class for all different package loader implementations
 *
 */
public abstract class AbstractPackageLoader {
    protected final boolean debug = false;

    public abstract Hashtable<String, GraphNode> makeGraph(final Hashtable<String, Manifest> pinfos, final List<GraphNode> leafs);

    public abstract String[] getLoadOrder(final Hashtable<String, Manifest> pinfos);

    public abstract void loadPackages(final Hashtable<String, Manifest> loadOrder, final boolean lightweightMode, final boolean isDynamicReload);

    /**
     * A null requirement is always met; otherwise the required package must exist and be enabled,
     * and a non-blank required version must pass the dependency version check.
     */
    public boolean properRequiredManifest(Manifest.Requires inReq, Manifest inMan) {
        boolean returnBool = true;
        if (inReq != null) {
            returnBool = false;
            if (inMan != null && inMan.isEnabled()) {
                returnBool = true;
                String reqVer = inReq.getVersion();
                if (reqVer != null) {
                    reqVer = reqVer.trim();
                }
                // A required version that is blank after trimming stays true, so the package is
                // treated as meeting the requirement.
                if (reqVer != null && reqVer.length() > 0) {
                    returnBool = PackageManager.checkDependencyVersion(reqVer, inMan.getVersion());
                }
            }
        }
        return returnBool;
    }
}
