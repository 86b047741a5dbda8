package pub;

import com.wm.app.b2b.client.Context;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.RemoteConnection;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.lic.ISComponentInfo;
import com.wm.app.b2b.server.lic.KeyInfo;
import com.wm.app.b2b.server.lic.LicMessage;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;
import com.wm.util.ValuesRegistry;

import java.io.File;

/**
 * Services that run services on other servers, named by the remote server aliases of
 * config/remote.cnf (host, port, user, pass, ssl).
 */
public final class remote
{
    /** The connections of the GLOBAL scope, by alias. */
    private static final Values global = new Values();

    /**
     * Runs $service on the server of $alias with the rest of the pipeline as its input and puts
     * its output in the pipeline. With $scope SESSION the connection is kept in the caller's
     * session ($rcSession), else one per alias for the whole server; $close true ends it after
     * the call. Remote invoke comes with a key that licenses it or guaranteed delivery; without
     * one the service refuses.
     */
    public static final void invoke(IData pipeline) throws ServiceException
    {
        // The licence is checked before anything in the pipeline is read.
        ISComponentInfo lic = KeyInfo.getISComponentInfo();
        if (lic == null || !(lic.isRemoteInvokeLicensed() || lic.isGuaranteedDeliveryLicensed()))
            throw new ServiceException(BundleUtil.getString(BundleUtil.getBundle("com.wm.resources.B2BServMsgBundle"),
                    "1.8", new Object[] { LicMessage.getMessage(ISComponentInfo.REMOTEINVOKE) }));
        invokeLicensed(pipeline);
    }

    /** What invoke does once remote invoke is licensed. */
    static void invokeLicensed(IData pipeline) throws ServiceException
    {
        IDataCursor c = pipeline.getCursor();
        String alias = IDataUtil.getString(c, "$alias");
        String service = IDataUtil.getString(c, "$service");
        String scope = IDataUtil.getString(c, "$scope");
        boolean close = "true".equalsIgnoreCase(IDataUtil.getString(c, "$close"));
        if (alias == null || service == null)
            throw new ServiceException("$alias and $service are required");
        // remote.cnf is read on every call, so a changed alias applies to the next call.
        Values server = new ValuesRegistry(new File(Server.getConfDir(), "remote.cnf")).get(alias);
        if (server == null)
            throw new ServiceException("Unknown remote server alias: " + alias);

        IData input = IDataFactory.create();
        IDataCursor ic = input.getCursor();
        // Only the four control keys are left out. Every other key, including other $ keys, goes
        // to the remote service.
        for (boolean more = c.first(); more; more = c.next()) {
            String k = c.getKey();
            if (!"$alias".equals(k) && !"$service".equals(k) && !"$scope".equals(k) && !"$close".equals(k))
                ic.insertAfter(k, c.getValue());
        }
        ic.destroy();

        // SESSION is matched ignoring case. Without a current session, the GLOBAL table is used.
        Session ssn = "SESSION".equalsIgnoreCase(scope) ? InvokeState.getCurrentSession() : null;
        Values table = global;
        RemoteConnection rc;
        if (ssn != null) {
            // Locked on the session, so two concurrent calls cannot each create a table and lose
            // one.
            synchronized (ssn) {
                table = (Values) ssn.get("$rcSession");
                if (table == null) {
                    table = new Values();
                    ssn.put("$rcSession", table);
                }
            }
        }
        // Locked on the table, so the lookup, the replacement and the removal for an alias happen
        // as one step.
        synchronized (table) {
            rc = (RemoteConnection) table.get(alias);
            // An expired or dead connection is killed and replaced rather than reused.
            if (rc != null && (rc.isExpired() || !rc.isAlive())) {
                rc.kill();
                rc = null;
            }
            if (rc == null) {
                User u = InvokeState.getCurrentUser();
                rc = new RemoteConnection(alias, u == null ? null : u.getName(), 0, ssn, true);
                table.put(alias, rc);
            }
            // Removed from the table so that no later call picks it up. This call still uses rc.
            if (close)
                table.remove(alias);
        }

        IData out;
        try {
            Context ctx = (Context) rc.getContext(false);
            // Locked on the context, so two calls sharing a connection do not both connect.
            synchronized (ctx) {
                if (!ctx.isConnected()) {
                    String ssl = server.getString("ssl");
                    // "yes" or "true", ignoring case, turns on SSL. Any other value or no value
                    // gives a plain connection.
                    ctx.setSecure("yes".equalsIgnoreCase(ssl) || "true".equalsIgnoreCase(ssl));
                    ctx.connect(server.getString("host") + ":" + server.getString("port"),
                            server.getString("user"), server.getString("pass"));
                }
            }
            NSName name = NSName.create(service);
            // The name is split into interface and node. For example, "a.b:c" becomes "a.b" and
            // "c".
            out = ctx.invoke(name.getInterfaceName().toString(), name.getNodeName().toString(), input);
            // Reached only after a successful invoke.
            rc.update();
        } catch (com.wm.app.b2b.client.ServiceException e) {
            throw new ServiceException(e);
        } finally {
            // With close, the connection is killed even when the invoke failed.
            if (close)
                rc.kill();
        }

        IDataCursor oc = out.getCursor();
        // The output's keys replace same-named keys in the pipeline. The control keys stay in the
        // pipeline.
        while (oc.next())
            IDataUtil.put(c, oc.getKey(), oc.getValue());
        oc.destroy();
        c.destroy();
    }
}
