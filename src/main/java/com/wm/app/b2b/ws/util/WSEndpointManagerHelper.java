package com.wm.app.b2b.ws.util;

import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.wss.WSStackDeploymentUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.ReliableMessagingConfiguration;
import com.wm.lang.websvc.WSBinder;
import com.wm.lang.websvc.WSEndpoint;
import com.wm.lang.websvc.WSEndpoint.MessageAddressingProperties;
import com.wm.lang.websvc.WSEndpoint.MessageInfo;
import com.wm.lang.websvc.WSEndpoint.TransportInfo;
import com.wm.lang.websvc.WSEndpoint.TransportInfo.TransportType;
import com.wm.lang.websvc.WSEndpoint.WSEndpointAliasType;
import com.wm.lang.websvc.WSEndpointManager;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;
import com.wm.util.security.WmSecureString;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The work behind WSEndpointManagerFacade and WSEndpointManagerInMemoryFacade, done on the
 * endpoint manager each facade passes in: lookups and listings of web service endpoint
 * aliases by alias type and transport, adding (and renaming) and deleting aliases, their
 * IData form, and redeploying the descriptors that use an alias after it changed.
 */
public class WSEndpointManagerHelper {

    /** Prefix of the handles under which the password manager keeps outbound passwords. */
    static final String PASSWORD_HANDLE_PREFIX = "wm.is.";

    private WSEndpointManagerHelper() {
    }

