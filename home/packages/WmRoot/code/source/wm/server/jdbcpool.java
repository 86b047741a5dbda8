package wm.server;

import java.io.File;
import java.nio.charset.StandardCharsets;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.Base64;
import com.wm.util.coder.IDataXMLCoder;

/**
 * The JDBC driver, pool and functional aliases of the server, kept as config/jdbc/driver,
 * pool and function/&lt;alias&gt;.xml, which the server reads at its start.
 */
public final class jdbcpool
{
    /**
     * These settings are stored as integers. Text such as " 10 " is trimmed and stored as 10. Text
     * that is not a whole number makes Integer.valueOf throw before the try below, so no file is
     * written.
     */
    private static final String[] NUMBERS = { "minConns", "maxConns", "expireTime", "poolThreshold", "waitingThread", "isolationLevel" };

    /** Adds or replaces the driver alias given by "alias" with the settings in the pipeline. */
    public static final void addDriverAlias(IData pipeline) throws ServiceException
    {
        save("driver", pipeline);
    }

    /**
     * Adds or replaces the pool alias given by "alias"; a clear "pswd" is kept encoded, and the
     * server moves it into its password store when it reads the pool.
     */
    public static final void addPoolAlias(IData pipeline) throws ServiceException
    {
        IDataCursor c = pipeline.getCursor();
        Object pswd = IDataUtil.get(c, "pswd");
        if (pswd instanceof String) {
            // Applies only when pswd is text; any other value, or none, leaves both pswd and
            // pswdHandle as given. The handle is removed so the saved pool carries only the newly
            // encoded password.
            IDataUtil.put(c, "pswd", Base64.encode(((String) pswd).getBytes(StandardCharsets.UTF_8), false));
            IDataUtil.remove(c, "pswdHandle");
        }
        c.destroy();
        save("pool", pipeline);
    }

    /** Adds or replaces the functional alias given by "alias" and the pool it uses. */
    public static final void setFunctionalAlias(IData pipeline) throws ServiceException
    {
        save("function", pipeline);
    }

    /** Deletes the driver alias given by "alias". */
    public static final void deleteDriverAlias(IData pipeline) throws ServiceException
    {
        delete("driver", pipeline);
    }

    /** Deletes the pool alias given by "alias". */
    public static final void deletePoolAlias(IData pipeline) throws ServiceException
    {
        delete("pool", pipeline);
    }

    /** Takes the pool from the functional alias given by "alias": its file goes. */
    public static final void resetFunctionalAlias(IData pipeline) throws ServiceException
    {
        delete("function", pipeline);
    }

    private static void delete(String kind, IData pipeline) throws ServiceException
    {
        IDataCursor c = pipeline.getCursor();
        String alias = IDataUtil.getString(c, "alias");
        c.destroy();
        // The file is named from the alias as given: alias "db1" of kind "pool" is
        // <jdbcDir>/pool/db1.xml. A missing file is not an error; only a failed delete of an
        // existing file throws.
        File f = new File(new File(Server.getResources().getJdbcDir(), kind), alias + ".xml");
        if (f.exists() && !f.delete()) {
            throw new ServiceException("cannot delete " + f);
        }
    }

    private static void save(String kind, IData pipeline) throws ServiceException
    {
        IDataCursor c = pipeline.getCursor();
        String alias = IDataUtil.getString(c, "alias");
        // settings given as text, as the deployer's substituted properties are, are stored as
        // the numbers the server reads
        for (String key : NUMBERS) {
            Object v = IDataUtil.get(c, key);
            if (v instanceof String) {
                IDataUtil.put(c, key, Integer.valueOf(((String) v).trim()));
            }
        }
        c.destroy();
        // The check runs after the conversion, so text numbers are already converted in the
        // caller's pipeline even when no alias is given and nothing is saved.
        if (alias == null || alias.trim().length() == 0) {
            throw new ServiceException("alias is required");
        }
        try {
            File dir = new File(Server.getResources().getJdbcDir(), kind);
            dir.mkdirs();
            // The whole pipeline is written, so every key the caller left in it lands in the file,
            // not only the settings.
            new IDataXMLCoder().writeToFile(new File(dir, alias + ".xml"), pipeline);
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }
}
