/*
 * Exposes the cluster shared session store as a monitored platform-server object. The static
 * create method builds localized MessageKey attributes from ISMExceptionBundle, makes sure the
 * shared SessionManager exists, and computes an initial status. It then passes everything to the
 * constructor, which also records the canonical local host and the port from the watt.server.port
 * property. Status and the enabled flag are derived live from ClusterManager.isClusterAware and
 * SessionManager.isSessionStoreAvailable rather than stored. Most getters first pass
 * checkAccessPermission, which requires permission to invoke wm.server.query:getClusterSettings
 * and audits each granted read.
 */
package com.wm.app.b2b.server.mon;

import com.zallador.net.IPAddressUtil;
import com.wm.app.b2b.server.SessionManager;
import com.wm.app.b2b.server.cluster.ClusterManager;
import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;
import com.wm.lang.ns.NSName;
import com.wm.util.Config;

import java.net.UnknownHostException;

public class ISSharedSessionCache extends OMIManagedObject implements IOMIPlatformServer
{
    /**
     * Service whose invoke permission gates reads of this object; each granted check is also
     * written to the audit log under this name.
     */
    private static final NSName svc_getClusterInfo = NSName.create("wm.server.query:getClusterSettings");
    /**
     * Static, so it is shared by all instances and by the static status helper; create fills it
     * before getSessionCacheStatus runs, because that helper dereferences it without a null check.
     */
    private static SessionManager gSessionMgr;

    /**
     * Description text, resolved once at construction in the locale then in effect.
     */
    String gDescription;
    String gObjectLocation;
    /**
     * Canonical name of the local host, or the literal unknown when lookup fails.
     */
    String gHost;
    int gPort;

    /**
     * Builds every attribute before construction, so a failure in the session manager, the status
     * lookup or the constructor surfaces as ISMException.
     */
    public static ISSharedSessionCache create(String host, int port) throws ISMException
    {
        // The args array is reused by objectLocation, whose MessageFormat would group an Integer
        // such as 5555 as 5,555; passing the port as a string keeps its digits unchanged.
        Object[] args  = {host, Integer.toString(port)};
        String systemName = Util.formatStringFromBundle(ISMExceptionBundle.IS_SERVER_NAME, args);
        String defaultName = IPAddressUtil.concatHostAndPortString (host, port);

        // No message key is set, so this always resolves to systemName whatever the locale.
        MessageKey displayName = new MessageKey(systemName);
        // Default text plus key: MessageKey looks the key up again for each requested locale and
        // falls back to this text when the bundle has no entry.
        MessageKey objectDescription = new MessageKey(Util.getStringFromBundle(ISMExceptionBundle.IS_REPOV2), ISMExceptionBundle.IS_REPOV2);
        MessageKey contactInfo = new MessageKey(Util.getStringFromBundle(ISMExceptionBundle.CONTACT_LOCATION), ISMExceptionBundle.CONTACT_LOCATION);
        // Formatted from the OBJECT_LOCATION pattern with host and port, falling back to
        // defaultName when the bundle lacks that key.
        MessageKey objectLocation = new MessageKey(ISMExceptionBundle.OBJECT_LOCATION, Util.getLocale(), defaultName, args);
        MessageKey implVendor = new MessageKey(Util.getStringFromBundle(ISMExceptionBundle.IMPL_VENDOR), ISMExceptionBundle.IMPL_VENDOR);

        MessageKey implVersion = new MessageKey("2.0");

        // Lazy creation must happen before getSessionCacheStatus below, which dereferences the
        // manager; any failure is wrapped as ISMException.
        if (gSessionMgr == null) {
            try {
                gSessionMgr = SessionManager.create();
            } catch (Exception exc) {
                throw new ISMException(exc);
            }
        }
        // Snapshot at creation only; getObjectStatus ignores it and recomputes the status on each
        // call.
        MessageKey objectStatus = new MessageKey(getSessionCacheStatus());
        // Recorded as the last status change; nothing in this class updates it later.
        long lastStatusChanged = System.currentTimeMillis();

        try {
            return new ISSharedSessionCache(displayName, objectDescription, contactInfo, implVendor,
                                            implVersion, objectStatus, objectLocation, lastStatusChanged, systemName);
        } catch (Exception exc) {
            // ISMException subclasses pass through with their specific type intact; anything else,
            // such as a NumberFormatException from the port property, is wrapped.
            if (exc instanceof ISMException) {
                throw (ISMException)exc;
            } else {
                throw new ISMException(exc);
            }
        }
    }

    ISSharedSessionCache(MessageKey displayName, MessageKey objectDescription, MessageKey contactInfo,
                                  MessageKey implVendor, MessageKey implVersion, MessageKey objectStatus,
                                  MessageKey objectLocation, long lastStatusChange, String systemName)
        throws Exception
    {
        super(displayName, objectDescription, contactInfo, implVendor, implVersion, objectStatus, lastStatusChange, systemName);

        gSessionMgr=SessionManager.create();
        gDescription = objectDescription.toString();
        gObjectLocation = objectLocation.toString();
        // When the host cannot be resolved, the object is still built with host unknown instead of
        // failing.
        try {
            gHost =  Config.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException e) {
            gHost = "unknown";
            e.printStackTrace();
        }
        // A non-numeric watt.server.port value makes parseInt throw, and create wraps that in
        // ISMException.
        gPort = Integer.parseInt(System.getProperty("watt.server.port", "5555"));
    }

