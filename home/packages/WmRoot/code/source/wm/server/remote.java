package wm.server;

import java.io.File;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.util.Values;
import com.wm.util.ValuesRegistry;

/**
 * The remote server aliases of the server, kept in config/remote.cnf under their names.
 */
public final class remote
{
    /** Adds or replaces the alias "alias" with the settings given (host, port, user, pass, ssl, ...). */
    public static final void addServer(IData pipeline) throws ServiceException
    {
        Values v = Values.use(pipeline);
        // Every key of the pipeline, alias included, goes into the stored entry.
        change(v.getString("alias"), v.copy());
    }

    /** Deletes the alias "alias". */
    public static final void deleteServer(IData pipeline) throws ServiceException
    {
        change(IDataUtil.getString(pipeline.getCursor(), "alias"), null);
    }

    /**
     * Synchronized so that two changes made here do not overwrite each other: each loads
     * remote.cnf, changes one alias and saves the whole file. A null entry deletes the alias.
     */
    private static synchronized void change(String alias, Values entry) throws ServiceException
    {
        if (alias == null) {
            // A missing alias fails before remote.cnf is read.
            throw new ServiceException("alias is required");
        }
        ValuesRegistry servers = new ValuesRegistry(new File(Server.getConfDir(), "remote.cnf"));
        if (entry == null) {
            servers.remove(alias);
        } else {
            servers.put(alias, entry);
        }
        try {
            servers.save();
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }
}
