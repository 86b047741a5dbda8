package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.IOException;

/**
 * The package store on disk: packages/&lt;pkg&gt; with its ns, code (classes, source), config,
 * pub and templates folders. A node's files live in ns/&lt;folder path&gt;/&lt;node&gt;/ with its
 * description in node.ndf; a folder's description is node.idf in the folder's own directory.
 * Files are written with the XML coder.
 */
public class PackageFS extends PackageStore {

    public PackageFS(String name) {
        gName = name;
        // Without server resources, packages sit under the home directory, or under the current
        // directory when no home is set.
        Resources res = Server.getResources();
        if (res != null) {
            rootDir = res.getPackagesDir();
        } else {
            rootDir = new File(Server.getHomeDir() == null ? new File(".") : Server.getHomeDir(), "packages");
        }
        pkgDir = new File(rootDir, name);
        nsDir = new File(pkgDir, "ns");
        codeDir = new File(pkgDir, "code");
        classDir = new File(codeDir, "classes");
        srcDir = new File(codeDir, "source");
        cfgDir = new File(pkgDir, "config");
    }

    private static boolean isFolder(NSName name) {
        // Only a node name has a colon: "a.b" is a folder, "a.b:svc" a node in it.
        return name.getFullName().indexOf(':') < 0;
    }

    /**
     * ns/a/b for the folder a.b, ns/a/b/svc for the node a.b:svc.
     */
    public File getNodePath(NSName name) {
        String full = name.getFullName();
        int colon = full.indexOf(':');
        String folder = colon < 0 ? full : full.substring(0, colon);
        File dir = new File(nsDir, folder.replace('.', File.separatorChar));
        return colon < 0 ? dir : new File(dir, full.substring(colon + 1));
    }

    private File descriptionFile(NSName name) {
        return new File(getNodePath(name), isFolder(name) ? IDF_FILE : NDF_FILE);
    }

    private static Values read(File f) {
        // A missing or empty file reads as null. So does one the coder cannot read; that error is
        // logged, not thrown.
        if (!f.isFile() || f.length() == 0)
            return null;
        try {
            return new XMLCoder(true).readFromFile(f);
        } catch (IOException e) {
            Server.logError(e);
            return null;
        }
    }

    private static void write(File f, IData data) throws IOException {
        File dir = f.getParentFile();
        // Parent directories are made first, so writing a new node's file needs no earlier setup.
        if (dir != null && !dir.exists())
            dir.mkdirs();
        new XMLCoder(true).writeToFile(f, Values.use(data));
    }

    /**
     * Adds the entries of srcIData to the node's file, keeping the entries it already has.
     */
    public synchronized void addToNode(NSName name, String _FILE, IData srcIData) throws IOException {
        File f = new File(getNodePath(name), _FILE);
        // A missing file starts as an empty record. An existing key takes srcIData's value, and
        // other keys stay.
        Values v = read(f);
        if (v == null)
            v = new Values();
        // A null srcIData still writes the file, which creates it empty when it was missing.
        if (srcIData != null) {
            IDataCursor c = srcIData.getCursor();
            while (c.next())
                v.put(c.getKey(), c.getValue());
            c.destroy();
        }
        write(f, v);
    }

    public synchronized void deleteFromNode(NSName name, String _FILE) {
        File f = new File(getNodePath(name), _FILE);
        // A missing file is no error.
        if (f.exists())
            f.delete();
    }

    public IData getFromNode(NSName name, String _FILE) {
        return read(new File(getNodePath(name), _FILE));
    }

    public synchronized void updateDescription(NSName name, IData description) {
        // A null description leaves the file as it is. Write errors are logged, not thrown to the
        // caller.
        if (description == null)
            return;
        try {
            write(descriptionFile(name), description);
        } catch (IOException e) {
            Server.logError(e);
        }
    }

    /**
     * Removes the description, or keeps it as a .bak file when nodes are backed up.
     */
    public synchronized void deleteDescription(NSName name) {
        File f = descriptionFile(name);
        if (!f.exists())
            return;
        if (PackageManager.backupNodes()) {
            File bak = new File(f.getParentFile(), f.getName() + _BAK);
            // An older .bak is removed first, since renameTo does not replace an existing file on
            // every platform.
            if (bak.exists())
                bak.delete();
            f.renameTo(bak);
        } else {
            f.delete();
        }
    }

    public IData getDescription(NSName name) {
        return read(descriptionFile(name));
    }

    public boolean descriptionExists(NSName name) {
        // This needs the description file itself, while descriptionPathExists needs only the
        // directory. A folder directory without node.idf passes that one but not this.
        return descriptionFile(name).isFile();
    }

    public boolean descriptionPathExists(NSName name) {
        return getNodePath(name).isDirectory();
    }

    /**
     * Removes the node's folder with all its files; for a folder only its node.idf goes, the
     * nodes in it stay.
     */
    public synchronized void cleanupFiles(NSName name) {
        // For a folder only node.idf goes, so the nodes stored below it survive.
        if (isFolder(name)) {
            File f = descriptionFile(name);
            if (f.exists())
                f.delete();
            return;
        }
        rmrf(getNodePath(name));
    }

    /**
     * Children are deleted before their directory, since only an empty directory can be deleted.
     */
    private static void rmrf(File f) {
        if (f.isDirectory()) {
            File[] list = f.listFiles();
            // listFiles gives null when the directory cannot be listed; that is treated as empty.
            for (int i = 0; list != null && i < list.length; i++)
                rmrf(list[i]);
        }
        f.delete();
    }

    /** A node can be written when its description is absent or writable. */
    public boolean canWrite(NSName name) {
        File f = descriptionFile(name);
        // A missing description counts as writable, so a new node can be created.
        return !f.exists() || f.canWrite();
    }

    /** Nothing is held open between calls, so nothing is to be released. */
    public void shutdown() {
    }

    public File getCodeDir() {
        return codeDir;
    }

    public File getClassDir() {
        return classDir;
    }

    public File getSourceDir() {
        return srcDir;
    }

    public File getConfigDir() {
        return cfgDir;
    }
}
