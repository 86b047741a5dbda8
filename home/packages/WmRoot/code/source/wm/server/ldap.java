package wm.server;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ldap.LDAPUserManagerV2;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataXMLCoder;

/**
 * The LDAP directories of the server, the "servers" of config/ldap.cnf that LDAPUserManagerV2
 * reads; a running manager reads them again after a change.
 */
public final class ldap
{
    /** Adds the directory given by the pipeline (url, prin, ...), or replaces the one of its "url". */
    public static final void addServer(IData pipeline) throws ServiceException
    {
        change(IDataUtil.getString(pipeline.getCursor(), "url"), pipeline);
    }

    /** Deletes the directory of "url". */
    public static final void deleteServer(IData pipeline) throws ServiceException
    {
        change(IDataUtil.getString(pipeline.getCursor(), "url"), null);
    }

    /**
     * Synchronized so that two changes made here do not each read and rewrite ldap.cnf at the same
     * time. A null server deletes. Otherwise entries with the same url are dropped and the new one
     * is appended, so a replaced directory moves to the end of the list.
     */
    private static synchronized void change(String url, IData server) throws ServiceException
    {
        File cnf = new File(Server.getConfDir(), LDAPUserManagerV2.CONFIG_FILE);
        try {
            // Without ldap.cnf, the change starts from an empty configuration.
            IData cfg = cnf.exists() ? new IDataXMLCoder().readFromFile(cnf) : IDataFactory.create();
            IDataCursor c = cfg.getCursor();
            IData[] servers = IDataUtil.getIDataArray(c, "servers");
            List<IData> list = new ArrayList<IData>();
            for (int i = 0; servers != null && i < servers.length; i++) {
                // A null url drops nothing, so such an addServer only appends.
                if (url == null || !url.equals(IDataUtil.getString(servers[i].getCursor(), "url"))) {
                    list.add(servers[i]);
                }
            }
            if (server != null) {
                list.add(server);
            }
            IDataUtil.put(c, "servers", list.toArray(new IData[list.size()]));
            c.destroy();
            new IDataXMLCoder().writeToFile(cnf, cfg);
            // The directories are reread only when a manager instance exists.
            if (LDAPUserManagerV2.getInstance() != null) {
                LDAPUserManagerV2.getInstance().initialize();
            }
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }
}