    /**
     * Recomputed from current cluster and session-store state, so the result can differ from the
     * status captured at creation.
     */
    public String getObjectStatus() throws ISMException
    {
        checkAccessPermission();
        return getSessionCacheStatus();
    }

    /**
     * Three outcomes: inactive when the server is not cluster aware, operational when it is
     * clustered and the store is reachable, and failed when it is clustered but the store is
     * unavailable.
     */
    private static String getSessionCacheStatus() throws ISMException
    {
        String          status = Util.getStringFromBundle(ISMExceptionBundle.OBJECT_STATUS_INACTIVE);

        if (ClusterManager.isClusterAware() == true) {

            if (gSessionMgr.isSessionStoreAvailable() == true) {
                status = Util.getStringFromBundle(ISMExceptionBundle.OBJECT_STATUS_OPERATIONAL);
            } else {
                status = Util.getStringFromBundle(ISMExceptionBundle.OBJECT_STATUS_FAILED);
            }
        }

        return status;
    }

    public long getLastStatusChange() throws ISMException
    {
        checkAccessPermission();

        // Returns the creation time set by create.
        return gLastStatusChange;
    }
    /**
     * Process id, command line and patch level are not reported; these return null after the
     * permission check.
     */
    public LString getProcessId() throws ISMException
    {
        checkAccessPermission();
        return null;
    }

    public LString getCommandLine() throws ISMException
    {
        checkAccessPermission();
        return null;
    }

    public String getVendor() throws ISMException
    {
        checkAccessPermission();
        return Util.getStringFromBundle(ISMExceptionBundle.PRODUCT_VENDOR);
    }

    public LString getProductSuiteName() throws ISMException
    {
        checkAccessPermission();
        return new LString(Util.getStringFromBundle(ISMExceptionBundle.PRODUCT_SUITE));
    }

    public LString getProductResourceName() throws ISMException
    {
        checkAccessPermission();
        return new LString(Util.getStringFromBundle(ISMExceptionBundle.REPOV2_PRODUCT_RESOURCE));
    }

    public String getPatchLevel() throws ISMException
    {
        checkAccessPermission();
        return null;
    }

    public String getVersion() throws ISMException
    {
        checkAccessPermission();
        return "2.0";
    }

    /**
     * Resolves the key-less display name, which yields the systemName built in create.
     */
    public LString getServerId() throws ISMException
    {
        checkAccessPermission();
        return gDisplayName.getLString();
    }

    public int getServerPort() throws ISMException
    {
        checkAccessPermission();
        return gPort;
    }

    /**
     * Lifecycle operations are not supported through this object; start, stop and restart each
     * return false.
     */
    public boolean start() throws ISMException
    {
        return false;
    }

    public boolean stop() throws ISMException
    {
        return false;
    }

    public boolean restart() throws ISMException
    {
        return false;
    }

    /**
     * Same condition as the operational status: the server is cluster aware and the session store
     * is available.
     */
    public boolean getEnabled()
    {
        boolean enabled=false;

        if (ClusterManager.isClusterAware() == true &&
            gSessionMgr.isSessionStoreAvailable() == true) {
            enabled=true;

        }
        return enabled;
    }

    public void setEnabled(boolean newVal)
    {
        return ;
    }

    /**
     * Performs the same permission test and audit as checkAccessPermission, but the denial names
     * the service rather than the resource.
     */
    public String getSystemName() throws ISMException {
        if (!Util.permitInvoke(svc_getClusterInfo))
            throw new ResourceAccessException(svc_getClusterInfo.toString());
        Util.auditLog(svc_getClusterInfo);

        return gSystemName;
    }
    public String getHost() throws ISMException {
        checkAccessPermission();
        Util.auditLog(svc_getClusterInfo);

        return gHost;
    }
    /**
     * Always reports true once access is granted.
     */
    public boolean isPrimaryServer() throws ISMException {
        checkAccessPermission();
        
        return true;
    }

    /**
     * The denial names this object by its systemName through getResourceName.
     */
    private void checkAccessPermission() throws ResourceAccessException {
        if (! permitGet()) throw new ResourceAccessException(getResourceName());
    }
    /**
     * Granting and auditing are coupled: each allowed read is logged, and a refused read is not.
     */
    boolean permitGet() {
        if (! Util.permitInvoke(svc_getClusterInfo)) return false;
        Util.auditLog(svc_getClusterInfo);
        return true;
    }
    boolean permitSet() {
        return true;
    }
    String getResourceName() {
        return gSystemName;
    }
    String getDescription() {
        return gDescription;
    }
    public LString getObjectLocation() throws ISMException {
        return new LString(gObjectLocation);
    }
    public void setObjectLocation( LString newValue ) throws ISMException
    {
    }
}
