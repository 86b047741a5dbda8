package com.wm.app.repov4;

import com.wm.app.repov4.server.IRemoteRepoServer;
import com.wm.data.IData;
import com.wm.driver.data.fs.FSData;
import com.wm.driver.data.fs.FSException;

import java.util.Properties;

/**
 * Makes repository servers over the data an IRepoDataInit supplies: a stand-alone server for
 * this process, or a shared one.
 */
public class RepoServerFactory {

    private RepoServerFactory() {
    }

    public static IRemoteRepoServer createStdAloneServer(IRepoDataInit init, Properties props) throws RepositoryException {
        // init runs before getStoreImpl; a null root makes the Server constructor throw.
        return new Server(init.init(), init.getStoreImpl(), false);
    }

    public static IRemoteRepoServer createSharedServer(IRepoDataInit init, Properties props) throws RepositoryException {
        return new Server(init.init(), init.getStoreImpl(), true);
    }

    /** A server over a tree held in this process, saved through its FSData store if it has one. */
    static class Server implements IRemoteRepoServer {

        private final IData root;
        private final Object store;
        private final boolean shared;
        private volatile boolean open = true;

        Server(IData root, Object store, boolean shared) throws RepositoryException {
            if (root == null)
                throw new RepositoryException("The repository has no data");
            this.root = root;
            this.store = store;
            this.shared = shared;
        }

        public IData getRoot() throws RepositoryException {
            if (!open)
                throw new RepositoryConnFailedException("The repository server is shut down");
            return root;
        }

        /**
         * The root document is the lock, so every session of this server serializes its changes on
         * one object.
         */
        public Object getLock() {
            return root;
        }

        public void save() throws RepositoryException {
            if (!open)
                throw new RepositoryConnFailedException("The repository server is shut down");
            // A store that is not an FSData, including null, makes save do nothing; the tree then
            // lives only in memory.
            if (store instanceof FSData) {
                try {
                    ((FSData) store).save();
                } catch (FSException e) {
                    throw new RepositoryException(e);
                }
            }
        }

        public boolean isShared() {
            return shared;
        }

        public boolean isOpen() {
            return open;
        }

        /**
         * The tree is saved before open is cleared, because save refuses once the server is shut
         * down. If the save fails, the server stays open.
         */
        public void shutdown() throws RepositoryException {
            if (!open)
                return;
            save();
            open = false;
        }
    }
}
