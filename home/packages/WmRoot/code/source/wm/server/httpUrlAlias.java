package wm.server;

import java.util.HashMap;
import java.util.Map;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.URLAliasAdmin;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * The URL aliases of the server and its packages, kept by URLAliasAdmin in their urlalias.cnf.
 */
public final class httpUrlAlias
{
    /** Returns each alias under "aliasList" with its alias, urlPath and package. */
    public static final void listAlias(IData pipeline) throws ServiceException
    {
        IDataCursor c = pipeline.getCursor();
        IDataUtil.put(c, "aliasList", URLAliasAdmin.listAliases());
        c.destroy();
    }

    /**
     * Adds the alias "alias" for "urlPath", with the paths of "portMapStringList" ("port#path")
     * for particular ports: a server alias for association "0", else one of "package".
     */
    public static final void addAlias(IData pipeline) throws ServiceException
    {
        IDataCursor c = pipeline.getCursor();
        String[] ports = IDataUtil.getStringArray(c, "portMapStringList");
        Map<String, String> portMap = new HashMap<String, String>();
        for (int i = 0; ports != null && i < ports.length; i++) {
            int hash = ports[i].indexOf('#');
            if (hash > 0) {
                portMap.put(ports[i].substring(0, hash), ports[i].substring(hash + 1));
            }
        }
        try {
            URLAliasAdmin.saveAlias(IDataUtil.getString(c, "alias"), IDataUtil.getString(c, "urlPath"), portMap,
                    "0".equals(IDataUtil.getString(c, "association")) ? null : IDataUtil.getString(c, "package"));
        } catch (Exception e) {
            throw new ServiceException(e);
        } finally {
            c.destroy();
        }
    }

    /** Replaces the alias "oldAlias" by the alias that addAlias makes of the other inputs. */
    public static final void updateAlias(IData pipeline) throws ServiceException
    {
        // The new alias is saved first, so inputs it fails on leave the old one in place; the old
        // one is then deleted unless it names the alias just saved.
        addAlias(pipeline);
        IDataCursor c = pipeline.getCursor();
        String oldAlias = IDataUtil.getString(c, "oldAlias");
        String alias = IDataUtil.getString(c, "alias");
        c.destroy();
        try {
            if (oldAlias != null && !URLAliasAdmin.strip(oldAlias).equals(URLAliasAdmin.strip(alias)))
                URLAliasAdmin.deleteAlias(oldAlias);
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /** Deletes the alias "alias". */
    public static final void deleteAlias(IData pipeline) throws ServiceException
    {
        try {
            URLAliasAdmin.deleteAlias(IDataUtil.getString(pipeline.getCursor(), "alias"));
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }
}
