/*
 * Routes every web service endpoint operation to one of two endpoint managers. Each method checks
 * Server.inILive() on every call. When it is true, the call goes to
 * WSEndpointManagerInMemoryFacade, which keeps its own manager. Otherwise the call goes to
 * WSEndpointManagerHelper together with a persisted manager held in a static field. That field
 * stays null until initializeEndpointManager has run in persisted mode, so until then the helper
 * receives null.
 */
package com.wm.app.b2b.ws.util;

import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.lang.websvc.ReliableMessagingConfiguration;
import com.wm.lang.websvc.WSEndpoint;
import com.wm.lang.websvc.WSEndpoint.MessageAddressingProperties;
import com.wm.lang.websvc.WSEndpoint.MessageInfo;
import com.wm.lang.websvc.WSEndpoint.TransportInfo;
import com.wm.lang.websvc.WSEndpoint.TransportInfo.TransportType;
import com.wm.lang.websvc.WSEndpoint.WSEndpointAliasType;
import com.wm.lang.websvc.WSEndpointManager;
import com.wm.util.ServerException;

import java.io.File;

/**
 * A Facade Class that figures out the appropriate WSEndpointManager Object to talk to
 * Works in two modes
 * 1) In-Memory EndpointManager - used when the server runs in iLive mode
 * 2) Persisted EndpointManager - used otherwise
 */
public class WSEndpointManagerFacade {

    /**
     * Created by the first persisted-mode initialization and never replaced afterwards; null
     * before that.
     */
    private static WSEndpointManager persistEndpointManager = null;

    /**
     * Set only on the persisted path, so later initialization calls keep the manager and the
     * directory from the first call.
     */
    private static boolean isInitialized = false;

    /**
     * Offline flag recorded at the first persisted initialization. Later calls with a different
     * value do not change it, and getEndpointAsIData passes it to the helper.
     */
    private static boolean isOffline = false;

    public WSEndpointManagerFacade() {
    }

    public static void initializeEndpointManager() throws ServerException {
        // Uses the server's configuration directory and online mode.
        initializeEndpointManager(Server.getConfDir(), false);
    }

    public static void initializeEndpointManager(File serverConfigDir,
            boolean offline) throws ServerException {

        // The iLive branch returns before touching this class's fields, so isInitialized stays
        // false here; the in-memory facade keeps its own guard.
        if (Server.inILive()) {
            WSEndpointManagerInMemoryFacade.initializeEndpointManager(
                    serverConfigDir, offline);
            return;
        }

        if (!isInitialized) {
            // The persisted manager is created and initialized before the flag is set, so a
            // failing initialization leaves isInitialized false and a later call tries again.
            persistEndpointManager = WSEndpointManager
                    .createWSEndpointManager();
            WSEndpointManagerHelper.initializeEndpointManager(
                    persistEndpointManager, serverConfigDir, offline);
            isInitialized = true;
            isOffline = offline;
        }
    }

    public static WSEndpoint getConsumerEndpoint(String alias,
            TransportType transportType) throws Exception {

        if (Server.inILive()) {
            return WSEndpointManagerInMemoryFacade.getConsumerEndpoint(alias,
                    transportType);
        }

        // Looks up a consumer endpoint by alias and transport in the persisted manager. Exceptions
        // from the helper pass to the caller unchanged.
        return WSEndpointManagerHelper.getConsumerEndpoint(
                persistEndpointManager, alias, transportType);
    }

    public static WSEndpoint getMessageAddressingEndpoint(String alias,
            TransportType transportType) throws Exception {

        if (Server.inILive()) {
            return WSEndpointManagerInMemoryFacade
                    .getMessageAddressingEndpoint(alias, transportType);
        }

        return WSEndpointManagerHelper.getMessageAddressingEndpoint(
                persistEndpointManager, alias, transportType);
    }

    public static WSEndpoint getProviderEndpoint(String alias,
            TransportType transportType) throws Exception {

        if (Server.inILive()) {
            return WSEndpointManagerInMemoryFacade.getProviderEndpoint(alias,
                    transportType);
        }

        return WSEndpointManagerHelper.getProviderEndpoint(
                persistEndpointManager, alias, transportType);
    }

    /**
     * General lookup: the caller names the alias type instead of using the consumer, provider or
     * message addressing variants.
     */
    public static WSEndpoint getEndpoint(String alias,
            WSEndpointAliasType endpointType, TransportType transportType)
            throws Exception {

        if (Server.inILive()) {
            return WSEndpointManagerInMemoryFacade.getEndpoint(alias,
                    endpointType, transportType);
        }

        return WSEndpointManagerHelper.getEndpoint(persistEndpointManager,
                alias, endpointType, transportType);
    }

