package com.wm.app.repov4;

import com.wm.app.repov4.server.IRemoteRepoServer;

import java.util.Properties;

/**
 * Opens sessions (IRepository) with a repository server.
 */
public class RepoClient {

    private final IRemoteRepoServer server;
    private final Properties props;

    public RepoClient(IRemoteRepoServer server, Properties props) {
        this.server = server;
        // Null properties become an empty set, so getProperties never returns null.
        this.props = props == null ? new Properties() : props;
    }

    public IRemoteRepoServer getServer() {
        return server;
    }

    public Properties getProperties() {
        return props;
    }

    /** A new session with the server. */
    public IRepository logon() throws RepositoryException {
        // A missing or shut-down server fails here at logon, not on the first operation.
        if (server == null || !server.isOpen())
            throw new RepositoryConnFailedException("No repository server is running");
        return new RepoSession(server);
    }
}
