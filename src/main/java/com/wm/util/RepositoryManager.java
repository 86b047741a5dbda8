package com.wm.util;

import com.wm.app.repov4.IRepository;
import com.wm.app.repov4.RepoClient;
import com.wm.app.repov4.RepositoryException;
import com.wm.app.repov4.server.IRemoteRepoServer;
import com.wm.data.IData;
import com.wm.driver.data.fs.FSData;
import com.wm.driver.data.fs.FSException;
import com.wm.passman.PasswordManager;

import java.io.IOException;
import java.util.Properties;

/**
 * Base of the server's repository manager: the one current instance holds the local repository
 * server and the client factory that logs sessions on to it, and opens the file-system store
 * (FSData) the local repository is kept in. When that store cannot be opened it is renamed aside
 * and a new one is made; when even that fails it is deleted. Subclasses report these events.
 */
public abstract class RepositoryManager
{
    /**
     * The most recently constructed instance; each new subclass instance replaces it.
     */
    private static RepositoryManager current;

    private IRemoteRepoServer localServer;
    private RepoClient clientFactory;
    private FSData localEngine;

    protected RepositoryManager()
    {
        // Locks the same monitor as the static synchronized getCurrent, so readers see the
        // assignment.
        synchronized (RepositoryManager.class) {
            current = this;
        }
    }

    /** The repository manager of the server. */
    public static synchronized RepositoryManager getCurrent()
    {
        if (current == null)
            throw new IllegalStateException("The repository manager is not initialized");
        return current;
    }

    protected void setLocalServer(IRemoteRepoServer server)
    {
        localServer = server;
    }

    protected IRemoteRepoServer getLocalServer()
    {
        return localServer;
    }

    protected void setClientFactory(RepoClient factory)
    {
        clientFactory = factory;
    }

    protected RepoClient getClientFactory()
    {
        return clientFactory;
    }

    /** A session on the default (local) repository. */
    public IRepository getDefaultRepoLogon() throws RepositoryException
    {
        // Read once into a local, so a concurrent setClientFactory cannot make it null between the
        // check and logon.
        RepoClient c = clientFactory;
        if (c == null)
            throw new RepositoryException("The repository client is not set up");
        return c.logon();
    }

    /** The store of the local repository, once initLocalIData has opened it. */
    protected Object getLocalEngine()
    {
        return localEngine;
    }

    /** Opens the local store with the properties and gives its document. */
    protected IData initLocalIData(Properties props, PasswordManager pm) throws RepositoryException
    {
        localEngine = initIData(props);
        localEngine.setPasswordManager(pm);
        return localEngine.getData();
    }

    /**
     * Opens the store the properties name. A store that cannot be opened is reported, renamed
     * aside (its directory gets a ".bak" and time suffix) and made anew; if that fails too it is
     * deleted and made anew once more.
     */
    protected FSData initIData(Properties props) throws RepositoryException
    {
        try {
            return new FSData(props);
        } catch (FSException openException) {
            // The failure is reported before the store is moved.
            openExceptionMsg(openException);
            java.io.File dir = storeDir(props);
            // Only an existing directory is moved; otherwise the second open runs on the same
            // properties.
            if (dir != null && dir.exists()) {
                // The millisecond suffix gives each failed open its own backup name, e.g.
                // "FSData.bak" followed by the time.
                java.io.File aside = new java.io.File(dir.getPath() + ".bak" + System.currentTimeMillis());
                // A failed rename is only reported; the open is retried anyway.
                if (dir.renameTo(aside))
                    renameMsg(aside.getPath());
                else
                    renameExceptionMsg(new IOException("Cannot rename " + dir + " to " + aside));
            }
            try {
                return new FSData(props);
            } catch (FSException e) {
                // The subclass reports here. A third open follows regardless, and its failure is
                // wrapped in a RepositoryException.
                recreateFail(props, e);
                try {
                    return new FSData(props);
                } catch (FSException e2) {
                    throw new RepositoryException(e2);
                }
            }
        }
    }

    private static java.io.File storeDir(Properties props)
    {
        // The name defaults to "FSData". A relative name is resolved under the group, e.g. name
        // "repo" with group "/data" gives "/data/repo". With no group it is resolved against the
        // working directory.
        String name = props == null ? null : props.getProperty(FSData.KEY_DBNAME);
        String group = props == null ? null : props.getProperty(FSData.KEY_DBGROUP);
        if (name == null || name.trim().length() == 0)
            name = "FSData";
        java.io.File d = new java.io.File(name.trim());
        if (!d.isAbsolute() && group != null && group.trim().length() > 0)
            d = new java.io.File(group.trim(), name.trim());
        return d;
    }

    /** Removes the store the properties name; a failure is logged. */
    protected void deleteFSData(Properties props)
    {
        try {
            FSData.delete(props);
        } catch (FSException e) {
            // A failed delete is logged, not thrown.
            JournalLogger.log(9999, 94, 1, "Cannot delete the repository store: " + e.getMessage());
        }
    }

    /** Reports that the store could not be made anew; it is then deleted. */
    protected abstract void recreateFail(Properties props, Exception e);

    /** Reports that the store could not be opened. */
    protected abstract void openExceptionMsg(Exception e);

    /** Reports the name the damaged store was renamed to. */
    protected abstract void renameMsg(String renamed);

    /** Reports that the damaged store could not be renamed. */
    protected abstract void renameExceptionMsg(Exception e);

    /** Shuts the local repository server down and closes the local store. */
    public void shutdown() throws IOException, FSException
    {
        IRemoteRepoServer s = localServer;
        if (s != null) {
            try {
                s.shutdown();
            } catch (RepositoryException e) {
                // Converted to an IOException with the cause kept. It is thrown before the store
                // below is closed.
                IOException ioe = new IOException("Repository shutdown failed: " + e.getMessage());
                ioe.initCause(e);
                throw ioe;
            }
        }
        FSData engine = localEngine;
        // Cleared before close, so a second shutdown does not close the store again, even if close
        // throws.
        localEngine = null;
        if (engine != null)
            engine.close();
    }
}
