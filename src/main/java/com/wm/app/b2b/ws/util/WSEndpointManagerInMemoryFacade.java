/*
 * Holds the in-memory endpoint manager and forwards every endpoint lookup, listing, add, delete
 * and conversion call to WSEndpointManagerHelper along with it. WSEndpointManagerFacade calls this
 * class when Server.inILive() is true. Its static fields are separate from those of the persisted
 * facade. Until initializeEndpointManager has run, the manager field is null and that null is what
 * each forwarded call passes.
 */
package com.wm.app.b2b.ws.util;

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
 * A Facade Class that talks to the in-memory implementation of WSEndpointManager.
 * Used when the server runs in iLive mode.
 */
public class WSEndpointManagerInMemoryFacade {

    /**
     * Created on the first initialization and kept for the life of the class.
     */
    private static WSEndpointManager inMemoryEndpointManager = null;

    /**
     * Set after the manager is created and initialized, so only the first successful
     * initialization takes effect.
     */
    private static boolean isInitialized = false;

    /**
     * Offline flag from the first initialization, used only by getEndpointAsIData.
     */
    private static boolean isOffline = false;

    public WSEndpointManagerInMemoryFacade() {
    }

    /**
     * parentDir and offline are used only by the first call; later calls return without doing
     * anything.
     */
    public static void initializeEndpointManager(File parentDir, boolean offline) throws ServerException {

        if (!isInitialized) {
            inMemoryEndpointManager = WSEndpointManager.createInMemoryWSEndpointManager();
            WSEndpointManagerHelper.initializeEndpointManager(inMemoryEndpointManager, parentDir, offline);
            isInitialized = true;
            isOffline = offline;
        }

    }

    public static WSEndpoint getConsumerEndpoint(String alias, TransportType transportType) throws Exception {
        // Consumer lookup by alias and transport. Helper exceptions reach the caller unchanged.
        return WSEndpointManagerHelper.getConsumerEndpoint(inMemoryEndpointManager, alias,
                transportType);
    }

    public static WSEndpoint getMessageAddressingEndpoint(String alias,
            TransportType transportType) throws Exception {

        return WSEndpointManagerHelper.getMessageAddressingEndpoint(inMemoryEndpointManager, alias,
                transportType);

    }

    public static WSEndpoint getProviderEndpoint(String alias, TransportType transportType) throws Exception {

        return WSEndpointManagerHelper.getProviderEndpoint(inMemoryEndpointManager, alias,
                transportType);

    }

    public static WSEndpoint getEndpoint(String alias,
            WSEndpointAliasType endpointType, TransportType transportType) throws Exception {
        // General lookup with an explicit alias type.
        return WSEndpointManagerHelper.getEndpoint(inMemoryEndpointManager, alias, endpointType,
                transportType);
    }

    public static boolean endpointExists(String alias,
            WSEndpointAliasType endpointType, TransportType transportType) {

        // Declares no checked exception, so callers need no try block for an existence test.
        return WSEndpointManagerHelper.endpointExists(inMemoryEndpointManager, alias, endpointType,
                transportType);
    }

    public static WSEndpoint[] listConsumerEndpoints(TransportType transportType) throws Exception {

        return WSEndpointManagerHelper.listConsumerEndpoints(inMemoryEndpointManager, transportType);
    }

    public static WSEndpoint[] listMessageAddressingEndpoints(TransportType transportType)
            throws Exception {

        return WSEndpointManagerHelper.listMessageAddressingEndpoints(inMemoryEndpointManager,
                transportType);
    }

    public static WSEndpoint[] listProviderEndpoints(TransportType transportType)
            throws Exception {

        return WSEndpointManagerHelper.listProviderEndpoints(inMemoryEndpointManager, transportType);

    }

    public static WSEndpoint[] listMsgAddressingEndpoints(TransportType transportType)
            throws Exception {

        // Goes to a different helper method than listMessageAddressingEndpoints above.
        return WSEndpointManagerHelper.listMsgAddressingEndpoints(inMemoryEndpointManager, transportType);

    }

    public static WSEndpoint[] listEndpoints(WSEndpointAliasType endpointType,
            TransportType transportType) throws Exception {

        return WSEndpointManagerHelper.listEndpoints(inMemoryEndpointManager, endpointType, transportType);

    }

    public static WSEndpoint addEndpoint(String alias, String oldAlias,
            String description, WSEndpointAliasType endpointType,
            TransportInfo tInfo, MessageInfo mInfo,
            MessageAddressingProperties messageAddressingProperties,
            ReliableMessagingConfiguration rmInfo, String executeACL) throws Exception {

        // Every argument goes to the helper unchanged, with the in-memory manager in front.
        return WSEndpointManagerHelper.addEndpoint(inMemoryEndpointManager, alias, oldAlias, description, endpointType, tInfo, mInfo, messageAddressingProperties, rmInfo, executeACL);

    }

    public static boolean deleteEndpoint(String alias,
            WSEndpointAliasType endpointType, TransportType transportType)
            throws Exception {

        return WSEndpointManagerHelper.deleteEndpoint(inMemoryEndpointManager, alias, endpointType, transportType);

    }

    public static IData getEndpointAsIData(WSEndpoint endpoint) {
        // Needs no manager; the result depends on the offline flag recorded at initialization.
        return WSEndpointManagerHelper.getEndpointAsIData(endpoint, isOffline);
    }
    
    public static void updateJMSEndpointInfo(String alias, IData endpointTriggerData) {
        // Trigger data for the alias is applied through the in-memory manager.
        WSEndpointManagerHelper.updateJMSEndpointInfo(inMemoryEndpointManager, alias, endpointTriggerData);
    }
    
    public static void redeployWSD(String alias, String transport) {
        // Redeploys through the helper without the in-memory manager, as the persisted facade
        // does.
        WSEndpointManagerHelper.redeployWSD(alias, transport);
    }

}
