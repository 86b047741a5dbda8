package com.wm.app.b2b.server;

import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Makes package releases: the outbound replication folder they are written to, and the release
 * manifest (manifest.rel) that travels in a release zip with the package's manifest entries and
 * where and when the release was made.
 */
public class PackageReleaseManager
{
    private static boolean gInitialized;

    private PackageReleaseManager()
    {
    }

    /** Makes sure the outbound folder for releases exists. */
    public static synchronized void init()
    {
        // Only the first call does the work. The method is synchronized, so two callers cannot
        // both pass the flag.
        if (gInitialized)
            return;
        Resources res = Server.getResources();
        if (res != null) {
            File out = res.getReplicateOutDir();
            if (!out.exists())
                out.mkdirs();
        }
        gInitialized = true;
    }

    /**
     * Writes manifest.rel into the package folder: the given manifest entries plus the release
     * name, the source package, the time, the JVM and server versions. Returns the file.
     */
    public static File createReleaseManifest(Values values, String packageName, File pkgdir) throws IOException
    {
        // The caller's values are copied, so the keys added here leave them as they were. A
        // release name already given is kept; otherwise the package name is used.
        Values rel = values == null ? new Values() : values.copy();
        if (rel.getString(ReleaseEntryInfo.NAME_KEY) == null)
            rel.put(ReleaseEntryInfo.NAME_KEY, packageName);
        rel.put(ReleaseEntryInfo.SOURCE_PKG_NAME_KEY, packageName);
        Package pkg = PackageManager.getPackage(packageName);
        // The version is left out when the package is not loaded or has no version.
        if (pkg != null && pkg.getVersion() != null)
            rel.put(ReleaseEntryInfo.SOURCE_PKG_VER_KEY, pkg.getVersion());
        // Local time to the millisecond, in the pattern shown.
        rel.put(ReleaseEntryInfo.TIMESTAMP_KEY, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
        rel.put(ReleaseEntryInfo.JVM_VERSION_KEY, System.getProperty("java.version"));
        rel.put(ReleaseEntryInfo.B2B_SERVER_VERSION, Build.getVersion());
        File f = new File(pkgdir, PackageManager.MANIFEST_REL);
        new XMLCoder(true).writeToFile(f, rel);
        return f;
    }
}