    /**
     * Unlike the lookups, this declares no checked exception and returns only a yes or no.
     */
    public static boolean endpointExists(String alias,
            WSEndpointAliasType endpointType, TransportType transportType) {

        if (Server.inILive()) {
            return WSEndpointManagerInMemoryFacade.endpointExists(alias,
                    endpointType, transportType);
        }

        return WSEndpointManagerHelper.endpointExists(persistEndpointManager,
                alias, endpointType, transportType);
    }

    public static WSEndpoint[] listConsumerEndpoints(
            TransportType transportType) throws Exception {

        if (Server.inILive()) {
            return WSEndpointManagerInMemoryFacade
                    .listConsumerEndpoints(transportType);
        }

        return WSEndpointManagerHelper.listConsumerEndpoints(
                persistEndpointManager, transportType);
    }

    /**
     * This method and listMsgAddressingEndpoints below reach different helper methods, so their
     * results can differ.
     */
    public static WSEndpoint[] listMessageAddressingEndpoints(
            TransportType transportType) throws Exception {

        if (Server.inILive()) {
            return WSEndpointManagerInMemoryFacade
                    .listMessageAddressingEndpoints(transportType);
        }

        return WSEndpointManagerHelper.listMessageAddressingEndpoints(
                persistEndpointManager, transportType);
    }

    public static WSEndpoint[] listProviderEndpoints(TransportType transportType)
            throws Exception {

        if (Server.inILive()) {
            return WSEndpointManagerInMemoryFacade
                    .listProviderEndpoints(transportType);
        }

        return WSEndpointManagerHelper.listProviderEndpoints(
                persistEndpointManager, transportType);

    }

    public static WSEndpoint[] listMsgAddressingEndpoints(
            TransportType transportType) throws Exception {

        if (Server.inILive()) {
            return WSEndpointManagerInMemoryFacade
                    .listMsgAddressingEndpoints(transportType);
        }

        return WSEndpointManagerHelper.listMsgAddressingEndpoints(
                persistEndpointManager, transportType);

    }

    public static WSEndpoint[] listEndpoints(
            WSEndpointAliasType endpointType,
            TransportType transportType) throws Exception {

        if (Server.inILive()) {
            return WSEndpointManagerInMemoryFacade.listEndpoints(endpointType,
                    transportType);
        }

        return WSEndpointManagerHelper.listEndpoints(persistEndpointManager,
                endpointType, transportType);

    }

    /**
     * All endpoint details, including oldAlias and executeACL, are passed to the helper without
     * change; the added endpoint comes back from the chosen manager.
     */
    public static WSEndpoint addEndpoint(String alias, String oldAlias,
            String description, WSEndpointAliasType endpointType,
            TransportInfo tInfo, MessageInfo mInfo, MessageAddressingProperties messageAddressingProperties, 
            ReliableMessagingConfiguration rmInfo, String executeACL) throws Exception {

        if (Server.inILive()) {
            return WSEndpointManagerInMemoryFacade.addEndpoint(alias,
                    oldAlias, description, endpointType, tInfo, mInfo, messageAddressingProperties, rmInfo, executeACL);
        }
        return WSEndpointManagerHelper.addEndpoint(persistEndpointManager,
                alias, oldAlias, description, endpointType, tInfo, mInfo, messageAddressingProperties, rmInfo, executeACL);
    }

    /**
     * The boolean result comes from the helper for the chosen manager.
     */
    public static boolean deleteEndpoint(String alias,
            WSEndpointAliasType endpointType, TransportType transportType)
            throws Exception {

        if (Server.inILive()) {
            return WSEndpointManagerInMemoryFacade.deleteEndpoint(alias,
                    endpointType, transportType);
        }

        return WSEndpointManagerHelper.deleteEndpoint(persistEndpointManager,
                alias, endpointType, transportType);
    }

    /**
     * Conversion needs no manager; only the offline flag from initialization is passed.
     */
    public static IData getEndpointAsIData(WSEndpoint endpoint) {

        if (Server.inILive()) {
            return WSEndpointManagerInMemoryFacade.getEndpointAsIData(endpoint);
        }

        return WSEndpointManagerHelper.getEndpointAsIData(endpoint, isOffline);
    }

    /**
     * Passes the alias and trigger data to the helper together with the chosen manager.
     */
    public static void updateJMSEndpointInfo(String alias, IData endpointTriggerData) {

        if (Server.inILive()) {
            WSEndpointManagerInMemoryFacade.updateJMSEndpointInfo(alias, endpointTriggerData);
            return;
        }

        WSEndpointManagerHelper.updateJMSEndpointInfo(persistEndpointManager, alias, endpointTriggerData);
    }
    
    
    public static void redeployWSD(String alias, String transport) {

        if (Server.inILive()) {
            WSEndpointManagerInMemoryFacade.redeployWSD(alias, transport);
            return;
        }

        // The persisted path redeploys through the helper without passing any manager.
        WSEndpointManagerHelper.redeployWSD(alias, transport);
    }
}
