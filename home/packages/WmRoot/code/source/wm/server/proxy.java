package wm.server;

import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.util.ISProxyManager;
import com.wm.util.Values;
import com.wm.util.security.WmSecureString;

/**
 * The proxy server aliases of the server, kept by ISProxyManager in config/proxy.cnf.
 */
public final class proxy
{
    /**
     * Adds or replaces the alias "proxyAlias" with the settings given (host, port, username,
     * protocol, ...); its "password" goes to the password store, the alias keeps the handle.
     * Returns "message", and "SUCCESS" when it is saved.
     */
    public static final void createProxyServerAlias(IData pipeline) throws ServiceException
    {
        Values v = Values.use(pipeline);
        String alias = v.getString("proxyAlias");
        Values entry = v.copy();
        // The password is taken out of the entry so that proxy.cnf holds only the handle.
        String password = (String) entry.remove("password");
        try {
            if (password != null && password.length() > 0) {
                // The handle is the admin prefix plus ".proxy." plus the alias, e.g.
                // "<prefix>.proxy.corp". An empty or missing password stores nothing and saves the
                // entry without a handle.
                String handle = OutboundPasswordManager.OPE_ADMIN_HANDLE_PREFIX + ".proxy." + alias;
                OutboundPasswordManager.storePassword(handle, new WmSecureString(password));
                entry.put("handle", handle);
            }
            ISProxyManager.saveProxyServer(alias, entry);
        } catch (Exception e) {
            throw new ServiceException(e);
        }
        // Set only when saving succeeded.
        v.put("message", "Proxy server alias " + alias + " saved");
        v.put("SUCCESS", "SUCCESS");
    }
}