    /** Loads the aliases kept under the configuration directory into the manager. */
    public static void initializeEndpointManager(WSEndpointManager manager, File serverConfigDir, boolean offline)
            throws ServerException {
        try {
            // Any failure, including a runtime one, comes out as a ServerException.
            manager.init(serverConfigDir, offline);
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

    public static WSEndpoint getConsumerEndpoint(WSEndpointManager manager, String alias, TransportType transportType)
            throws Exception {
        return getEndpoint(manager, alias, WSEndpoint.CONSUMER, transportType);
    }

    public static WSEndpoint getMessageAddressingEndpoint(WSEndpointManager manager, String alias, TransportType transportType)
            throws Exception {
        return getEndpoint(manager, alias, WSEndpoint.MESSAGE_ADDRESSING, transportType);
    }

    public static WSEndpoint getProviderEndpoint(WSEndpointManager manager, String alias, TransportType transportType)
            throws Exception {
        return getEndpoint(manager, alias, WSEndpoint.PROVIDER, transportType);
    }

    /** The alias, or null when the manager has none of that name, type and transport. */
    public static WSEndpoint getEndpoint(WSEndpointManager manager, String alias, WSEndpointAliasType endpointType,
            TransportType transportType) throws Exception {
        // A null manager or alias gives null, the same as an unknown alias.
        if (manager == null || alias == null)
            return null;
        return manager.getEndpoint(alias, endpointType, transportType);
    }

    public static boolean endpointExists(WSEndpointManager manager, String alias, WSEndpointAliasType endpointType,
            TransportType transportType) {
        // This never throws for a null manager or alias; it just answers false.
        return manager != null && alias != null && manager.endpointExists(alias, endpointType, transportType);
    }

    public static WSEndpoint[] listConsumerEndpoints(WSEndpointManager manager, TransportType transportType) throws Exception {
        return listEndpoints(manager, WSEndpoint.CONSUMER, transportType);
    }

    public static WSEndpoint[] listMessageAddressingEndpoints(WSEndpointManager manager, TransportType transportType)
            throws Exception {
        return listEndpoints(manager, WSEndpoint.MESSAGE_ADDRESSING, transportType);
    }

    public static WSEndpoint[] listProviderEndpoints(WSEndpointManager manager, TransportType transportType) throws Exception {
        return listEndpoints(manager, WSEndpoint.PROVIDER, transportType);
    }

    /**
     * The consumer and provider aliases that carry WS-Addressing properties (as opposed to
     * listMessageAddressingEndpoints, which lists the aliases of the message addressing type).
     */
    public static WSEndpoint[] listMsgAddressingEndpoints(WSEndpointManager manager, TransportType transportType)
            throws Exception {
        List<WSEndpoint> l = new ArrayList<WSEndpoint>();
        // A null type lists the aliases of every type. Those of the message addressing type are
        // then excluded.
        for (WSEndpoint e : listEndpoints(manager, null, transportType))
            if (e.getAliasType() != WSEndpoint.MESSAGE_ADDRESSING && e.getMessageAddressingProperties() != null)
                l.add(e);
        return l.toArray(new WSEndpoint[l.size()]);
    }

    /** The aliases of the type and transport (null for any); empty without a manager. */
    public static WSEndpoint[] listEndpoints(WSEndpointManager manager, WSEndpointAliasType endpointType,
            TransportType transportType) throws Exception {
        // An empty array rather than null, so callers can loop without checking.
        if (manager == null)
            return new WSEndpoint[0];
        return manager.listEndpoints(endpointType, transportType);
    }

    /**
     * Adds or replaces an alias built from the parts given; a different oldAlias of the same
     * type and transport is removed (a rename).
     */
    public static WSEndpoint addEndpoint(WSEndpointManager manager, String alias, String oldAlias, String description,
            WSEndpointAliasType endpointType, TransportInfo tInfo, MessageInfo mInfo,
            MessageAddressingProperties messageAddressingProperties, ReliableMessagingConfiguration rmInfo, String executeACL)
            throws Exception {
        if (manager == null)
            throw new ServerException("The web service endpoint manager is not initialized");
        // A blank alias is refused before anything is built or changed.
        if (alias == null || alias.trim().length() == 0)
            throw new ServerException("A web service endpoint alias needs a name");
        // A null type means CONSUMER. The type also decides how transport and message info are
        // written through getAsData(type).
        WSEndpointAliasType type = endpointType == null ? WSEndpoint.CONSUMER : endpointType;
        IData d = IDataFactory.create();
        IDataCursor c = d.getCursor();
        try {
            // Only parts given are put, so missing parts are absent keys rather than nulls.
            IDataUtil.put(c, "alias", alias);
            IDataUtil.put(c, "aliasType", type.name());
            if (description != null)
                IDataUtil.put(c, "description", description);
            if (executeACL != null)
                IDataUtil.put(c, "executeACL", executeACL);
            if (tInfo != null)
                IDataUtil.put(c, "transportInfo", tInfo.getAsData(type));
            if (mInfo != null)
                IDataUtil.put(c, "messageInfo", mInfo.getAsData(type));
            if (messageAddressingProperties != null)
                IDataUtil.put(c, "messageAddressingProperties", messageAddressingProperties.getAsData());
            if (rmInfo != null)
                IDataUtil.put(c, "reliableMessagingProperties", rmInfo.getIData());
        } finally {
            // The cursor is released even when a getAsData call throws.
            c.destroy();
        }
        WSEndpoint endpoint = new WSEndpoint(d);
        return manager.addEndpoint(endpoint, oldAlias);
    }

    public static boolean deleteEndpoint(WSEndpointManager manager, String alias, WSEndpointAliasType endpointType,
            TransportType transportType) throws Exception {
        // A null manager or alias answers false, like an alias that is not found.
        if (manager == null || alias == null)
            return false;
        return manager.deleteEndpoint(alias, endpointType, transportType);
    }

    /**
     * The alias as IData. Online, passwords kept as password manager handles are given as the
     * passwords themselves; offline (no password manager) they are left as they are.
     */
    public static IData getEndpointAsIData(WSEndpoint endpoint, boolean isOffline) {
        if (endpoint == null)
            return null;
        IData d = endpoint.getAsData();
        if (!isOffline) {
            // Only these three places are resolved: transportInfo/password, messageInfo/password
            // and messageInfo/clientPassword.
            resolvePasswords(d, "transportInfo", "password");
            resolvePasswords(d, "messageInfo", "password");
            resolvePasswords(d, "messageInfo", "clientPassword");
        }
        return d;
    }

    private static void resolvePasswords(IData d, String part, String key) {
        IDataCursor c = d.getCursor();
        try {
            IData sub = IDataUtil.getIData(c, part);
            if (sub == null)
                return;
            IDataCursor sc = sub.getCursor();
            try {
                String v = IDataUtil.getString(sc, key);
                // Only values starting with "wm.is." are handles. Any other value is left as it
                // is.
                if (v == null || !v.startsWith(PASSWORD_HANDLE_PREFIX))
                    return;
                WmSecureString pw = OutboundPasswordManager.retrievePassword(v);
                // A handle that retrievePassword returns null for stays in place unchanged.
                if (pw != null)
                    IDataUtil.put(sc, key, new String(pw.getChars()));
            } catch (Exception e) {
                // Failures are logged, not thrown, so one bad handle does not stop the other
                // places or the call.
                JournalLogger.logError(9998, 141, e.getMessage());
            } finally {
                sc.destroy();
            }
        } finally {
            c.destroy();
        }
    }

    /** Replaces the trigger settings kept in a JMS provider alias. */
    public static void updateJMSEndpointInfo(WSEndpointManager manager, String alias, IData endpointTriggerData) {
        if (manager == null || alias == null)
            return;
        try {
            manager.updateJMSEndpointInfo(alias, endpointTriggerData);
        } catch (Exception e) {
            // A failure is logged only; the caller gets no sign of it.
            JournalLogger.logError(9998, 141, e.getMessage());
        }
    }

    /**
     * Redeploys to the web service stack every provider descriptor with a binder that uses the
     * alias over the given transport (any transport when null), so the change takes effect.
     */
    public static void redeployWSD(String alias, String transport) {
        if (alias == null)
            return;
        // Without descriptors there is nothing to redeploy.
        List<NSWSDescriptor> all = Namespace.getAllWebServiceDescriptors();
        if (all == null)
            return;
        for (NSWSDescriptor wsd : all) {
            // Descriptors for which isInbound is false are skipped, whatever their binders.
            if (wsd == null || !wsd.isInbound() || !usesAlias(wsd, alias, transport))
                continue;
            try {
                // Each descriptor deploys on its own. One failure is logged and the rest still go.
                WSStackDeploymentUtils.deployWSDToAxis(wsd);
            } catch (Exception e) {
                JournalLogger.logError(9998, 141, e.getMessage());
            }
        }
    }

    private static boolean usesAlias(NSWSDescriptor wsd, String alias, String transport) {
        WSBinder[] binders = wsd.getBinders();
        for (int i = 0; binders != null && i < binders.length; i++) {
            // The alias must match exactly, case included. The transport matches ignoring case, so
            // "HTTP" matches "http".
            if (!alias.equals(binders[i].getPortAlias()))
                continue;
            if (transport == null || transport.equalsIgnoreCase(binders[i].getTransportType()))
                return true;
        }
        return false;
    }
}
