package wm.server;

import java.io.StringReader;
import java.util.Properties;

import javax.naming.Context;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.jndi.JNDIConfigurationManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * The JNDI provider aliases of the server, kept by JNDIConfigurationManager in config/jndi.
 */
public final class jndi
{
    /** Returns each alias as "aliasDataAry" (aliasName, description, providerURL and the rest). */
    public static final void getJNDIAliasData(IData pipeline) throws ServiceException
    {
        JNDIConfigurationManager m = JNDIConfigurationManager.getInstance();
        String[] names = m.getJNDIAliasNames();
        IData[] aliases = new IData[names.length];
        for (int i = 0; i < names.length; i++) {
            // One entry per alias name, in the manager's order; with no aliases the array is
            // empty.
            aliases[i] = m.getAsData(names[i]);
        }
        IDataCursor c = pipeline.getCursor();
        IDataUtil.put(c, "aliasDataAry", aliases);
        c.destroy();
    }

    /**
     * Adds or replaces the alias "jndiAliasName" from description, initialContextFactory,
     * providerURL (and providerURLFailoverList, the further URLs), securityPrincipal,
     * securityCredentials (unless "passwordChanged" is not "true": then an existing alias keeps
     * its own) and otherProperties, key=value lines.
     */
    public static final void setJNDIAliasData(IData pipeline) throws ServiceException
    {
        IDataCursor c = pipeline.getCursor();
        String alias = IDataUtil.getString(c, "jndiAliasName");
        String url = IDataUtil.getString(c, "providerURL");
        String failover = IDataUtil.getString(c, "providerURLFailoverList");
        String credentials = IDataUtil.getString(c, "securityCredentials");
        JNDIConfigurationManager m = JNDIConfigurationManager.getInstance();
        try {
            Properties env = new Properties();
            String other = IDataUtil.getString(c, "otherProperties");
            // otherProperties is loaded first, so the named fields below override any of the same
            // keys in it.
            if (other != null) {
                env.load(new StringReader(other));
            }
            put(env, Context.INITIAL_CONTEXT_FACTORY, IDataUtil.getString(c, "initialContextFactory"));
            put(env, Context.PROVIDER_URL, failover == null || failover.trim().length() == 0 ? url : url + "," + failover);
            put(env, Context.SECURITY_PRINCIPAL, IDataUtil.getString(c, "securityPrincipal"));
            // Unless passwordChanged is "true", an existing alias keeps its stored credentials and
            // the submitted securityCredentials are ignored. A new alias always takes the
            // submitted value.
            if (!"true".equals(IDataUtil.getString(c, "passwordChanged")) && m.containsJNDIConfiguration(alias)) {
                credentials = m.getJNDIConfiguration(alias).getProperty(Context.SECURITY_CREDENTIALS);
            }
            put(env, Context.SECURITY_CREDENTIALS, credentials);
            m.setJNDIConfiguration(alias, env, IDataUtil.getString(c, "description"));
        } catch (Exception e) {
            throw new ServiceException(e);
        } finally {
            c.destroy();
        }
    }

    /** Deletes the alias "jndiAliasName". */
    public static final void deleteJNDIAliasData(IData pipeline) throws ServiceException
    {
        IDataCursor c = pipeline.getCursor();
        String alias = IDataUtil.getString(c, "jndiAliasName");
        c.destroy();
        try {
            JNDIConfigurationManager.getInstance().deleteJNDIConfiguration(alias);
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /**
     * Null or empty values are skipped, so an empty field leaves the value from otherProperties in
     * place.
     */
    private static void put(Properties env, String key, String value)
    {
        if (value != null && value.length() > 0) {
            env.setProperty(key, value);
        }
    }
}
